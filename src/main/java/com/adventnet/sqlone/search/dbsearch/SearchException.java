package com.adventnet.sqlone.search.dbsearch;

/**
 * Thrown by the searcher when a search cannot be completed.
 */
public class SearchException extends Exception {

	public SearchException(String message) {
		super(message);
	}

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
