/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): an object is locked by
 * another request. The in-memory registry takes no locks, so it never throws it.
 */
package com.synenia.jaxr.exceptions;

import javax.xml.registry.JAXRException;

public class LockNotAvailableException extends JAXRException {
	private static final long serialVersionUID = 1L;

	public LockNotAvailableException(String message) {
		super(message);
	}
}
