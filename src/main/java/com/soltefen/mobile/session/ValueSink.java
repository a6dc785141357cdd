package com.soltefen.mobile.session;

/**
 * Receives a value written under a path.
 */
public interface ValueSink {

	/**
	 * writes the value to the value sink.
	 *
	 * @param fullPath the full path of the value
	 * @param value the value to write
	 */
	void write(String fullPath, Object value);
}
