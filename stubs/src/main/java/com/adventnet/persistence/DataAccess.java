// Stand-in for the outside persistence framework: static access to the persistence service on the
// thread's data source.
package com.adventnet.persistence;

import com.adventnet.persistence.ejb.PersistenceBean;

public class DataAccess {

	public static DataObject constructDataObject() throws DataAccessException {
		return new DataObject();
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return new PersistenceBean().add(dataObject);
	}
}
