/*
 * Starts a new StringBuilder with the given text already appended.
 */
package com.soltefen.mobile.session;

public final class StringBuilders {

	public static StringBuilder create(String initialString) {
		StringBuilder stringBuilder = new StringBuilder();
		return stringBuilder.append(initialString);
	}
}
