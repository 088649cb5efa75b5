/*
 * A command-line client that calls one remote method of the crawler or search bean and prints the
 * text that comes back. main builds a remote JNDI context for the ejbd port 4201 on this machine
 * and passes it to run. run picks the bean from the first argument, and crawl or search reads the
 * remaining arguments by position. print, outputs and data turn search results into text. Missing
 * arguments and malformed input become USAGE, bean exceptions become their message, and any other
 * exception propagates to the caller.
 */
package com.adventnet.sqlone.search;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sqlone.search.dbcrawler.CrawlerException;
import com.adventnet.sqlone.search.dbcrawler.ejb.DatabaseCrawlerRemote;
import com.adventnet.sqlone.search.dbcrawler.ejb.DatabaseCrawlerRemoteHome;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.ejb.DatabaseSearchRemote;
import com.adventnet.sqlone.search.dbsearch.ejb.DatabaseSearchRemoteHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Calls one remote method of the crawler or the searcher on the search server and prints the
 * result.
 */
public class SearchClient {

	/**
	 * run returns this text when an argument is missing, the command is unknown, a COLUMN=VALUE
	 * pair is malformed or N is not a number. Each line gives the arguments in the positions the
	 * dispatch code reads them from args.
	 */
	static final String USAGE = "usage: SearchClient COMMAND ARGS\n"
		+ "  crawl|stop|sync|weights|relations|metadata APP\n"
		+ "  index APP TABLE COLUMN=VALUE...\n"
		+ "  add DS TABLE.COLUMN=VALUE...\n"
		+ "  colindex|relmap|tableweight TABLE DS\n"
		+ "  allrows DS TABLE\n"
		+ "  search PHRASE [any] [CATEGORY]\n"
		+ "  tables PHRASE [any] [CATEGORY] [lazy]\n"
		+ "  within APP DS PHRASE NEWPHRASE [any]\n"
		+ "  filter APP PHRASE N\n"
		+ "  data APP DS PHRASE\n"
		+ "  describe TABLE\n"
		+ "  categories APP TABLE COLUMN";

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
		props.put(Context.PROVIDER_URL, "ejbd://127.0.0.1:4201");
		System.out.println(run(new InitialContext(props), args));
	}

	/** Runs one command with the beans found in the context; returns what is printed. */
	public static String run(Context context, String[] args) throws Exception {
		try {
			// An empty args array throws ArrayIndexOutOfBoundsException here, and the first catch
			// turns it into USAGE.
			String command = args[0];
			// These twelve names go to the crawler bean. Any other word, including an unknown one,
			// goes to the searcher, whose final throw makes it USAGE.
			if (Arrays.asList("crawl", "stop", "sync", "weights", "relations", "metadata", "index", "add", "colindex", "relmap", "tableweight", "allrows").contains(command)) {
				return crawl(((DatabaseCrawlerRemoteHome) context.lookup("DatabaseCrawler")).create(), args);
			}
			return search(((DatabaseSearchRemoteHome) context.lookup("DatabaseSearch")).create(), args);
		} catch (IndexOutOfBoundsException e) {
			return USAGE;
		} catch (IllegalArgumentException e) {
			// This is reached by pair's rejection, by search's unknown command, and by
			// NumberFormatException from Integer.parseInt, which is a subclass.
			return USAGE;
		} catch (CrawlerException e) {
			return e.getMessage();
		} catch (SearchException e) {
			return e.getMessage();
		}
	}

	private static String crawl(DatabaseCrawlerRemote crawler, String[] args) throws Exception {
		String command = args[0];
		if (command.equals("crawl")) {
			crawler.startCrawling(args[1]);
		} else if (command.equals("stop")) {
			crawler.stopCrawling(args[1]);
		} else if (command.equals("sync")) {
			crawler.synchronizeIndex(args[1]);
		} else if (command.equals("weights")) {
			crawler.updateTableWeights(args[1]);
		} else if (command.equals("relations")) {
			crawler.findRelationships(args[1]);
		} else if (command.equals("metadata")) {
			crawler.populateMetaDataInformation(args[1]);
		} else if (command.equals("index")) {
			// The Row is named by TABLE. Each COLUMN=VALUE sets one column, and the single-row
			// DataObject is indexed under APP.
			Row row = new Row(args[2]);
			for (int i = 3; i < args.length; i++) {
				String[] pair = pair(args[i]);
				row.set(pair[0], pair[1]);
			}
			DataObject dataObject = new DataObject();
			dataObject.addRow(row);
			crawler.indexDataObject(args[1], dataObject);
		} else if (command.equals("add")) {
			// The keys stay as typed, "TABLE.COLUMN", and one map makes one row for the data
			// source DS.
			HashMap values = new HashMap();
			for (int i = 2; i < args.length; i++) {
				String[] pair = pair(args[i]);
				values.put(pair[0], pair[1]);
			}
			crawler.addDataObject(args[1], new ArrayList(Arrays.asList(new Object[] {values})));
		} else if (command.equals("colindex")) {
			// These return String.valueOf of the bean's map, so a null map prints as "null".
			return String.valueOf(crawler.getColIndexMap(args[1], args[2]));
		} else if (command.equals("relmap")) {
			return String.valueOf(crawler.getRelMap(args[1], args[2]));
		} else if (command.equals("tableweight")) {
			return String.valueOf(crawler.getTableWeightMap(args[1], args[2]));
		} else {
			// Only allrows reaches this branch, because run sends just the twelve listed commands
			// here. args[1] is DS and args[2] is TABLE.
			return String.valueOf(crawler.getAllRows(args[1], args[2]));
		}
		// For the six one-argument jobs, index and add, args[1] is APP or DS, as in "crawl cshop:
		// done".
		return command + " " + args[1] + ": done";
	}

	private static String search(DatabaseSearchRemote searcher, String[] args) throws Exception {
		String command = args[0];
		// all becomes false whenever "any" is any argument. rest keeps the arguments after the
		// phrase and drops one "any". For "search teal any books", all is false and rest is
		// [books].
		boolean all = !Arrays.asList(args).contains("any");
		List rest = new ArrayList(Arrays.asList(args).subList(2, args.length));
		rest.remove("any");
		if (command.equals("search")) {
			return print(searcher.findResultsForWord(args[1], all, rest.isEmpty() ? null : (String) rest.get(0)));
		} else if (command.equals("tables")) {
			// "lazy" is removed before the category is read. So "tables teal lazy" gives lazy true
			// and a null category, whichever order lazy and the category come in.
			boolean lazy = rest.remove("lazy");
			return print(searcher.getTablesContainingWord(args[1], all, rest.isEmpty() ? null : (String) rest.get(0), lazy));
		} else if (command.equals("within")) {
			// args[3] is first matched without a category or laziness, then narrowed by args[4]. A
			// null from either step prints "nothing found". Otherwise the rows of APP's outputs
			// are read from DS.
			HashMap earlier = searcher.getTablesContainingWord(args[3], all, null, false);
			HashMap narrowed = earlier == null ? null : searcher.searchWithInSearch(args[4], all, null, earlier);
			return narrowed == null ? print(null) : data(searcher, args[2], outputs(narrowed, args[1]));
		} else if (command.equals("filter")) {
			// This always matches every word eagerly. The filtered list is wrapped in a one-entry
			// map keyed by APP so print can format it.
			List outputs = outputs(searcher.getTablesContainingWord(args[2], true, null, true), args[1]);
			return print(Collections.singletonMap(args[1], searcher.getFilteredOutputs(args[1], outputs, Integer.parseInt(args[3]))));
		} else if (command.equals("data")) {
			return data(searcher, args[2], outputs(searcher.getTablesContainingWord(args[3], true, null, false), args[1]));
		} else if (command.equals("describe")) {
			return String.valueOf(searcher.getTableDescription(args[1]));
		} else if (command.equals("categories")) {
			return String.valueOf(searcher.getCategories(args[1], args[2], args[3]));
		}
		throw new IllegalArgumentException(command);
	}

	/** The outputs that an application has in a search result. */
	private static List outputs(HashMap result, String app) {
		// A null result or an application absent from it yields an empty list, and data then
		// returns "".
		List outputs = result == null ? null : (List) result.get(app);
		return outputs == null ? new ArrayList() : outputs;
	}

	/** Each output's rows, read from the application's data source. */
	private static String data(DatabaseSearchRemote searcher, String ds, List outputs) throws Exception {
		StringBuffer text = new StringBuffer();
		for (Iterator it = outputs.iterator(); it.hasNext();) {
			TableOutput output = (TableOutput) it.next();
			// One line per output: table name, a colon, then the rows read from ds.
			text.append(output.getTableName()).append(": ").append(searcher.getDataFromTable(ds, output)).append('\n');
		}
		return text.toString();
	}

	private static String[] pair(String arg) {
		int eq = arg.indexOf('=');
		// eq < 1 rejects text without '=' (-1) and an empty column name (0). The split is at the
		// first '=', so "T=a=b" gives the value "a=b" and "A=" gives "".
		if (eq < 1) {
			throw new IllegalArgumentException(arg);
		}
		return new String[] {arg.substring(0, eq), arg.substring(eq + 1)};
	}

	/** Each application's table outputs, with their rows when they carry them. */
	static String print(Map result) {
		// print is handed a null result when a search or narrowing finds nothing.
		if (result == null) {
			return "nothing found";
		}
		StringBuffer text = new StringBuffer();
		for (Iterator it = result.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			text.append(entry.getKey()).append(":\n");
			for (Iterator o = ((List) entry.getValue()).iterator(); o.hasNext();) {
				TableOutput output = (TableOutput) o.next();
				// Each application line is followed by a two-space line per output with its total.
				// A four-space line holds the output's rows when it has them.
				text.append("  ").append(output.getDisplayName()).append(" (").append(output.getTotal()).append(")\n");
				if (output.getOutput() != null) {
					text.append("    ").append(output.getOutput()).append('\n');
				}
			}
		}
		return text.toString();
	}
}
