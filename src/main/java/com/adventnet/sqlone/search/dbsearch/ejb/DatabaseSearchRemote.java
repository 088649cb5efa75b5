package com.adventnet.sqlone.search.dbsearch.ejb;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;
import com.adventnet.sqlone.search.dbsearch.SearchException;
import com.adventnet.sqlone.search.dbsearch.TableOutput;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJBObject;

/**
 * Remote interface, so any call can fail with RemoteException. Arguments and results are passed by
 * value, so the maps and lists exchanged must hold serializable contents.
 */
public interface DatabaseSearchRemote extends EJBObject {

    public HashMap findResultsForWord(String phrase, boolean searchAttribNames) throws SearchException, RemoteException;

    public HashMap findResultsForWord(String phrase, boolean searchAttribNames, String postRuleClassName) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAttribNames) throws SearchException, RemoteException;

    public HashMap searchWithInSearch(String phrase, boolean searchAttribNames, String postRuleClassName, HashMap columnAndWords) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAttribNames, String postRuleClassName) throws SearchException, RemoteException;

    public HashMap getTablesContainingWord(String phrase, boolean searchAttribNames, String postRuleClassName, boolean integralCorrection) throws SearchException, RemoteException;

    public List getFilteredOutputs(String tableName, List rows, int searchWordLength) throws SearchException, RemoteException;

    /**
     * outputObject reaches the bean as a copy, so changes the bean makes to it are not seen by the
     * caller.
     */
    public DataObject getDataFromTable(String tableName, TableOutput outputObject) throws SearchException, RemoteException;

    public TableDefinition getTableDescription(String tableName) throws SearchException, RemoteException;

    public List getCategories(String tableName, String phrase, String postRuleClassName) throws SearchException, RemoteException;
    
}
