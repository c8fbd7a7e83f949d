/*
 * Checked exception whose message the decoders catch and log.
 */
package com.lanroro.droid48reader.datatypes;

public class ObjectException extends Exception {
	public ObjectException(String what) {
		super(what);
	}
}
