// Stand-in for the outside persistence framework: the persistence service's remote view.
package com.adventnet.persistence.ejb;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

public interface PersistenceRemote extends EJBObject {

	DataObject constructDataObject() throws DataAccessException, RemoteException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException, RemoteException;

	DataObject get(String tableName, Row template) throws DataAccessException, RemoteException;

	DataObject get(String tableName, List rows) throws DataAccessException, RemoteException;

	DataObject get(SelectQuery query) throws DataAccessException, RemoteException;

	DataObject add(DataObject dataObject) throws DataAccessException, RemoteException;

	DataObject update(DataObject dataObject) throws DataAccessException, RemoteException;

	int update(UpdateQuery query) throws DataAccessException, RemoteException;

	int delete(Criteria criteria) throws DataAccessException, RemoteException;
}
