package com.adventnet.sqlone.search;

import static com.adventnet.sqlone.search.SearchTestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.sqlone.search.dbsearch.TableOutput;
import com.adventnet.sqlone.search.dbsearch.ejb.DatabaseSearchRemote;
import com.adventnet.sqlone.search.dbsearch.ejb.DatabaseSearchRemoteHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job of the searcher, run through the client as a user runs it, on the index the crawler
 * built. The application "sjobs" lives on the data source "sjobsdb"; "sjoin" is a second
 * application whose keys chain so that some of its join conditions do not connect.
 */
public class SearchJobsTest {

	/** Adds a configuration row to the index, as a user does with the client. */
	static void add(String table, String... pairs) throws Exception {
		String[] args = new String[pairs.length + 2];
		args[0] = "add";
		args[1] = "default";
		for (int i = 0; i < pairs.length; i++) {
			args[i + 2] = table + "." + pairs[i];
		}
		assertEquals("add default: done", client(args));
	}

	@BeforeClass
	public static void crawl() throws Exception {
		sql("sjobsdb", "CREATE TABLE SCUST (ID INTEGER PRIMARY KEY, NAME VARCHAR(50), CITY VARCHAR(50), GRADE VARCHAR(20))",
			"CREATE TABLE SORDER (ORDERID INTEGER PRIMARY KEY, CUSTID INTEGER REFERENCES SCUST(ID), ITEM VARCHAR(50), AMOUNT INTEGER)",
			"INSERT INTO SCUST VALUES (1, 'Zoltan Quimby', 'Zagreb', 'gold'), (2, 'Yolanda Quimby', 'Oslo', 'silver'), (3, 'Xavier Copper', 'Zagreb', 'bronze')",
			"INSERT INTO SORDER VALUES (10, 1, 'walnut teapot', 120), (11, 1, 'copper kettle', 80), (12, 2, 'walnut tray', 300), (13, 3, 'linen apron', 45)");
		register(201, "sjobs", "sjobsdb", true, false);
		add("AppCategories", "CATEGORYID=201", "APPLICATIONID=201", "CATEGORY=people");
		add("TableInCategory", "CATEGORYID=201", "TABLENAME=SCUST");
		add("GroupByCategory", "CATEGORYID=201", "TABLENAME=SCUST", "GROUPBYCOLUMN=CITY");
		// A category may name columns: this one names two of SCUST.
		add("AppCategories", "CATEGORYID=1790", "APPLICATIONID=201", "CATEGORY=columns");
		add("TableInCategory", "CATEGORYID=1790", "TABLENAME=SCUST.NAME");
		add("TableInCategory", "CATEGORYID=1790", "TABLENAME=SCUST.CITY");
		add("VocabularyInfo", "VOCABULARYID=201", "APPLICATIONID=201", "TABLENAME=SCUST", "COLUMNNAME=GRADE");
		add("VocabularyValueMap", "VOCABULARYID=201", "ORIGINALVALUE=premium", "DBVALUE=gold");
		add("SearchSortTable", "SSORTID=201", "APPLICATIONID=201", "TABLENAME=SORDER");
		add("SearchSortColumn", "SSORTID=201", "COLUMNNAME=AMOUNT", "ISASCENDING=false", "SORTORDER=1");
		assertEquals("crawl sjobs: done", client("crawl", "sjobs"));
		// SJA and SJA2 reach SJB only through SJI, whose key to SJB is not a primary key column.
		sql("sjoindb", "CREATE TABLE SJE (EID INTEGER PRIMARY KEY, ETXT VARCHAR(20))",
			"CREATE TABLE SJB (BID INTEGER PRIMARY KEY REFERENCES SJE(EID), BTXT VARCHAR(20))",
			"CREATE TABLE SJI (IID INTEGER PRIMARY KEY, U INTEGER UNIQUE REFERENCES SJB(BID), ITXT VARCHAR(20))",
			"CREATE TABLE SJA (AI INTEGER PRIMARY KEY REFERENCES SJI(U), ATXT VARCHAR(20))",
			"CREATE TABLE SJA2 (X INTEGER REFERENCES SJA(AI), Y INTEGER REFERENCES SJI(U), A2TXT VARCHAR(20), PRIMARY KEY (X, Y))",
			"INSERT INTO SJE VALUES (1, 'Quimby')", "INSERT INTO SJB VALUES (1, 'mauve')", "INSERT INTO SJI VALUES (5, 1, 'inner')",
			"INSERT INTO SJA VALUES (1, 'ochre')", "INSERT INTO SJA2 VALUES (1, 1, 'other')");
		add("AppIndexingInfo", "APPLICATIONID=203", "APPLICATIONNAME=sjoin", "APPDSNAME=sjoindb", "INDEXINGDELIMITERS= ,.;:",
			"MAXWORDSIZE=50", "ENABLEPARTIALSEARCH=false", "ENABLEINCREMENTALINDEXING=false", "POPULATE_FK_REL=false", "STATUS=0");
		assertEquals("crawl sjoin: done", client("crawl", "sjoin"));
	}

	/** The searcher, for what the client does not print: search words, weights, later pages. */
	static DatabaseSearchRemote searcher() throws Exception {
		return ((DatabaseSearchRemoteHome) context().lookup("DatabaseSearch")).create();
	}

	/** The lines a printed result holds under the application's name. */
	static String part(String out, String app) {
		StringBuilder part = new StringBuilder();
		boolean in = false;
		for (String line : out.split("\n")) {
			if (!line.startsWith(" ")) {
				in = line.equals(app + ":");
			} else if (in) {
				part.append(line.trim()).append('\n');
			}
		}
		return part.toString();
	}

	/** The part of sjobs in what a client command prints. */
	static String mine(String... args) throws Exception {
		return part(client(args), "sjobs");
	}

	/** The values a printed result shows for a column, in order. */
	static String values(String out, String column) {
		StringBuilder values = new StringBuilder();
		Matcher m = Pattern.compile("\\b" + column + "=([^,}]+)").matcher(out);
		while (m.find()) {
			values.append(values.length() > 0 ? " " : "").append(m.group(1));
		}
		return values.toString();
	}

	@Test
	public void tablesHoldingTheWordsPerApplication() throws Exception {
		assertEquals("SORDER,SCUST (1)\n", mine("tables", "walnut"));
		assertEquals("SORDER,SCUST (0)\n", mine("tables", "walnut", "lazy"));
		String both = client("tables", "quimby");
		assertEquals("SCUST,SORDER (1)\n", part(both, "sjobs"));
		assertTrue(both, part(both, "sjoin").startsWith("SJE"));
		assertEquals("nothing found", client("tables", "nowhereword"));
	}

	@Test
	public void wordsPhrasesPartsCategoriesVocabularyAndSort() throws Exception {
		assertEquals("Zoltan Quimby", values(mine("search", "quimby zagreb"), "NAME"));
		assertEquals("Zoltan Quimby Yolanda Quimby Xavier Copper", values(mine("search", "quimby zagreb", "any"), "NAME"));
		assertEquals("walnut teapot", values(mine("search", "\"walnut teapot\""), "ITEM"));
		// A quote without its partner runs to the end; a lone delimiter or quote is no word.
		assertEquals("walnut teapot", values(mine("search", "walnut \"teapot"), "ITEM"));
		assertEquals("walnut teapot", values(mine("search", "walnut , teapot"), "ITEM"));
		assertEquals("nothing found", client("search", "\""));
		assertEquals("walnut tray walnut teapot", values(mine("search", "wal*"), "ITEM"));
		assertEquals("SCUST,SORDER (1)\nSORDER,SCUST (1)\nSCUST,SORDER (1)\n", mine("tables", "copper"));
		assertEquals("SCUST (1)\n", mine("tables", "copper", "sjobs.people"));
		assertEquals("SCUST (1)\n", mine("tables", "copper", "sjobs.columns"));
		assertEquals("Yolanda Quimby", values(mine("search", "quimby", "sjobs.people.SCUST.Oslo"), "NAME"));
		assertEquals("gold", values(mine("search", "premium"), "GRADE"));
	}

	@Test
	public void resultsCarryTheirRowsFromTheApplicationsDataSource() throws Exception {
		// SORDER's rows come sorted by AMOUNT, descending, as SearchSortColumn says.
		assertEquals("SORDER,SCUST (1)\n[[SORDER{ORDERID=12, CUSTID=2, ITEM=walnut tray, AMOUNT=300}, SORDER{ORDERID=10, CUSTID=1, ITEM=walnut teapot, AMOUNT=120}],"
			+ " [SCUST{ID=2, NAME=Yolanda Quimby, CITY=Oslo, GRADE=silver}, SCUST{ID=1, NAME=Zoltan Quimby, CITY=Zagreb, GRADE=gold}]]\n",
			mine("search", "walnut"));
	}

	@Test
	public void namedTablesAndColumnsGoToTheRefinedSearch() throws Exception {
		assertEquals("Zoltan Quimby Yolanda Quimby Xavier Copper", values(mine("search", "scust:"), "NAME"));
		assertEquals("Yolanda Quimby", values(mine("search", "city: oslo"), "NAME"));
		assertEquals("SORDER (1)\n", mine("tables", "sorder: amount: > 100"));
		// Quoted phrases first or side by side, a last word that could open a keyword, a lone quote.
		assertEquals("10 11", values(mine("search", "item: \"walnut teapot\" \"copper kettle\""), "ORDERID"));
		assertEquals("Yolanda Quimby", values(mine("search", "\"walnut teapot\" city: oslo"), "NAME"));
		assertEquals("Yolanda Quimby", values(mine("search", "city: oslo order"), "NAME"));
		assertEquals("Yolanda Quimby", values(mine("search", "city: \"oslo"), "NAME"));
	}

	@Test
	public void everyOperatorOfTheQueryGenerator() throws Exception {
		String[][] cases = {{">", "100", "12 10"}, {"<", "100", "11 13"}, {">=", "120", "12 10"}, {"<=", "80", "11 13"},
			{"=", "80", "11"}, {"between", "50 and 200", "10 11"}, {"in", "80 300", "12 11"}, {"not in", "80 300", "10 13"}};
		for (String[] c : cases) {
			assertEquals(c[0], c[2], values(mine("search", "sorder: amount: " + c[0] + " " + c[1]), "ORDERID"));
		}
		assertEquals("12 10", values(mine("search", "sorder: item: like wal"), "ORDERID"));
		assertEquals("11 13", values(mine("search", "sorder: item: not like wal"), "ORDERID"));
		// The range is one condition: the or-ed walnut rows lie above it.
		assertEquals("12 10 11", values(mine("search", "sorder: item: walnut or amount: between 50 and 100"), "ORDERID"));
	}

	@Test
	public void aTermsValuesJoinTheEarlierCriteriaAsOneGroup() throws Exception {
		// Zoltan Quimby is in Zagreb but is not named copper; the walnut tray costs more than 200.
		assertEquals("Xavier Copper", values(mine("search", "scust: name: copper city: oslo zagreb"), "NAME"));
		assertEquals("Xavier Copper", values(mine("search", "scust: name: copper city: oslo or zagreb"), "NAME"));
		assertEquals("10", values(mine("search", "sorder: amount: < 200 item: like tea wal"), "ORDERID"));
	}

	@Test
	public void valuesJoinedByOrWithinATerm() throws Exception {
		// Neither the column's own name nor a second "or" is a value: rows 1 and 4 hold "tag" and "or".
		sql("f15db", "CREATE TABLE F15A (ID INTEGER PRIMARY KEY, TAG VARCHAR(20))", "INSERT INTO F15A VALUES (1, 'tag'), (2, 'ruby'), (3, 'jade'), (4, 'coral')");
		register(1450, "f15", "f15db", false, false);
		assertEquals("crawl f15: done", client("crawl", "f15"));
		assertEquals("2 3", values(part(client("search", "f15a: tag: ruby or jade"), "f15"), "ID"));
		assertEquals("2 3", values(part(client("search", "f15a: tag: ruby or jade or pearl"), "f15"), "ID"));
	}

	@Test
	public void keywordsAndSelectColumns() throws Exception {
		// An aggregate's value is read into the table's first column; SORDER's sort stays on.
		String[][] cases = {{"max", "300"}, {"min", "45"}, {"sum", "545"}, {"avg", "136.25"}, {"count", "4"}};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], values(mine("search", "sorder: " + c[0] + " amount:"), "ORDERID"));
		}
		assertEquals("Oslo Zagreb", values(mine("search", "scust: group by city:"), "CITY"));
		assertEquals("Zoltan Quimby Yolanda Quimby Xavier Copper", values(mine("search", "scust: order by name: desc"), "NAME"));
		// With criteria: the term after the order-by column stays a criterion; a column the table
		// lacks leaves the order alone; a group-by column groups the rows.
		assertEquals("10 12", values(mine("search", "sorder: order by amount: item: walnut"), "ORDERID"));
		assertEquals("10 12", values(mine("search", "sorder: order by amount: asc item: walnut"), "ORDERID"));
		assertEquals("12 10", values(mine("search", "sorder: item: walnut order by name:"), "ORDERID"));
		assertEquals("Zagreb", values(mine("search", "scust: city: zagreb group by city:"), "CITY"));
		assertEquals("Zagreb", values(mine("search", "city: zagreb group by city:"), "CITY"));
		assertEquals("SCUST (0)\n[[SCUST{NAME=Zoltan Quimby, ID=1}, SCUST{NAME=Yolanda Quimby, ID=2}, SCUST{NAME=Xavier Copper, ID=3}]]\n",
			mine("search", "scust: +name"));
		assertEquals("", values(mine("search", "scust: -grade"), "GRADE"));
	}

	@Test
	public void anOrderByColumnIsKeptAcrossTheTablesOfAJoin() throws Exception {
		// SORDER, the query's first table, has no NAME; SCUST, joined to it, has.
		assertEquals("10 12", values(mine("search", "item: walnut name: quimby order by name: desc"), "ORDERID"));
		assertEquals("12 10", values(mine("search", "item: walnut name: quimby order by name: asc"), "ORDERID"));
	}

	@Test
	public void withinNarrowsAnEarlierResult() throws Exception {
		// Zoltan Quimby and his orders, narrowed by one order's item.
		assertEquals("copper kettle", values(client("within", "sjobs", "sjobsdb", "zoltan", "kettle"), "ITEM"));
		assertEquals("nothing found", client("within", "sjobs", "sjobsdb", "walnut", "nowhereword"));
		// A table's rows, listed without criteria, are narrowed too.
		assertEquals("Zoltan Quimby Xavier Copper", values(client("within", "sjobs", "sjobsdb", "scust:", "zagreb"), "NAME"));
		// quimby is in sjoin's SJE too: its criteria, on no table of sjobs, leaves sjobs' own to apply.
		assertEquals("walnut tray walnut teapot", values(client("within", "sjobs", "sjobsdb", "walnut", "quimby"), "ITEM"));
	}

	@Test
	public void eachNarrowedCopyKeepsItsOwnCriteria() throws Exception {
		Set names = new TreeSet();
		for (String copy : client("within", "sjobs", "sjobsdb", "zagreb", "copper").split("\n")) {
			names.add(values(copy, "NAME"));
		}
		assertEquals("[Xavier Copper, Zoltan Quimby, Zoltan Quimby Xavier Copper]", names.toString());
	}

	@Test
	public void eachNarrowedCopyAddsTheNewWordOnce() throws Exception {
		DatabaseSearchRemote searcher = searcher();
		HashMap narrowed = searcher.searchWithInSearch("copper", true, null, searcher.getTablesContainingWord("quimby walnut", true, null, false));
		List words = new ArrayList();
		for (Object copy : (List) narrowed.get("sjobs")) {
			words.add(((TableOutput) copy).getSearchWords());
		}
		assertEquals("[[quimby, walnut, copper], [quimby, walnut, copper], [quimby, walnut, copper]]", words.toString());
	}

	@Test
	public void filteredOutputsAndTheirData() throws Exception {
		// copper's lazy outputs come without totals: they are counted up to the N-th with rows.
		assertEquals("SCUST,SORDER (1)\nSORDER,SCUST (0)\nSCUST,SORDER (0)\n", mine("filter", "sjobs", "copper", "1"));
		assertEquals("SCUST,SORDER (1)\nSORDER,SCUST (1)\nSCUST,SORDER (1)\n", mine("filter", "sjobs", "copper", "5"));
		assertEquals("SORDER: [[SORDER{ORDERID=12, CUSTID=2, ITEM=walnut tray, AMOUNT=300}, SORDER{ORDERID=10, CUSTID=1, ITEM=walnut teapot, AMOUNT=120}],"
			+ " [SCUST{ID=2, NAME=Yolanda Quimby, CITY=Oslo, GRADE=silver}, SCUST{ID=1, NAME=Zoltan Quimby, CITY=Zagreb, GRADE=gold}]]\n",
			client("data", "sjobs", "sjobsdb", "walnut"));
	}

	@Test
	public void anOutputWithoutAQueryHasNoRows() throws Exception {
		List outputs = new ArrayList(Collections.singletonList(new TableOutput("SCUST", null)));
		assertEquals("[]", searcher().getFilteredOutputs("sjobs", outputs, 5).toString());
	}

	@Test
	public void aLaterPageOfChosenColumns() throws Exception {
		DatabaseSearchRemote searcher = searcher();
		TableOutput names = (TableOutput) ((List) searcher.getTablesContainingWord("scust: +name", true, null, false).get("sjobs")).get(0);
		searcher.getDataFromTable("sjobsdb", names);
		// The rows are SCUST's joined to SORDER's, and Zoltan Quimby has two orders: rows 3 and on are the others.
		names.setFromIndex(3);
		assertEquals("[[SCUST{NAME=Yolanda Quimby, ID=2}, SCUST{NAME=Xavier Copper, ID=3}]]", String.valueOf(searcher.getDataFromTable("sjobsdb", names)));
	}

	@Test
	public void aGroupByValueLeavesTheWeightANumber() throws Exception {
		TableOutput oslo = (TableOutput) ((List) searcher().getTablesContainingWord("quimby", true, "sjobs.people.SCUST.Oslo", true).get("sjobs")).get(0);
		assertFalse(String.valueOf(oslo.getDynamicWeight()), Float.isNaN(oslo.getDynamicWeight()));
	}

	@Test
	public void describeATable() throws Exception {
		String described = client("describe", "SCUST");
		assertTrue(described, described.startsWith("SCUST (SCUST) [SCUST.ID INTEGER, SCUST.NAME VARCHAR, SCUST.CITY VARCHAR, SCUST.GRADE VARCHAR] PK "));
		assertTrue(described, described.contains(" SCUST[ID] "));
	}

	@Test
	public void categoriesAreTheDistinctValues() throws Exception {
		assertEquals("[Oslo, Zagreb]", client("categories", "sjobs", "SCUST", "CITY"));
	}

	@Test
	public void aDataSourceThatFailsLeavesTheIndexSelected() throws Exception {
		assertEquals("Unknown data source 'nosuchds': system property ds.nosuchds is not set", client("data", "sjobs", "nosuchds", "walnut"));
		assertEquals("[Oslo, Zagreb]", client("categories", "sjobs", "SCUST", "CITY"));
	}

	@Test(timeout = 60000)
	public void joinConditionsInGroupsApartEndTheJoin() throws Exception {
		// SJB holds mauve and SJA ochre; among SJB's related tables SJB-SJE and SJA2-SJA do not meet.
		assertEquals("nothing found", client("tables", "mauve ochre"));
	}

	@Test
	public void anotherApplicationWithTheSameColumnsLeavesTheRefinedSearchAlone() throws Exception {
		// rb (301) has RNAME, RITEM and RAMOUNT but neither RORDER nor RCUST, and is searched before ra (302).
		sql("radb", "CREATE TABLE RCUST (ID INTEGER PRIMARY KEY, RNAME VARCHAR(50))",
			"CREATE TABLE RORDER (OID INTEGER PRIMARY KEY, CUSTID INTEGER REFERENCES RCUST(ID), RITEM VARCHAR(50), RAMOUNT INTEGER)",
			"INSERT INTO RCUST VALUES (1, 'Ravel Umbra'), (2, 'Rhea Umbra')", "INSERT INTO RORDER VALUES (20, 1, 'rosewood lute', 70), (21, 2, 'rosewood harp', 90)");
		sql("rbdb", "CREATE TABLE RSTOCK (SID INTEGER PRIMARY KEY, RNAME VARCHAR(50), RITEM VARCHAR(50), RAMOUNT INTEGER)", "INSERT INTO RSTOCK VALUES (1, 'Rufus', 'rosewood box', 5)");
		register(302, "ra", "radb", false, false);
		register(301, "rb", "rbdb", false, false);
		assertEquals("crawl ra: done", client("crawl", "ra"));
		assertEquals("crawl rb: done", client("crawl", "rb"));
		assertEquals("ra:\n  RORDER (1)\n    [[RORDER{OID=90}]]\n", client("search", "rorder: max ramount:"));
		assertEquals("21 20", values(client("search", "ritem: rosewood rname: umbra order by rname: desc"), "OID"));
		// rb has no OID to sort by: its rows come unsorted, and ra's sorted.
		String sorted = client("search", "ritem: rosewood order by oid:");
		assertEquals("20 21", values(part(sorted, "ra"), "OID"));
		assertEquals("1", values(part(sorted, "rb"), "SID"));
	}
}
