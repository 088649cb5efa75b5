/*
 * Declares the remote client view of a database search bean: callers get it from the home
 * interface's create, then run keyword searches, per-table data fetches and metadata lookups, any
 * of which can fail with SearchException or with RemoteException from the EJB transport.
 */
package com.adventnet.sqlone.search.dbsearch.ejb;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.TableOutput;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJBObject;

public interface DatabaseSearchRemote extends EJBObject {

    public HashMap findResultsForWord(String phrase, boolean searchAll) throws SearchException, RemoteException;

    public HashMap findResultsForWord(String phrase, boolean searchAll, String category) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAll) throws SearchException, RemoteException;

    public HashMap searchWithInSearch(String phrase, boolean searchAll, String category, HashMap oldResults) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAll, String category) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAll, String category, boolean lazyLoad) throws SearchException, RemoteException;

    public List getFilteredOutputs(String appName, List tableOutputs, int numRecords) throws SearchException, RemoteException;

    /**
     * Remote call arguments are passed by value, so TableOutput must stay Serializable and changes
     * the bean makes to it do not reach the caller's object; use the returned DataObject.
     */
    public DataObject getDataFromTable(String dsName, TableOutput outputObject) throws SearchException, RemoteException;

    public TableDefinition getTableDescription(String tableName) throws SearchException, RemoteException;

    public List getCategories(String appName, String tableName, String categoryName) throws SearchException, RemoteException;
    
}
