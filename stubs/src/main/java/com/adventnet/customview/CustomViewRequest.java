// Stand-in for the outside persistence framework: a request for the data of a query, with its
// properties ("DATASOURCE_LIST" names the data source to read).
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.io.Serializable;
import java.util.HashMap;

public class CustomViewRequest implements Serializable {

	private SelectQuery query;
	private HashMap properties = new HashMap();
	private DataObject configuration;
	private boolean isNew = true;

	public CustomViewRequest(SelectQuery query) {
		this.query = query;
	}

	public SelectQuery getSelectQuery() {
		return query;
	}

	public void set(String key, Object value) {
		properties.put(key, value);
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public void setCustomViewConfiguration(DataObject configuration) {
		this.configuration = configuration;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
