/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a virtual type, based on a
 * base type whose lifecycle models it may inherit.
 */
package com.synenia.jaxr.type;

import javax.xml.registry.infomodel.Concept;

public class SyneNiaVirtualTypeDescription extends SyneNiaTypeDescription {
	private final SyneNiaBaseTypeDescription m_baseType;
	private final boolean m_inheritsLCMs;

	public SyneNiaVirtualTypeDescription(Concept concept, SyneNiaBaseTypeDescription baseType, boolean inheritsLCMs) {
		super(concept);
		m_baseType = baseType;
		m_inheritsLCMs = inheritsLCMs;
	}

	public boolean isVirtualType() {
		return true;
	}

	public SyneNiaBaseTypeDescription getBaseType() {
		return m_baseType;
	}

	public boolean inheritsLCMs() {
		return m_inheritsLCMs;
	}
}
