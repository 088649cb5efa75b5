// Stand-in for the outside persistence framework: the persistence service's home.
package com.adventnet.persistence.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PersistenceRemoteHome extends EJBHome {

	PersistenceRemote create() throws CreateException, RemoteException;
}
