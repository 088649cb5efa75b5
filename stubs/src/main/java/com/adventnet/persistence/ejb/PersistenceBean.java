// Stand-in for the outside persistence framework: the persistence service, reading and writing
// rows over JDBC on the thread's data source.
package com.adventnet.persistence.ejb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless(name = "Persistence")
@RemoteHome(PersistenceRemoteHome.class)
public class PersistenceBean {

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(null, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject get(String tableName, Row template) throws DataAccessException {
		return get(tableName, template == null ? null : equalTo(template));
	}

	/** The full rows of the given keys. */
	public DataObject get(String tableName, List rows) throws DataAccessException {
		Criteria criteria = null;
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Criteria c = equalTo((Row) it.next());
			criteria = criteria == null ? c : criteria.or(c);
		}
		return criteria == null ? new DataObject() : get(tableName, criteria);
	}

	/** Runs the query; each table whose columns are selected gets its rows, once each. */
	public DataObject get(SelectQuery query) throws DataAccessException {
		List columns = new ArrayList();
		List owners = new ArrayList();
		for (Iterator it = query.getSelectColumns().iterator(); it.hasNext();) {
			Column c = (Column) it.next();
			boolean all = "*".equals(c.getColumnName());
			for (Iterator t = query.getTableList().iterator(); t.hasNext();) {
				Table table = (Table) t.next();
				String alias = c.getTableAlias();
				if (alias == null ? all || table == query.getTableList().get(0) : table.getTableAlias().equalsIgnoreCase(alias)) {
					List names = all ? Column.columnsOf(table.getTableName()) : Collections.singletonList(c.getColumnName());
					for (Iterator n = names.iterator(); n.hasNext();) {
						columns.add(new Column(table.getTableAlias(), (String) n.next()));
						owners.add(table);
					}
				}
			}
		}
		List params = new ArrayList();
		String sql = ((SelectQueryImpl) query).toSQL(columns, params);
		DataObject result = new DataObject();
		Set seen = new LinkedHashSet();
		for (Iterator it = query(sql, params).iterator(); it.hasNext();) {
			Object[] values = (Object[]) it.next();
			Row row = null;
			boolean any = false;
			for (int i = 0; i < values.length; i++) {
				if (i == 0 || owners.get(i) != owners.get(i - 1)) {
					keep(result, seen, any ? row : null);
					row = new Row(((Table) owners.get(i)).getTableName());
					any = false;
				}
				row.load(((Column) columns.get(i)).getColumnName(), values[i]);
				any |= values[i] != null;
			}
			keep(result, seen, any ? row : null);
		}
		return result;
	}

	/** A row of a joined table with a value, once. */
	private static void keep(DataObject result, Set seen, Row row) {
		if (row != null && seen.add(row)) {
			result.append(row);
		}
	}

	/** Inserts the rows added to the object; each row then holds the values the database gave it. */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		Connection con = connect();
		try {
			con.setAutoCommit(false);
			for (Iterator it = dataObject.getOperations().iterator(); it.hasNext();) {
				ActionInfo action = (ActionInfo) it.next();
				if (action.getOperation() == 1) {
					insert(con, action.getValue());
				}
			}
			con.commit();
			dataObject.clearOperations(1);
			return dataObject;
		} catch (SQLException e) {
			throw new DataAccessException("Rows cannot be added: " + e.getMessage(), e);
		} finally {
			close(con);
		}
	}

	private void insert(Connection con, Row row) throws SQLException, DataAccessException {
		List names = new ArrayList(row.getValues().keySet());
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(Column.quote(row.getTableName())).append(" (");
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(Column.quote((String) names.get(i)));
			marks.append(i > 0 ? ", ?" : "?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		List all = Column.columnsOf(row.getTableName());
		String[] returned = new String[all.size()];
		for (int i = 0; i < returned.length; i++) {
			returned[i] = ((String) all.get(i)).toUpperCase();
		}
		PreparedStatement ps = con.prepareStatement(sql.toString(), returned);
		try {
			for (int i = 0; i < names.size(); i++) {
				ps.setObject(i + 1, row.get((String) names.get(i)));
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			if (rs.next()) {
				for (int i = 0; i < returned.length; i++) {
					row.load(returned[i], value(rs.getObject(i + 1)));
				}
			}
			row.getChangedColumns().clear();
		} finally {
			ps.close();
		}
	}

	/** Writes the changed columns of the rows marked with updateRow, found by primary key. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		for (Iterator it = dataObject.getOperations().iterator(); it.hasNext();) {
			ActionInfo action = (ActionInfo) it.next();
			Row row = action.getValue();
			if (action.getOperation() != 2 || row.getChangedColumns().isEmpty()) {
				continue;
			}
			UpdateQueryImpl query = new UpdateQueryImpl(row.getTableName());
			for (Iterator c = row.getChangedColumns().iterator(); c.hasNext();) {
				String column = (String) c.next();
				query.setUpdateColumn(column, row.get(column));
			}
			Row key = new Row(row.getTableName());
			for (Iterator c = primaryKey(row.getTableName()).iterator(); c.hasNext();) {
				String column = (String) c.next();
				key.set(column, row.get(column));
			}
			query.setCriteria(equalTo(key));
			update(query);
			row.getChangedColumns().clear();
		}
		dataObject.clearOperations(2);
		return dataObject;
	}

	public int update(UpdateQuery query) throws DataAccessException {
		List params = new ArrayList();
		return execute(((UpdateQueryImpl) query).toSQL(params), params);
	}

	/** Deletes the rows that match, from the table that the criteria's first column names. */
	public int delete(Criteria criteria) throws DataAccessException {
		Criteria leaf = criteria;
		while (leaf.getLeftCriteria() != null) {
			leaf = leaf.getLeftCriteria();
		}
		List params = new ArrayList();
		String where = criteria.toSQL(params);
		return execute("DELETE FROM " + Column.quote(leaf.getColumn().getTableAlias()) + " WHERE " + where, params);
	}

	private List primaryKey(String tableName) throws DataAccessException {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
			if (pk == null) {
				throw new DataAccessException("No primary key for " + tableName);
			}
			return pk.getColumnList();
		} catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static Criteria equalTo(Row template) {
		Criteria criteria = null;
		for (Iterator it = template.getValues().keySet().iterator(); it.hasNext();) {
			String column = (String) it.next();
			Criteria c = new Criteria(new Column(template.getTableName(), column), template.get(column), 0);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}

	/** The rows of a query, each an array of its values. */
	public static List query(String sql, List params) throws DataAccessException {
		Connection con = connect();
		try {
			PreparedStatement ps = prepare(con, sql, params);
			ResultSet rs = ps.executeQuery();
			List rows = new ArrayList();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] values = new Object[n];
				for (int i = 0; i < n; i++) {
					values[i] = value(rs.getObject(i + 1));
				}
				rows.add(values);
			}
			return rows;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		} finally {
			close(con);
		}
	}

	private static int execute(String sql, List params) throws DataAccessException {
		Connection con = connect();
		try {
			return prepare(con, sql, params).executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		} finally {
			close(con);
		}
	}

	public static PreparedStatement prepare(Connection con, String sql, List params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** A value that can cross the wire: large objects are read out. */
	public static Object value(Object value) throws SQLException {
		if (value instanceof Clob) {
			return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
		}
		if (value instanceof Blob) {
			return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
		}
		return value;
	}

	public static Connection connect() throws DataAccessException {
		try {
			return RelationalAPI.getInstance().getConnection();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public static void close(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
		}
	}
}
