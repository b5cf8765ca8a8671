package com.allenex.orion;

/**
 * Unchecked exception for runtime failures: key registration, ciphers, digests and data
 * conversion.
 */
public class OrionRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OrionRuntimeException() {
		super();
	}

	public OrionRuntimeException(String message) {
		super(message);
	}

	public OrionRuntimeException(Throwable cause) {
		super(cause);
	}
}
