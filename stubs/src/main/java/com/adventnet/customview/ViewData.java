// Stand-in for the outside persistence framework: the data of a view.
package com.adventnet.customview;

import java.io.Serializable;

public class ViewData implements Serializable {

	private Object model;

	public ViewData(Object model) {
		this.model = model;
	}

	public Object getModel() {
		return model;
	}
}
