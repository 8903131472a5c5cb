/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): the answer of a request.
 */
package com.synenia.jaxr;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.JAXRResponse;

public class SyneNiaBulkResponse implements BulkResponse {
	private final Collection m_collection;

	public SyneNiaBulkResponse(Collection collection) {
		m_collection = collection;
	}

	public Collection getCollection() {
		return m_collection;
	}

	public Collection getExceptions() {
		return new ArrayList();
	}

	public boolean isPartialResponse() {
		return false;
	}

	public String getRequestId() {
		// JAXR gives the request id here; this stub throws.
		throw new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public int getStatus() {
		return JAXRResponse.STATUS_SUCCESS;
	}

	public boolean isAvailable() {
		return true;
	}
}
