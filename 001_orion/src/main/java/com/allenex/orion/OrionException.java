package com.allenex.orion;

/**
 * Checked exception for invalid licensing data: requests, licenses, keys, versions and server
 * answers that fail to parse or validate.
 */
public class OrionException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrionException() {
		super();
	}

	public OrionException(String message) {
		super(message);
	}

	public OrionException(Throwable cause) {
		super(cause);
	}
}
