/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a typed link between two objects.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class SyneNiaAssociation extends SyneNiaRegistryObject implements Association {
	private RegistryObject m_sourceObject = null;
	private RegistryObject m_targetObject;
	private Concept m_associationType;

	public SyneNiaAssociation(SyneNiaRegistry registry, RegistryObject targetObject, Concept associationType) {
		super(registry);
		m_targetObject = targetObject;
		m_associationType = associationType;
	}

	public String getKind() {
		return "Association";
	}

	public RegistryObject getSourceObject() {
		return m_sourceObject;
	}

	public void setSourceObject(RegistryObject sourceObject) {
		m_sourceObject = sourceObject;
	}

	public RegistryObject getTargetObject() {
		return m_targetObject;
	}

	public void setTargetObject(RegistryObject targetObject) {
		m_targetObject = targetObject;
	}

	public Concept getAssociationType() {
		return m_associationType;
	}

	public void setAssociationType(Concept associationType) {
		m_associationType = associationType;
	}

	/**
	 * Fixed values: in JAXR a link is extramural when source and target have different owners, and
	 * confirmation then depends on them; this stub always reports an intramural, confirmed link.
	 */
	public boolean isExtramural() {
		return false;
	}

	public boolean isConfirmedBySourceOwner() {
		return true;
	}

	public boolean isConfirmedByTargetOwner() {
		return true;
	}

	public boolean isConfirmed() {
		return true;
	}
}
