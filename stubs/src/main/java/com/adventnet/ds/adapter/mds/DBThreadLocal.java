// Stand-in for the outside persistence framework: the data source selected for the current thread.
package com.adventnet.ds.adapter.mds;

import java.util.HashMap;

public class DBThreadLocal {

	/** Key of the data-source name in the thread's property map; without it the thread is on "default". */
	public static final String DSNAME = "DSNAME";

	private static final ThreadLocal props = new ThreadLocal();

	/** Installs a new map, so a map saved earlier through get() keeps its selection. */
	public static void set(String dsName) {
		HashMap old = get();
		HashMap map = old == null ? new HashMap() : new HashMap(old);
		map.put(DSNAME, dsName);
		props.set(map);
	}

	public static void set(HashMap map) {
		props.set(map);
	}

	public static HashMap get() {
		return (HashMap) props.get();
	}
}
