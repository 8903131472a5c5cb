/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): the description of a type.
 */
package com.synenia.jaxr.type;

import javax.xml.registry.infomodel.Concept;

public abstract class SyneNiaTypeDescription {
	private final Concept m_concept;

	protected SyneNiaTypeDescription(Concept concept) {
		m_concept = concept;
	}

	public Concept getConcept() {
		return m_concept;
	}

	public abstract boolean isVirtualType();
}
