/*
 * Checked exception that Base64Codec.decode throws for input the platform decoder rejects; the
 * decoder's failure rides along as the cause.
 */
package com.app.core.util;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64FormatException extends Exception {
	public Base64FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
