package com.adventnet.sqlone.search.dbcrawler;

/**
 * Thrown by the crawler when indexing an application's database fails.
 */
public class CrawlerException extends Exception {

	public CrawlerException(String message) {
		super(message);
	}

	public CrawlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
