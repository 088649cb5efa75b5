package com.adventnet.sqlone.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.naming.Context;

/**
 * One container for the whole test run, booted as the server boots it, and the client's commands
 * run against it. Each test class makes its own application databases and registers them.
 */
public class SearchTestSupport {

	private static Context context;

	public static synchronized Context context() throws Exception {
		if (context == null) {
			context = SearchServer.start(false);
		}
		return context;
	}

	/** Runs a client command; returns what the client prints. */
	public static String client(String... args) throws Exception {
		return SearchClient.run(context(), args);
	}

	/** Makes an in-memory application database named ds and runs statements on it. */
	public static void sql(String ds, String... statements) throws Exception {
		String url = "jdbc:h2:mem:" + ds + ";DB_CLOSE_DELAY=-1";
		System.setProperty("ds." + ds, url);
		Connection con = DriverManager.getConnection(url);
		try {
			Statement st = con.createStatement();
			for (String s : statements) {
				st.execute(s);
			}
		} finally {
			con.close();
		}
	}

	/** Registers an application on data source ds, as a user does with the client. */
	public static void register(long id, String app, String ds, boolean partial, boolean incremental) throws Exception {
		String t = "AppIndexingInfo.";
		client("add", "default", t + "APPLICATIONID=" + id, t + "APPLICATIONNAME=" + app, t + "APPDSNAME=" + ds,
			t + "INDEXINGDELIMITERS= ,.;:", t + "MAXWORDSIZE=50", t + "ENABLEPARTIALSEARCH=" + partial,
			t + "ENABLEINCREMENTALINDEXING=" + incremental, t + "POPULATE_FK_REL=true", t + "STATUS=0");
	}

	/** Runs a query on the index; the rows as text. */
	public static String index(String query) throws Exception {
		context();
		return rows("default", query);
	}

	/** Runs a query on data source ds; the rows as text. */
	public static String rows(String ds, String query) throws Exception {
		Connection con = DriverManager.getConnection(System.getProperty("ds." + ds, "jdbc:h2:mem:default;DB_CLOSE_DELAY=-1"));
		try {
			java.sql.ResultSet rs = con.createStatement().executeQuery(query);
			StringBuilder text = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					text.append(i > 1 ? "," : "").append(rs.getObject(i));
				}
				text.append('\n');
			}
			return text.toString();
		} finally {
			con.close();
		}
	}
}
