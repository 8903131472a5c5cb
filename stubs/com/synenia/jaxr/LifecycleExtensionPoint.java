/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): runs a lifecycle operation;
 * its exceptions pass through unwrapped.
 */
package com.synenia.jaxr;

import javax.xml.registry.BulkResponse;

public class LifecycleExtensionPoint {
	private ExtensionOperation m_operation = null;

	public void setOperation(ExtensionOperation operation) {
		m_operation = operation;
	}

	public BulkResponse run() throws Exception {
		return m_operation.execute();
	}
}
