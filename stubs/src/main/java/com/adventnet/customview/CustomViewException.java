// Stand-in for the outside persistence framework: a view whose data cannot be read.
package com.adventnet.customview;

public class CustomViewException extends Exception {

	public CustomViewException(String message, Throwable cause) {
		super(message, cause);
	}
}
