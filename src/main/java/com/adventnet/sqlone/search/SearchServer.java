package com.adventnet.sqlone.search;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Boots the embedded EJB container with the crawler, the searcher and the persistence services
 * deployed, creates the index tables on the "default" data source when they are missing, and
 * serves remote clients on 127.0.0.1 until it is stopped. Data sources are named by
 * -Dds.&lt;name&gt;=&lt;JDBC URL&gt;.
 */
public class SearchServer {

	/** Starts the container; remotable opens the ejbd port on 127.0.0.1 for clients. */
	public static Context start(boolean remotable) throws Exception {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		props.put("openejb.jndiname.format", "{ejbName}");
		// Beans in this JVM get their arguments by reference, as the code was written for.
		props.put("openejb.localcopy", "false");
		if (remotable) {
			props.put("openejb.embedded.remotable", "true");
			props.put("ejbd.bind", "127.0.0.1");
		}
		System.getProperties().putAll(props);
		Context context = new InitialContext(props);
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			con.createStatement().execute("RUNSCRIPT FROM 'classpath:/index-schema.sql'");
		} finally {
			con.close();
		}
		return context;
	}

	public static void main(String[] args) throws Exception {
		start(true);
		System.out.println("Search server ready on ejbd://127.0.0.1:4201");
		Thread.sleep(Long.MAX_VALUE);
	}
}
