/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): an operation that an
 * extension point runs.
 */
package com.synenia.jaxr;

import javax.xml.registry.BulkResponse;

public interface ExtensionOperation {

	BulkResponse execute() throws Exception;
}
