/*
 * An update-check failure that carries a numeric step code, which the constructor turns into the
 * exception message through messageFor.
 */
package com.renrovan.tubik.tools.updater;

/**
 * A failed update check; the code tells which step failed.
 */
public class UpdateException extends Exception {
	public static final int NETWORK_ERROR = 1;
	public static final int PARSE_ERROR = 2;
	public static final int EMPTY_INFO = 3;

	public UpdateException(int code) {
		super(messageFor(code));
	}

	/**
	 * Codes 1 to 3 get a fixed sentence. Any other code, for example 7, yields "Update check
	 * failed, code 7".
	 */
	private static String messageFor(int code) {
		switch (code) {
			case NETWORK_ERROR:
				return "Update check failed: the update server can not be reached";
			case PARSE_ERROR:
				return "Update check failed: the update info can not be read";
			case EMPTY_INFO:
				return "Update check failed: the update info is empty";
			default:
				return "Update check failed, code " + code;
		}
	}
}
