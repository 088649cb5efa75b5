// Stand-in for the outside persistence framework: a result set handle.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {

	private ResultSet resultSet;

	public DataSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public void close() throws SQLException {
		resultSet.close();
	}
}
