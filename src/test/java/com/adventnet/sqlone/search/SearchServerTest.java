/*
 * Checks the client from end to end on the one container SearchTestSupport boots. One test builds
 * an in-memory database, registers and crawls it, and expects a search to print only the matching
 * row. The other expects the usage text for an unknown command, a missing argument, or a column
 * pair without "=".
 */
package com.adventnet.sqlone.search;

import static com.adventnet.sqlone.search.SearchTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The start: a user registers an application, crawls it and searches it with the client. */
public class SearchServerTest {

	@Test
	public void registerCrawlAndSearch() throws Exception {
		sql("startapp", "CREATE TABLE BOOK (ID INTEGER PRIMARY KEY, TITLE VARCHAR(80))",
			"INSERT INTO BOOK VALUES (1, 'Moby Dick'), (2, 'War and Peace')");
		register(900, "startapp", "startapp", false, false);
		assertEquals("crawl startapp: done", client("crawl", "startapp"));
		String found = client("search", "moby");
		assertTrue(found, found.contains("startapp:") && found.contains("TITLE=Moby Dick"));
		assertFalse(found, found.contains("War and Peace"));
	}

	@Test
	public void mistakesPrintTheUsage() throws Exception {
		assertEquals(SearchClient.USAGE, client("frobnicate", "x"));
		assertEquals(SearchClient.USAGE, client("crawl"));
		assertEquals(SearchClient.USAGE, client("add", "default", "AppIndexingInfo.NOVALUE"));
	}
}
