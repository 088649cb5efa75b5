/*
 * Home interface whose create call hands back a new remote search bean reference.
 */
package com.adventnet.sqlone.search.dbsearch.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DatabaseSearchRemoteHome extends EJBHome {

    public DatabaseSearchRemote create() throws CreateException, RemoteException;
    
}
