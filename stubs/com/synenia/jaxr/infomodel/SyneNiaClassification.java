/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a classification by a concept.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class SyneNiaClassification extends SyneNiaRegistryObject implements Classification {
	private Concept m_concept;
	private RegistryObject m_classifiedObject = null;

	public SyneNiaClassification(SyneNiaRegistry registry, Concept concept) {
		super(registry);
		m_concept = concept;
	}

	public String getKind() {
		return "Classification";
	}

	public Concept getConcept() {
		return m_concept;
	}

	public void setConcept(Concept concept) {
		m_concept = concept;
	}

	public ClassificationScheme getClassificationScheme() throws JAXRException {
		return m_concept == null ? null : m_concept.getClassificationScheme();
	}

	/**
	 * JAXR lets a scheme and value be set for an external classification; this stub classifies
	 * only by concept, so both setters throw and isExternal is fixed false.
	 */
	public void setClassificationScheme(ClassificationScheme classificationScheme) {
		throw unsupported();
	}

	public String getValue() throws JAXRException {
		return m_concept == null ? null : m_concept.getValue();
	}

	public void setValue(String value) {
		throw unsupported();
	}

	public RegistryObject getClassifiedObject() {
		return m_classifiedObject;
	}

	public void setClassifiedObject(RegistryObject classifiedObject) {
		m_classifiedObject = classifiedObject;
	}

	public boolean isExternal() {
		return false;
	}
}
