// Stand-in for the outside persistence framework: table definitions, registered or read from JDBC metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {

	/** Definitions registered by addTableDefinition, keyed by upper-case table name. */
	private static final Map registered = new Hashtable();

	/** The registered definition, else the one read from the thread's data source, else from the "default" one that
	 * holds the index, else from another data source (named by a ds.<name> property) that holds the table, as the
	 * dictionary knows every table; null if none holds it. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		TableDefinition td = (TableDefinition) registered.get(tableName.toUpperCase());
		if (td != null) {
			return td;
		}
		HashMap props = DBThreadLocal.get();
		try {
			td = readDefinition(tableName);
			List names = new ArrayList();
			names.add("ds.default");
			names.addAll(System.getProperties().stringPropertyNames());
			for (Iterator it = names.iterator(); td == null && it.hasNext();) {
				String property = (String) it.next();
				if (property.startsWith("ds.")) {
					DBThreadLocal.set(property.substring(3));
					td = readDefinition(tableName);
				}
			}
			return td;
		} finally {
			DBThreadLocal.set(props);
		}
	}

	private static TableDefinition readDefinition(String tableName) throws MetaDataException {
		try {
			Connection con = RelationalAPI.getInstance().getConnection();
			try {
				String name = findTable(con, tableName);
				return name == null ? null : readDefinition(con, name);
			} finally {
				con.close();
			}
		} catch (SQLException e) {
			throw new MetaDataException("Cannot read the definition of table " + tableName + ": " + e.getMessage(), e);
		}
	}

	/** The table name as the definition or the database spells it. */
	public static String getDefinedTableName(String tableName) throws MetaDataException {
		TableDefinition td = (TableDefinition) registered.get(tableName.toUpperCase());
		if (td != null) {
			return td.getTableName();
		}
		String name = null;
		try {
			Connection con = RelationalAPI.getInstance().getConnection();
			try {
				name = findTable(con, tableName);
			} finally {
				con.close();
			}
		} catch (SQLException e) {
			throw new MetaDataException("Cannot look up table " + tableName + ": " + e.getMessage(), e);
		}
		if (name == null) {
			throw new MetaDataException("Table " + tableName + " is not defined in the data source");
		}
		return name;
	}

	public static void addTableDefinition(String module, TableDefinition td) throws MetaDataException {
		registered.put(td.getTableName().toUpperCase(), td);
	}

	public static void removeTableDefinition(String tableName) throws MetaDataException {
		registered.remove(tableName.toUpperCase());
	}

	/** The name of the table in the connection's current schema, an exact match preferred to one ignoring case. */
	private static String findTable(Connection con, String tableName) throws SQLException {
		String found = null;
		ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), null, null);
		try {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name.equals(tableName)) {
					return name;
				}
				if (found == null && name.equalsIgnoreCase(tableName)) {
					found = name;
				}
			}
		} finally {
			rs.close();
		}
		return found;
	}

	private static TableDefinition readDefinition(Connection con, String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		String catalog = con.getCatalog();
		String schema = con.getSchema();
		TableDefinition td = new TableDefinition();
		td.setTableName(table);
		td.setDisplayName(table);
		ResultSet rs = md.getColumns(catalog, schema, table, null);
		try {
			while (rs.next()) {
				if (!table.equals(rs.getString("TABLE_NAME"))) {
					continue;		// the table name is a pattern, "_" matches any character
				}
				ColumnDefinition cd = new ColumnDefinition();
				cd.setTableName(table);
				cd.setColumnName(rs.getString("COLUMN_NAME"));
				int sqlType = rs.getInt("DATA_TYPE");
				String typeName = rs.getString("TYPE_NAME");
				try {
					typeName = JDBCType.valueOf(sqlType).getName();
				} catch (IllegalArgumentException e) {
					// a vendor type code: keep the database's type name
				}
				cd.setDataType(typeName);
				cd.setSQLType(sqlType);
				cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
				cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
					UniqueValueGeneration uvg = new UniqueValueGeneration();
					uvg.setGeneratorName(table + "." + cd.getColumnName());
					cd.setUniqueValueGeneration(uvg);
				}
				td.addColumnDefinition(cd);
			}
		} finally {
			rs.close();
		}
		TreeMap pkCols = new TreeMap();
		String pkName = null;
		rs = md.getPrimaryKeys(catalog, schema, table);
		try {
			while (rs.next()) {
				pkName = rs.getString("PK_NAME");
				pkCols.put(new Integer(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		List pkList = new ArrayList(pkCols.values());
		if (pkList.size() > 0) {
			PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
			pk.setName(pkName);
			pk.setTableName(table);
			for (int i = 0; i < pkList.size(); i++) {
				pk.addColumnName((String) pkList.get(i));
			}
			td.setPrimaryKey(pk);
			if (pkList.size() == 1) {
				td.getColumnDefinitionByName((String) pkList.get(0)).setUnique(true);
			}
		}
		Map fks = new LinkedHashMap();
		rs = md.getImportedKeys(catalog, schema, table);
		try {
			while (rs.next()) {
				String fkName = rs.getString("FK_NAME");
				ForeignKeyDefinition fk = (ForeignKeyDefinition) fks.get(fkName);
				if (fk == null) {
					fk = new ForeignKeyDefinition(fkName);
					fks.put(fkName, fk);
					td.addForeignKey(fk);
				}
				ColumnDefinition ref = new ColumnDefinition();
				ref.setTableName(rs.getString("PKTABLE_NAME"));
				ref.setColumnName(rs.getString("PKCOLUMN_NAME"));
				fk.addForeignKeyColumn(new ForeignKeyColumnDefinition(td.getColumnDefinitionByName(rs.getString("FKCOLUMN_NAME")), ref));
			}
		} finally {
			rs.close();
		}
		Map indexes = new LinkedHashMap();
		rs = md.getIndexInfo(catalog, schema, table, true, true);
		try {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				if (column == null) {
					continue;		// table statistics, no index
				}
				List cols = (List) indexes.get(rs.getString("INDEX_NAME"));
				if (cols == null) {
					cols = new ArrayList();
					indexes.put(rs.getString("INDEX_NAME"), cols);
				}
				cols.add(column);
			}
		} finally {
			rs.close();
		}
		for (Iterator it = indexes.values().iterator(); it.hasNext();) {
			List cols = (List) it.next();
			if (cols.size() == 1) {
				td.getColumnDefinitionByName((String) cols.get(0)).setUnique(true);
			}
			if (!cols.equals(pkList)) {
				UniqueKeyDefinition uk = new UniqueKeyDefinition();
				for (int i = 0; i < cols.size(); i++) {
					uk.addColumn((String) cols.get(i));
				}
				td.addUniqueKey(uk);
			}
		}
		return td;
	}
}
