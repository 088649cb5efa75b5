/*
 * Runs each crawler job through client commands on small databases, then checks the returned text
 * and the index tables. word, columns, weights, relations and snapshot build ordered queries on
 * those tables, filtered by application id. Each test registers its own id and data source, so
 * rows from different tests do not mix. holdAt and waitsInStop coordinate crawls running on other
 * threads: holdAt uses a handler on the crawler's logger with two latches, and waitsInStop polls a
 * thread's stack. In the expected ColumnIndex rows, column types read 5 primary key, 4 foreign
 * key, 3 unique, 2 not null and 1 nullable.
 */
package com.adventnet.sqlone.search;

import static com.adventnet.sqlone.search.SearchTestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Every job of the crawler bean, run through the client as a user runs it. */
public class CrawlerJobsTest {

	/** A shop with declared keys: CSSHIP's key is also its foreign key, so it is not dominant. */
	static void shop(String ds, long id, boolean partial, boolean incremental) throws Exception {
		// CSORDER references CSCUST, CSSHIP's key references CSORDER, and CSNOTE references
		// CSSHIP. That gives 2 customers, 3 orders, 2 shipments and 1 note. 'teal' and 737 each
		// appear in two orders, which later word counts check.
		sql(ds, "CREATE TABLE CSCUST (ID INTEGER PRIMARY KEY, FULLNAME VARCHAR(40) NOT NULL, EMAIL VARCHAR(40) UNIQUE, TOWN VARCHAR(40))",
			"CREATE TABLE CSORDER (OID INTEGER PRIMARY KEY, CUSTID INTEGER REFERENCES CSCUST(ID), GOODS VARCHAR(40), PRICE INTEGER)",
			"CREATE TABLE CSSHIP (OID INTEGER PRIMARY KEY REFERENCES CSORDER(OID), CARRIER VARCHAR(40))",
			"CREATE TABLE CSNOTE (NID INTEGER PRIMARY KEY, OID INTEGER REFERENCES CSSHIP(OID), MEMO VARCHAR(40))",
			"INSERT INTO CSCUST VALUES (1, 'Ada Quokka', 'ada@x.kumquat', 'Yurtville'), (2, 'Bo Marmot', 'bo@x.kumquat', NULL)",
			"INSERT INTO CSORDER VALUES (10, 1, 'teal sextant', 737), (11, 2, 'teal gazebo', 737), (12, 1, 'zither', 919)",
			"INSERT INTO CSSHIP VALUES (10, 'Obelisk Post'), (11, 'Obelisk Post')", "INSERT INTO CSNOTE VALUES (1, 10, 'fragile')");
		// ds is passed as both the application and data source name, so commands such as
		// client("crawl", "cshop") find it by that name.
		register(id, ds, ds, partial, incremental);
	}

	/** The word's count per column of the application's index. */
	static String word(long id, String word) throws Exception {
		// WORDHASHID holds the word's String.hashCode, so the word is hashed here and matched as a
		// number. Because hashCode is case-sensitive, a stored word matches only its exact
		// spelling; an empty result means no column has it.
		return index("SELECT c.TABLENAME, c.COLUMNNAME, w.WORDCOUNT FROM WordOccurrences w JOIN ColumnIndex c ON c.COLUMNID = w.COLUMNID"
			+ " WHERE c.APPLICATIONID = " + id + " AND w.WORDHASHID = " + word.hashCode() + " ORDER BY 1, 2");
	}

	static String columns(long id) throws Exception {
		return index("SELECT TABLENAME, COLUMNNAME, COLUMNTYPE, DSNAME FROM ColumnIndex WHERE APPLICATIONID = " + id + " ORDER BY 1, 2");
	}

	static String weights(long id) throws Exception {
		return index("SELECT * FROM TableWeight WHERE APPLICATIONID = " + id + " ORDER BY TABLENAME");
	}

	static String relations(long id) throws Exception {
		return index("SELECT FKNAME, ORIGINTABLENAME, ORIGINCOLUMNNAME, DESTTABLENAME, DESTCOLUMNNAME, RELLEVEL, KEYTYPE, DSNAME"
			+ " FROM RelationshipInfo WHERE APPLICATIONID = " + id + " ORDER BY 2, 3, 4");
	}

	/** The whole index of an application, without its generated ids. */
	static String snapshot(long id) throws Exception {
		// Generated COLUMNIDs are left out and every part is ordered, so two crawls of the same
		// data give equal text only when they wrote the same index rows.
		return index("SELECT TABLENAME, COLUMNNAME, COLUMNTYPE, TOTALWORDS, DSNAME FROM ColumnIndex WHERE APPLICATIONID = " + id + " ORDER BY 1, 2")
			+ index("SELECT c.TABLENAME, c.COLUMNNAME, w.WORDHASHID, w.WORDCOUNT FROM WordOccurrences w JOIN ColumnIndex c ON c.COLUMNID = w.COLUMNID"
				+ " WHERE c.APPLICATIONID = " + id + " ORDER BY 1, 2, 3")
			+ weights(id) + relations(id) + index("SELECT * FROM DatabaseWordCount WHERE APPLICATIONID = " + id)
			+ index("SELECT WORD FROM WordMap WHERE APPLICATIONID = " + id + " ORDER BY 1");
	}

	@Test
	public void crawlIndexesTheDatabaseAndASecondCrawlReplacesIt() throws Exception {
		shop("cshop", 101, true, true);
		assertEquals("crawl cshop: done", client("crawl", "cshop"));
		// TOWN is 1 because Bo's town is null. GOODS holds no null yet stays 1, since this
		// application has no RelFinderConfig row.
		assertEquals("CSCUST,EMAIL,3,cshop\nCSCUST,FULLNAME,2,cshop\nCSCUST,ID,5,cshop\nCSCUST,TOWN,1,cshop\n"
			+ "CSNOTE,MEMO,1,cshop\nCSNOTE,NID,5,cshop\nCSNOTE,OID,4,cshop\nCSORDER,CUSTID,4,cshop\nCSORDER,GOODS,1,cshop\nCSORDER,OID,5,cshop\nCSORDER,PRICE,1,cshop\n"
			+ "CSSHIP,CARRIER,1,cshop\nCSSHIP,OID,5,cshop\n", columns(101));
		// GOODS holds 'teal sextant', 'teal gazebo' and 'zither', so teal counts 2 and the column
		// totals 5 words, as checked just below.
		assertEquals("CSORDER,GOODS,2\n", word(101, "teal"));
		assertEquals("CSORDER,PRICE,2\n", word(101, "737"));
		// Both e-mail addresses give kumquat, and 'Obelisk Post' is found by hashing lowercase
		// "obelisk". The stored words are therefore split at punctuation and lowercased.
		assertEquals("CSCUST,EMAIL,2\n", word(101, "kumquat"));
		assertEquals("CSSHIP,CARRIER,2\n", word(101, "obelisk"));
		assertEquals("CSORDER,GOODS,5\n", index("SELECT TABLENAME, COLUMNNAME, TOTALWORDS FROM ColumnIndex WHERE APPLICATIONID = 101 AND COLUMNNAME = 'GOODS'"));
		// CSSHIP alone has ISDOMINANT 1. The row and column counts match the data: CSCUST has 2
		// rows and 4 columns, CSORDER 3 and 4, CSSHIP 2 and 2, CSNOTE 1 and 3.
		assertEquals("CSCUST,2,2,4,cshop\nCSNOTE,2,1,3,cshop\nCSORDER,2,3,4,cshop\nCSSHIP,1,2,2,cshop\n",
			index("SELECT TABLENAME, ISDOMINANT, NUMBEROFROWS, NUMBEROFCOLS, DSNAME FROM TableWeight WHERE APPLICATIONID = 101 ORDER BY 1"));
		// Four tables with four distinct ranks means no two tables tie, and every mark is above
		// zero.
		assertEquals("4,true\n", index("SELECT COUNT(DISTINCT TABLERANK), MIN(TABLEMARKS) > 0 FROM TableWeight WHERE APPLICATIONID = 101"));
		// The declared keys, and CSNOTE to CSORDER through CSSHIP, a level 2 relation.
		assertEquals("FK_FK,CSNOTE,OID,CSORDER,OID,2,1,cshop\nFK,CSNOTE,OID,CSSHIP,OID,1,1,cshop\nFK,CSORDER,CUSTID,CSCUST,ID,1,1,cshop\n"
			+ "FK,CSSHIP,OID,CSORDER,OID,1,2,cshop\n", relations(101).replaceAll("CONSTRAINT_\\w+?(?=[,_])", "FK"));
		// The application's word count equals its number of WordOccurrences rows.
		assertEquals("true\n", index("SELECT WORDCOUNT = (SELECT COUNT(*) FROM WordOccurrences w JOIN ColumnIndex c ON c.COLUMNID = w.COLUMNID"
			+ " WHERE c.APPLICATIONID = 101) FROM DatabaseWordCount WHERE APPLICATIONID = 101"));
		assertEquals("kumquat\nsextant\n", index("SELECT WORD FROM WordMap WHERE APPLICATIONID = 101 AND WORD IN ('sextant', 'kumquat', 'nothing') ORDER BY 1"));
		// Each mirror table ending in _M holds as many rows as its source: 2, 3, 2 and 1.
		assertEquals("2,3,2,1\n", index("SELECT (SELECT COUNT(*) FROM CSCUST_M), (SELECT COUNT(*) FROM CSORDER_M), (SELECT COUNT(*) FROM CSSHIP_M), (SELECT COUNT(*) FROM CSNOTE_M)"));
		String first = snapshot(101);
		assertEquals("crawl cshop: done", client("crawl", "cshop"));
		// An equal snapshot means the second crawl replaced the first index instead of adding to
		// it.
		assertEquals(first, snapshot(101));
	}

	/** ' 9' and '9' give the same word 9; the second comes after more than 2000 other numbers were written. */
	@Test(timeout = 120000)
	public void aNumberMetAgainAfterAWriteIsAddedToItsRow() throws Exception {
		sql("f13db", "CREATE TABLE F13 (V VARCHAR(9))", "INSERT INTO F13 SELECT X FROM SYSTEM_RANGE(1, 2500)", "INSERT INTO F13 VALUES (' 9')");
		register(1430, "f13", "f13db", false, false);
		assertEquals("crawl f13: done", client("crawl", "f13"));
		// The strings '9' and ' 9' give one word, counted twice. There are 2500 rows in all, one
		// per number from 1 to 2500.
		assertEquals("F13,V,2\n", word(1430, "9"));
		assertEquals("2500\n", index("SELECT COUNT(*) FROM WordOccurrences w JOIN ColumnIndex c ON c.COLUMNID = w.COLUMNID WHERE c.APPLICATIONID = 1430"));
	}

	@Test
	public void crawlFindsTheKeysAndRelationsOfTablesWithoutDeclaredKeys() throws Exception {
		sql("ckeys", "CREATE TABLE CKCOUNTRY (CODE VARCHAR(5) NOT NULL, LAND VARCHAR(40))",
			"CREATE TABLE CKCAPITAL (CODE VARCHAR(5) NOT NULL, CAP VARCHAR(40))",
			"CREATE TABLE CKCITY (CITYID INTEGER NOT NULL, CNAME VARCHAR(40), CCODE VARCHAR(5))",
			"CREATE TABLE CKCITYINFO (CITYID INTEGER NOT NULL, NOTE VARCHAR(40))",
			"CREATE TABLE CKNOTE (NID INTEGER NOT NULL, TXT VARCHAR(40))",
			"INSERT INTO CKCOUNTRY VALUES ('fr', 'France'), ('de', 'Germany'), ('it', 'Italy'), ('es', 'Spain')",
			"INSERT INTO CKCAPITAL VALUES ('fr', 'Paris'), ('de', 'Berlin'), ('it', 'Rome'), ('es', 'Madrid')",
			"INSERT INTO CKCITY VALUES (1, 'Lyon', 'fr'), (2, 'Nice', 'fr'), (3, 'Bonn', 'de'), (4, 'Pisa', 'it'), (5, 'Siena', 'it'), (6, 'Vigo', 'es')",
			"INSERT INTO CKCITYINFO VALUES (1, 'big'), (2, 'old'), (3, 'cold'), (4, 'warm'), (5, 'rich'), (6, 'hot')",
			"INSERT INTO CKNOTE VALUES (1, 'first'), (2, 'second')");
		register(111, "ckeys", "ckeys", false, false);
		// MINROWSFORFINDINGPK=3 keeps CKNOTE, with its 2 rows, from getting a key. MAXNUMPKCOLS=2
		// allows keys of up to two columns.
		client("add", "default", "KeyFinderConfig.APPLICATIONID=111", "KeyFinderConfig.MINROWSFORFINDINGPK=3",
			"KeyFinderConfig.MAXCOLLENGTH=100", "KeyFinderConfig.MAXNUMPKCOLS=2", "KeyFinderConfig.PERCENTMATCH=90");
		client("add", "default", "RelFinderConfig.APPLICATIONID=111");
		assertEquals("crawl ckeys: done", client("crawl", "ckeys"));
		// Both CODE columns are found as keys (5) and CCODE as a foreign key (4). CKNOTE.NID stays
		// 2 until the table has enough rows.
		assertEquals("CKCAPITAL,CAP,2,ckeys\nCKCAPITAL,CODE,5,ckeys\nCKCITY,CCODE,4,ckeys\nCKCITY,CITYID,5,ckeys\nCKCITY,CNAME,2,ckeys\n"
			+ "CKCITYINFO,CITYID,5,ckeys\nCKCITYINFO,NOTE,2,ckeys\nCKCOUNTRY,CODE,5,ckeys\nCKCOUNTRY,LAND,2,ckeys\n"
			+ "CKNOTE,NID,2,ckeys\nCKNOTE,TXT,2,ckeys\n", columns(111));
		// Found by PrimaryKeyRelFinder, FKRelFinder (both through KeyUtil) and SurrogateKeyRelFinder.
		assertEquals("ckeysCKCOUNTRYCKCAPITAL1,CKCAPITAL,CODE,CKCOUNTRY,CODE,1,2,ckeys\n"
			+ "ckeysCKCAPITALCKCITY1,CKCITY,CCODE,CKCAPITAL,CODE,1,1,ckeys\nckeysCKCOUNTRYCKCITY1,CKCITY,CCODE,CKCOUNTRY,CODE,1,1,ckeys\n"
			+ "ckeysCKCITYINFOCKCITY,CKCITYINFO,CITYID,CKCITY,CITYID,1,2,ckeys\n"
			+ "ckeysCKCAPITALCKCOUNTRY1,CKCOUNTRY,CODE,CKCAPITAL,CODE,1,2,ckeys\n", relations(111));
		// CKNOTE had too few rows for a key; once it has more, indexing its rows finds one.
		sql("ckeys", "INSERT INTO CKNOTE VALUES (3, 'third'), (4, 'fourth')");
		// One indexed row is enough to trigger key finding on CKNOTE, which now has 4 rows.
		assertEquals("index ckeys: done", client("index", "ckeys", "CKNOTE", "NID=3", "TXT=third"));
		assertEquals("CKNOTE,NID,5,ckeys\nCKNOTE,TXT,2,ckeys\n", index("SELECT TABLENAME, COLUMNNAME, COLUMNTYPE, DSNAME FROM ColumnIndex WHERE APPLICATIONID = 111 AND TABLENAME = 'CKNOTE' ORDER BY 2"));
		assertEquals("CKNOTE,TXT,1\n", word(111, "third"));
	}

	/** Registers an application whose keys and relations are found from its data, and crawls it. */
	static String crawlFindingKeys(long id, String ds) throws Exception {
		register(id, ds, ds, false, false);
		// PERCENTMATCH is 80 here, lower than the 90 used by the tests that configure it
		// themselves.
		client("add", "default", "KeyFinderConfig.APPLICATIONID=" + id, "KeyFinderConfig.MINROWSFORFINDINGPK=3",
			"KeyFinderConfig.MAXCOLLENGTH=100", "KeyFinderConfig.MAXNUMPKCOLS=2", "KeyFinderConfig.PERCENTMATCH=80");
		client("add", "default", "RelFinderConfig.APPLICATIONID=" + id);
		return client("crawl", ds);
	}

	/** The stock's shop codes are in both shop columns of the moves; each key column is joined with one of them. */
	@Test
	public void aKeyColumnFoundInTwoColumnsIsJoinedWithOne() throws Exception {
		sql("f3", "CREATE TABLE F3STOCK (SHOP VARCHAR(9) NOT NULL, ITEM VARCHAR(9) NOT NULL, QTY INTEGER)",
			"CREATE TABLE F3MOVE (MID INTEGER NOT NULL, FROMSHOP VARCHAR(9), TOSHOP VARCHAR(9), ITEM VARCHAR(9))",
			"INSERT INTO F3STOCK VALUES ('north', 'lamp', 1), ('north', 'desk', 2), ('south', 'lamp', 3), ('east', 'desk', 4)",
			"INSERT INTO F3MOVE VALUES (1, 'north', 'south', 'lamp'), (2, 'north', 'east', 'desk'), (3, 'south', 'north', 'lamp'), (4, 'east', 'north', 'desk')");
		assertEquals("crawl f3: done", crawlFindingKeys(1330, "f3"));
		// Both rows share one FKNAME, so this is one two-column relation on SHOP and ITEM.
		// FROMSHOP is used, although TOSHOP's codes also all occur in SHOP.
		assertEquals("f3F3STOCKF3MOVE1,F3MOVE,FROMSHOP,F3STOCK,SHOP,1,1,f3\nf3F3STOCKF3MOVE1,F3MOVE,ITEM,F3STOCK,ITEM,1,1,f3\n", relations(1330));
	}

	/**
	 * Of unique keys, a sequential number is the primary key rather than text, and the narrowest
	 * number wins; when none is sequential, so do wide ones.
	 */
	@Test
	public void theKeyFinderChoosesOnePrimaryKeyAmongUniqueKeys() throws Exception {
		sql("f6", "CREATE TABLE F6WIDE (W1 INTEGER NOT NULL, W2 INTEGER NOT NULL, NOTE VARCHAR(9))",
			"CREATE TABLE F6CODE (ID INTEGER NOT NULL, CODE VARCHAR(9) NOT NULL)",
			"CREATE TABLE F6SEQ (ID INTEGER NOT NULL, SEQ INTEGER NOT NULL, CODE VARCHAR(9) NOT NULL)",
			"INSERT INTO F6WIDE VALUES (0, 0, 'a'), (20000, 50000, 'b'), (40000, 100000, 'c'), (60000, 150000, 'd')",
			"INSERT INTO F6CODE VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')",
			"INSERT INTO F6SEQ VALUES (1, 1, 'a'), (2, 2, 'b'), (3, 3, 'c'), (4, 5, 'd'), (5, 7, 'e')");
		assertEquals("crawl f6: done", crawlFindingKeys(1360, "f6"));
		// Every ID and W1 become 5, while SEQ (1, 2, 3, 5, 7), W2 and the unique CODE columns stay
		// 3. F6WIDE steps by 20000, so its W1 is chosen without being sequential.
		assertEquals("F6CODE,CODE,3,f6\nF6CODE,ID,5,f6\nF6SEQ,CODE,3,f6\nF6SEQ,ID,5,f6\nF6SEQ,SEQ,3,f6\n"
			+ "F6WIDE,NOTE,2,f6\nF6WIDE,W1,5,f6\nF6WIDE,W2,3,f6\n", columns(1360));
	}

	/** A BIGINT key with an id past the int range is not sequential, and its ids are in the other key. */
	@Test
	public void bigintKeysPastTheIntRangeKeepTheirRange() throws Exception {
		sql("f29", "CREATE TABLE F29A (AID BIGINT NOT NULL, NOTE VARCHAR(9))", "CREATE TABLE F29C (CID BIGINT NOT NULL, NOTE VARCHAR(9))",
			"INSERT INTO F29A VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (6, 'f')",
			"INSERT INTO F29C VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (3000000000, 'f')");
		assertEquals("crawl f29: done", crawlFindingKeys(1590, "f29"));
		// 3000000000 is past 2147483647, so CID is not sequential. Five of its six values are
		// AIDs, 83%, above the 80 percent match.
		assertEquals("f29F29CF29A,F29C,CID,F29A,AID,1,2,f29\n", relations(1590));
	}

	/** A chain of declared keys gives a relation from its first table to each table further on. */
	@Test
	public void aChainOfForeignKeysIsFollowedToItsEnd() throws Exception {
		sql("f5", "CREATE TABLE F5ORDER (OID INTEGER PRIMARY KEY, ITEM VARCHAR(9))",
			"CREATE TABLE F5PAID (OID INTEGER PRIMARY KEY CONSTRAINT F5PO REFERENCES F5ORDER(OID))",
			"CREATE TABLE F5SHIP (OID INTEGER PRIMARY KEY CONSTRAINT F5SP REFERENCES F5PAID(OID))",
			"CREATE TABLE F5NOTE (NID INTEGER PRIMARY KEY, OID INTEGER CONSTRAINT F5NS REFERENCES F5SHIP(OID))",
			"INSERT INTO F5ORDER VALUES (1, 'oboe')", "INSERT INTO F5PAID VALUES (1)", "INSERT INTO F5SHIP VALUES (1)", "INSERT INTO F5NOTE VALUES (1, 1)");
		register(1350, "f5", "f5", false, false);
		assertEquals("crawl f5: done", client("crawl", "f5"));
		// FKNAME joins the constraint names along the chain with '_', and RELLEVEL counts the
		// steps. F5NOTE to F5ORDER crosses three constraints and so has level 3.
		assertEquals("F5NS_F5SP_F5PO,F5NOTE,OID,F5ORDER,OID,3,1,f5\nF5NS_F5SP,F5NOTE,OID,F5PAID,OID,2,1,f5\nF5NS,F5NOTE,OID,F5SHIP,OID,1,1,f5\n"
			+ "F5PO,F5PAID,OID,F5ORDER,OID,1,2,f5\nF5SP_F5PO,F5SHIP,OID,F5ORDER,OID,2,2,f5\nF5SP,F5SHIP,OID,F5PAID,OID,1,2,f5\n", relations(1350));
	}

	/** A key found dominant in one application leaves the table of that name in another alone. */
	@Test
	public void dominantKeysMarkOnlyTheirOwnApplication() throws Exception {
		sql("cdomx", "CREATE TABLE CDTAB (ID INTEGER, TXT VARCHAR(9))", "INSERT INTO CDTAB VALUES (1, 'kiwi')");
		register(13201, "cdomx", "cdomx", false, false);
		assertEquals("crawl cdomx: done", client("crawl", "cdomx"));
		sql("cdomy", "CREATE TABLE CDTAB (ID INTEGER NOT NULL, TXT VARCHAR(9))", "INSERT INTO CDTAB VALUES (1, 'fig'), (2, 'yam'), (3, 'oat')");
		assertEquals("crawl cdomy: done", crawlFindingKeys(13202, "cdomy"));
		// cdomx's CDTAB has no key, so its ISDOMINANT stays 1 after cdomy's key is found.
		assertEquals("1\n", index("SELECT ISDOMINANT FROM TableWeight WHERE APPLICATIONID = 13201"));
	}

	/** Relations are looked for in declared tables without a KeyFinderConfig row. */
	@Test
	public void relationsAreFoundWithoutKeyFinderConfig() throws Exception {
		sql("f7", "CREATE TABLE F7DEPT (ID INTEGER PRIMARY KEY, NAME VARCHAR(9))",
			"CREATE TABLE F7EMP (ID INTEGER PRIMARY KEY, DEPT INTEGER CONSTRAINT F7ED REFERENCES F7DEPT(ID), NAME VARCHAR(9))",
			"INSERT INTO F7DEPT VALUES (1, 'sales'), (2, 'audit'), (3, 'legal')",
			"INSERT INTO F7EMP VALUES (1, 1, 'ann'), (2, 1, 'bob'), (3, 2, 'cid'), (4, 3, 'dan'), (5, 3, 'eve')");
		register(1370, "f7", "f7", false, false);
		client("add", "default", "RelFinderConfig.APPLICATIONID=1370");
		assertEquals("crawl f7: done", client("crawl", "f7"));
		// Only the declared constraint F7ED is stored. No key or relation is inferred from data
		// without KeyFinderConfig.
		assertEquals("F7ED,F7EMP,DEPT,F7DEPT,ID,1,1,f7\n", relations(1370));
	}

	/** Relations that the index refuses make the crawl fail. */
	@Test
	public void aRelationThatCannotBeStoredFailsTheCrawl() throws Exception {
		sql("f18", "CREATE TABLE F18LAND (CODE VARCHAR(5) NOT NULL, NAME VARCHAR(40))", "CREATE TABLE F18CAP (CODE VARCHAR(5) NOT NULL, CAP VARCHAR(40))",
			"INSERT INTO F18LAND VALUES ('fr', 'France'), ('de', 'Germany'), ('it', 'Italy')", "INSERT INTO F18CAP VALUES ('fr', 'Paris'), ('de', 'Berlin'), ('it', 'Rome')");
		context();
		// The CHECK makes RelationshipInfo refuse every row of application 1480. The finally block
		// drops it, so later tests can store relations again.
		sql("default", "ALTER TABLE RelationshipInfo ADD CONSTRAINT F18NONE CHECK (APPLICATIONID <> 1480)");
		try {
			String crawl = crawlFindingKeys(1480, "f18");
			assertTrue(crawl, crawl.startsWith("Rows cannot be added"));
		} finally {
			sql("default", "ALTER TABLE RelationshipInfo DROP CONSTRAINT F18NONE");
		}
	}

	/**
	 * The static field holds the logger strongly. LogManager keeps loggers only weakly, so a
	 * handler added to an unreferenced logger could be lost with it.
	 */
	static final Logger CRAWLER_LOG = Logger.getLogger("com.adventnet.sqlone.search.dbcrawler.ejb.internal.DatabaseCrawler");

	/** Holds the first crawl to reach a table whose name starts with prefix until resume counts down. */
	static Handler holdAt(final String prefix, final CountDownLatch reached, final CountDownLatch resume) {
		// The crawl logs each table before it indexes it: there it waits for the other client.
		Handler hook = new Handler() {
			public void publish(LogRecord r) {
				// The message is matched on its unformatted template and the table name on
				// parameter 0. Only the first match blocks, because reached counts down once from
				// 1.
				if ("Table to be indexed is {0}".equals(r.getMessage()) && String.valueOf(r.getParameters()[0]).startsWith(prefix) && reached.getCount() > 0) {
					reached.countDown();
					try {
						// publish runs on the logging thread, so this await holds the crawl itself
						// until resume is counted down.
						resume.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		CRAWLER_LOG.addHandler(hook);
		return hook;
	}

	/** Waits while thread t runs; true once it sleeps in the crawler's stopCrawling. */
	static boolean waitsInStop(Thread t) throws InterruptedException {
		while (t.isAlive()) {
			// A true result needs the stop thread to be sleeping inside stopCrawling. A thread
			// that finishes first returns false and fails the assertion.
			String trace = Arrays.toString(t.getStackTrace());
			if (trace.contains("Thread.sleep") && trace.contains("DatabaseCrawler.stopCrawling")) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test(timeout = 120000)
	public void stopEndsACrawlInProgressAndARunningCrawlRefusesAnother() throws Exception {
		sql("cstop", "CREATE TABLE CSTA (A VARCHAR(9))", "CREATE TABLE CSTB (B VARCHAR(9))",
			"INSERT INTO CSTA VALUES ('alpha')", "INSERT INTO CSTB VALUES ('beta')");
		register(121, "cstop", "cstop", false, false);
		CountDownLatch reached = new CountDownLatch(1);
		CountDownLatch resume = new CountDownLatch(1);
		Handler hook = holdAt("CST", reached, resume);
		// FutureTask keeps each command's returned text for get() after its thread ends.
		FutureTask<String> crawl = new FutureTask<String>(() -> client("crawl", "cstop"));
		FutureTask<String> stop = new FutureTask<String>(() -> client("stop", "cstop"));
		Thread stopper = new Thread(stop);
		try {
			new Thread(crawl).start();
			assertTrue(reached.await(60, TimeUnit.SECONDS));
			// While the first crawl is held, a second crawl of the same application is refused
			// with this message.
			assertEquals("Crawling has been already started for cstop", client("crawl", "cstop"));
			stopper.start();
			// The stop returns only once the crawl, held at its first table, has ended.
			assertTrue(waitsInStop(stopper));
		} finally {
			// Releasing the latch in finally keeps a failed assertion from leaving the crawl
			// blocked, and removing the handler stops it from holding later crawls.
			resume.countDown();
			CRAWLER_LOG.removeHandler(hook);
		}
		assertEquals("stop cstop: done", stop.get());
		assertEquals("crawl cstop: done", crawl.get());
		assertEquals("Crawling has not started for cstop", client("stop", "cstop"));
		// The stopped crawl left one table in ColumnIndex and no table weights or words. Crawling
		// again indexes both tables.
		assertEquals("1,0,0\n", index("SELECT COUNT(DISTINCT TABLENAME), (SELECT COUNT(*) FROM TableWeight WHERE APPLICATIONID = 121),"
			+ " (SELECT COUNT(*) FROM WordOccurrences w JOIN ColumnIndex c ON c.COLUMNID = w.COLUMNID WHERE c.APPLICATIONID = 121)"
			+ " FROM ColumnIndex WHERE APPLICATIONID = 121"));
		assertEquals("crawl cstop: done", client("crawl", "cstop"));
		assertEquals("2,2\n", index("SELECT COUNT(DISTINCT TABLENAME), (SELECT COUNT(*) FROM TableWeight WHERE APPLICATIONID = 121) FROM ColumnIndex WHERE APPLICATIONID = 121"));
	}

	@Test(timeout = 120000)
	public void aCrawlKeepsItsModeWhileAnotherApplicationIsCrawled() throws Exception {
		sql("f20keys", "CREATE TABLE F20LAND (CODE VARCHAR(5) NOT NULL, LAND VARCHAR(40))",
			"INSERT INTO F20LAND VALUES ('fr', 'France'), ('de', 'Germany'), ('it', 'Italy'), ('es', 'Spain')");
		register(1500, "f20keys", "f20keys", false, false);
		// Only application 1500 gets KeyFinderConfig, so its crawl finds keys while the crawl of
		// 1501 runs in between without.
		client("add", "default", "KeyFinderConfig.APPLICATIONID=1500", "KeyFinderConfig.MINROWSFORFINDINGPK=3",
			"KeyFinderConfig.MAXCOLLENGTH=100", "KeyFinderConfig.MAXNUMPKCOLS=2", "KeyFinderConfig.PERCENTMATCH=90");
		sql("f20decl", "CREATE TABLE F20BOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(40))", "INSERT INTO F20BOOK VALUES (1, 'lute')");
		register(1501, "f20decl", "f20decl", false, false);
		CountDownLatch reached = new CountDownLatch(1);
		CountDownLatch resume = new CountDownLatch(1);
		Handler hook = holdAt("F20LAND", reached, resume);
		FutureTask<String> crawl = new FutureTask<String>(() -> client("crawl", "f20keys"));
		try {
			new Thread(crawl).start();
			assertTrue(reached.await(60, TimeUnit.SECONDS));
			assertEquals("crawl f20decl: done", client("crawl", "f20decl"));
		} finally {
			resume.countDown();
			CRAWLER_LOG.removeHandler(hook);
		}
		assertEquals("crawl f20keys: done", crawl.get());
		// The key finder's crawl still finds the key of its table.
		assertEquals("F20LAND,CODE,5,f20keys\nF20LAND,LAND,1,f20keys\n", columns(1500));
	}

	@Test
	public void syncFollowsTheDatabase() throws Exception {
		sql("csync", "CREATE TABLE CYBOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(40))",
			"INSERT INTO CYBOOK VALUES (1, 'quinoa marimba'), (2, 'bagpipe tamarind'), (3, 'old obelisk')");
		// The last flag is true here, so sync updates the index from changes. In
		// syncWithoutIncrementalIndexingCrawlsAgain it is false, and sync crawls again.
		register(131, "csync", "csync", false, true);
		assertEquals("sync csync: done", client("sync", "csync"));
		assertEquals("CYBOOK,TITLE,1\n", word(131, "bagpipe"));
		assertEquals("3\n", index("SELECT STATUS FROM AppIndexingInfo WHERE APPLICATIONID = 131"));
		sql("csync", "INSERT INTO CYBOOK VALUES (4, 'new yurt')", "UPDATE CYBOOK SET TITLE = 'gazebo tamarind' WHERE ID = 2",
			"DELETE FROM CYBOOK WHERE ID = 3");
		assertEquals("sync csync: done", client("sync", "csync"));
		assertEquals("CYBOOK,TITLE,1\n", word(131, "yurt"));
		assertEquals("CYBOOK,TITLE,1\n", word(131, "gazebo"));
		// After the second sync, STATUS is 1 and the keyed table is dominant (2).
		assertEquals("1,2\n", index("SELECT STATUS, (SELECT ISDOMINANT FROM TableWeight WHERE APPLICATIONID = 131) FROM AppIndexingInfo WHERE APPLICATIONID = 131"));
		// With STATUS reset to 0, the next sync drops the deleted 'obelisk' and the replaced
		// 'bagpipe' but keeps 'yurt'.
		sql("default", "UPDATE AppIndexingInfo SET STATUS = 0 WHERE APPLICATIONID = 131");
		assertEquals("sync csync: done", client("sync", "csync"));
		assertEquals("", word(131, "obelisk") + word(131, "bagpipe"));
		assertEquals("CYBOOK,TITLE,1\n", word(131, "yurt"));
	}

	@Test
	public void syncPassesOverATableWithoutKey() throws Exception {
		sql("f4sync", "CREATE TABLE F4BOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(40))", "CREATE TABLE F4NOTE (MEMO VARCHAR(40))",
			"INSERT INTO F4BOOK VALUES (1, 'velvet harp')", "INSERT INTO F4NOTE VALUES ('quiet shelf')");
		register(1340, "f4sync", "f4sync", false, true);
		assertEquals("sync f4sync: done", client("sync", "f4sync"));
		sql("f4sync", "INSERT INTO F4BOOK VALUES (2, 'amber lute')");
		assertEquals("sync f4sync: done", client("sync", "f4sync"));
		// F4NOTE has no key, yet the sync still picks up F4BOOK's new row.
		assertEquals("F4BOOK,TITLE,1\n", word(1340, "lute"));
	}

	/** Past one page of 25000 rows, each row is in the mirror table once. */
	@Test
	public void crawlMirrorsEachRowOfALongTable() throws Exception {
		sql("f21long", "CREATE TABLE F21LONG (ID INTEGER PRIMARY KEY)", "INSERT INTO F21LONG SELECT X FROM SYSTEM_RANGE(1, 25001)");
		register(1510, "f21long", "f21long", false, true);
		// The DataTypeToIgnore row names INTEGER, the type of the only column.
		client("add", "default", "DataTypeToIgnore.APPLICATIONID=1510", "DataTypeToIgnore.DATATYPE=INTEGER");
		assertEquals("crawl f21long: done", client("crawl", "f21long"));
		// 25001 rows run one past the first 25000-row page. Equal counts mean no row was mirrored
		// twice.
		assertEquals("25001,25001\n", index("SELECT COUNT(*), COUNT(DISTINCT ID) FROM F21LONG_M"));
	}

	/** A key value that the mirror table, made for a narrower key, cannot hold fails the crawl. */
	@Test
	public void crawlFailsWhenTheMirrorTableCannotTakeItsRows() throws Exception {
		sql("f43wide", "CREATE TABLE F43CODE (CODE VARCHAR(3) PRIMARY KEY, TXT VARCHAR(9))", "INSERT INTO F43CODE VALUES ('abc', 'fife')");
		register(1730, "f43wide", "f43wide", false, true);
		assertEquals("crawl f43wide: done", client("crawl", "f43wide"));
		// The mirror was made for VARCHAR(3), so the 8-character key cannot be stored, and the
		// crawl's message names F43CODE_M.
		sql("f43wide", "ALTER TABLE F43CODE ALTER COLUMN CODE VARCHAR(20)", "INSERT INTO F43CODE VALUES ('abcdefgh', 'lyre')");
		String crawl = client("crawl", "f43wide");
		assertTrue(crawl, crawl.contains("F43CODE_M"));
	}

	@Test
	public void syncWithoutIncrementalIndexingCrawlsAgain() throws Exception {
		sql("cnoinc", "CREATE TABLE CNBOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(40))", "INSERT INTO CNBOOK VALUES (1, 'kazoo'), (2, 'ocarina')");
		register(151, "cnoinc", "cnoinc", false, false);
		client("crawl", "cnoinc");
		sql("cnoinc", "DELETE FROM CNBOOK WHERE ID = 2");
		assertEquals("sync cnoinc: done", client("sync", "cnoinc"));
		assertEquals("CNBOOK,TITLE,1\n", word(151, "kazoo"));
		// The deleted row's word is gone, so the sync rebuilt the index instead of adding to it.
		assertEquals("", word(151, "ocarina"));
	}

	@Test
	public void indexDataObjectMakesTheWordsOfItsRowsFindable() throws Exception {
		sql("cindex", "CREATE TABLE CIBOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(40))", "INSERT INTO CIBOOK VALUES (1, 'sitar')");
		register(171, "cindex", "cindex", false, false);
		client("crawl", "cindex");
		// Row 9 exists only in the command, not in the table. Its words are still counted, making
		// sitar 2 with the crawled row.
		assertEquals("index cindex: done", client("index", "cindex", "CIBOOK", "ID=9", "TITLE=purple sitar"));
		assertEquals("CIBOOK,TITLE,1\n", word(171, "purple"));
		assertEquals("CIBOOK,TITLE,2\n", word(171, "sitar"));
		// A table that the crawl did not see is indexed whole, with its column index.
		sql("cindex", "CREATE TABLE CINEW (NID INTEGER PRIMARY KEY, TXT VARCHAR(40))", "INSERT INTO CINEW VALUES (1, 'lute')");
		assertEquals("index cindex: done", client("index", "cindex", "CINEW", "NID=1", "TXT=lute"));
		assertEquals("CINEW,TXT,1\n", word(171, "lute"));
		assertEquals("CINEW,NID,5,cindex\nCINEW,TXT,1,cindex\n", index("SELECT TABLENAME, COLUMNNAME, COLUMNTYPE, DSNAME FROM ColumnIndex WHERE TABLENAME = 'CINEW' ORDER BY 2"));
	}

	@Test
	public void rebuildJobsGiveTheRowsOfTheCrawl() throws Exception {
		// Both flags are false here, unlike the shop crawled in
		// crawlIndexesTheDatabaseAndASecondCrawlReplacesIt.
		shop("crebuild", 141, false, false);
		client("crawl", "crebuild");
		String weights = weights(141);
		String relations = relations(141);
		String columns = columns(141);
		// The rebuild of the column index drops the words, and so the marks that they give.
		String rankQuery = "SELECT TABLENAME, ISDOMINANT, TABLERANK, NUMBEROFROWS, NUMBEROFCOLS, DSNAME FROM TableWeight WHERE APPLICATIONID = 141 ORDER BY 1";
		String ranks = index(rankQuery);
		// Each rebuild job must give back the rows the crawl wrote, compared as text.
		assertEquals("weights crebuild: done", client("weights", "crebuild"));
		assertEquals(weights, weights(141));
		assertEquals("relations crebuild: done", client("relations", "crebuild"));
		assertEquals(relations, relations(141));
		assertEquals("metadata crebuild: done", client("metadata", "crebuild"));
		assertEquals(columns, columns(141));
		assertEquals(relations, relations(141));
		assertEquals(ranks, index(rankQuery));
	}

	@Test
	public void addDataObjectAddsEachMapAsARow() throws Exception {
		sql("cadd", "CREATE TABLE CATAB (ID INTEGER PRIMARY KEY, LABEL VARCHAR(20))");
		// The pairs are TABLE.COLUMN=VALUE, and the new row is read back from the cadd database.
		assertEquals("add cadd: done", client("add", "cadd", "CATAB.ID=7", "CATAB.LABEL=rebec"));
		assertEquals("rebec\n", rows("cadd", "SELECT LABEL FROM CATAB WHERE ID = 7"));
	}

	@Test
	public void mapsReadTheIndexWhereTheDataSourceReachesIt() throws Exception {
		// The application's tables live in the database that holds the index, under a second name.
		sql("default", "CREATE TABLE CMPARENT (PID INTEGER PRIMARY KEY, PNAME VARCHAR(20) NOT NULL)",
			"CREATE TABLE CMCHILD (CID INTEGER PRIMARY KEY, PID INTEGER REFERENCES CMPARENT(PID), CNAME VARCHAR(20))",
			"INSERT INTO CMPARENT VALUES (1, 'alpha'), (2, 'beta')", "INSERT INTO CMCHILD VALUES (10, 1, 'gamma'), (11, 2, 'delta'), (12, 1, NULL)");
		// ds.cmaps gets the same URL as ds.default. The two TableToIndex rows limit the crawl to
		// the two CM tables.
		System.setProperty("ds.cmaps", System.getProperty("ds.default"));
		register(161, "cmaps", "cmaps", false, false);
		client("add", "default", "TableToIndex.APPLICATIONID=161", "TableToIndex.TABLENAME=CMPARENT");
		client("add", "default", "TableToIndex.APPLICATIONID=161", "TableToIndex.TABLENAME=CMCHILD");
		client("crawl", "cmaps");
		String map = client("colindex", "CMCHILD", "cmaps");
		// The map's text order is not fixed, so its entries are split and sorted before comparing.
		// The map also holds the table name with 3.
		assertEquals("[CID=5, CMCHILD=3, CNAME=1, PID=4]", new TreeSet<String>(Arrays.asList(map.substring(1, map.length() - 1).split(", "))).toString());
		String fk = index("SELECT FKNAME FROM RelationshipInfo WHERE APPLICATIONID = 161").trim();
		assertEquals("{CMCHILD_PID_CMPARENT_PID=[CMCHILD, PID, CMPARENT, PID, 1, 1]}", client("relmap", "CMCHILD", "cmaps"));
		assertEquals("{CMCHILD=true}", client("tableweight", "CMCHILD", "cmaps"));
		// allrows shows the same relation with the stored FKNAME read just above, placed between
		// the columns and the counts.
		assertTrue(client("allrows", "cmaps", "RelationshipInfo").contains("CMCHILD_PID_CMPARENT_PID=[CMCHILD, PID, CMPARENT, PID, " + fk + ", 1, 1]"));
	}

	@Test
	public void tableWeightMapReadsTheRowOfItsDataSource() throws Exception {
		sql("default", "CREATE TABLE F28ITEM (ID INTEGER PRIMARY KEY, LABEL VARCHAR(20))", "INSERT INTO F28ITEM VALUES (1, 'brass')");
		System.setProperty("ds.f28idx", System.getProperty("ds.default"));
		register(1580, "f28idx", "f28idx", false, false);
		client("add", "default", "TableToIndex.APPLICATIONID=1580", "TableToIndex.TABLENAME=F28ITEM");
		// The same table in another data source, where its key is a foreign key, so it is not dominant.
		sql("f28own", "CREATE TABLE F28MAKER (ID INTEGER PRIMARY KEY)", "CREATE TABLE F28ITEM (ID INTEGER PRIMARY KEY REFERENCES F28MAKER(ID), LABEL VARCHAR(20))",
			"INSERT INTO F28MAKER VALUES (1)", "INSERT INTO F28ITEM VALUES (1, 'tin')");
		register(1581, "f28own", "f28own", false, false);
		client("crawl", "f28idx");
		client("crawl", "f28own");
		// The same table name in f28own is not dominant, so true shows the map read the row of
		// f28idx.
		assertEquals("{F28ITEM=true}", client("tableweight", "F28ITEM", "f28idx"));
	}

	@Test
	public void namesThatAreNotRegisteredGiveCrawlerException() throws Exception {
		for (String job : new String[] {"crawl", "sync", "weights", "relations", "metadata"}) {
			// The job name is the assertion message, so a failure shows which job gave other text.
			assertEquals(job, "No row of AppIndexingInfo", client(job, "cnone"));
		}
		assertEquals("No row of AppIndexingInfo", client("index", "cnone", "CIBOOK", "ID=1"));
		assertEquals("Crawling has not started for cnone", client("stop", "cnone"));
	}

	/** With RelFinderConfig, a nullable column that holds no null becomes not null (2); keys keep their types. */
	@Test
	public void relationFinderCorrectsTheColumnTypesOfADeclaredTable() throws Exception {
		sql("cflat", "CREATE TABLE CFLOG (MSG VARCHAR(40), N INTEGER, U VARCHAR(5) NOT NULL UNIQUE, R VARCHAR(5) REFERENCES CFLOG(U))", "INSERT INTO CFLOG VALUES ('hello', 1, 'a', 'a'), ('world', NULL, 'b', 'a')");
		register(181, "cflat", "cflat", false, false);
		client("add", "default", "RelFinderConfig.APPLICATIONID=181");
		assertEquals("crawl cflat: done", client("crawl", "cflat"));
		// MSG holds no null and becomes 2, while N holds a null and stays 1. The unique U (3) and
		// the foreign key R (4) keep their declared types.
		assertEquals("CFLOG,MSG,2,cflat\nCFLOG,N,1,cflat\nCFLOG,R,4,cflat\nCFLOG,U,3,cflat\n", columns(181));
	}
}
