package com.adventnet.sqlone.search.dbcrawler.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home Interface to initialize and create <code>DatabaseCrawlerBean</code>.
 */

public interface DatabaseCrawlerRemoteHome extends EJBHome {

	/**
	 * Takes no arguments, because every business method receives the application or datasource
	 * name itself.
	 */
	public DatabaseCrawlerRemote create() throws CreateException, RemoteException;
}
