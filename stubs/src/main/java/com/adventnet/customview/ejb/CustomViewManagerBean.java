// Stand-in for the outside persistence framework: the view service, running a request's query on
// its data source, or on the thread's one, and answering with a table model.
package com.adventnet.customview.ejb;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.ejb.PersistenceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless(name = "MDSTableViewManager")
@RemoteHome(EJBRemoteCustomViewManagerHome.class)
public class CustomViewManagerBean {

	public ViewData getData(CustomViewRequest request) throws CustomViewException {
		SelectQueryImpl query = (SelectQueryImpl) request.getSelectQuery();
		List dsList = (List) request.get("DATASOURCE_LIST");
		HashMap props = DBThreadLocal.get();
		try {
			if (dsList != null) {
				DBThreadLocal.set((String) dsList.get(0));
			}
			List columns = query.getSelectColumns();
			List names = new ArrayList();
			for (int i = 0; i < columns.size(); i++) {
				Column c = (Column) columns.get(i);
				if ("*".equals(c.toSQL())) {
					// A plain "*" reads every column of the query's tables, each named as defined.
					for (Iterator t = query.getTableList().iterator(); t.hasNext();) {
						names.addAll(Column.columnsOf(((Table) t.next()).getTableName()));
					}
					continue;
				}
				names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
			}
			List params = new ArrayList();
			List rows = PersistenceBean.query(query.toSQL(columns, params), params);
			for (int i = 0; i < columns.size(); i++) {
				String sql = ((Column) columns.get(i)).toSQL();
				for (int r = 0; r < rows.size() && (sql.startsWith("COUNT(") || sql.startsWith("SUM(")); r++) {
					Object[] row = (Object[]) rows.get(r);
					// Counts, and sums of INTEGER columns, are read as Integer.
					if (row[i] instanceof Long) {
						row[i] = new Integer(((Long) row[i]).intValue());
					}
				}
			}
			return new ViewData(new CVTableModel(names, rows));
		} catch (DataAccessException e) {
			throw new CustomViewException(e.getMessage(), e);
		} finally {
			DBThreadLocal.set(props);
		}
	}
}
