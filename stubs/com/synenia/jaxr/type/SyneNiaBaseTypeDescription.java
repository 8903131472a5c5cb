/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a type of the ObjectType taxonomy.
 */
package com.synenia.jaxr.type;

import javax.xml.registry.infomodel.Concept;

public class SyneNiaBaseTypeDescription extends SyneNiaTypeDescription {

	public SyneNiaBaseTypeDescription(Concept concept) {
		super(concept);
	}

	public boolean isVirtualType() {
		return false;
	}
}
