// Stand-in for the outside persistence framework: table metadata that cannot be read.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
