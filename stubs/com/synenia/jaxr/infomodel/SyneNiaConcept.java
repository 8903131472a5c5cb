/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a concept of a taxonomy.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class SyneNiaConcept extends SyneNiaRegistryObject implements Concept {
	private String m_value;
	private RegistryObject m_parent = null;
	private final Collection<Concept> m_children = new ArrayList<Concept>();

	public SyneNiaConcept(SyneNiaRegistry registry, String value) {
		super(registry);
		m_value = value;
	}

	public String getKind() {
		return "Concept";
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	void setParent(RegistryObject parent) {
		m_parent = parent;
	}

	public RegistryObject getParent() {
		return m_parent;
	}

	public Concept getParentConcept() {
		return m_parent instanceof Concept ? (Concept) m_parent : null;
	}

	public ClassificationScheme getClassificationScheme() throws JAXRException {
		if (m_parent instanceof Concept) {
			return ((Concept) m_parent).getClassificationScheme();
		}
		return (ClassificationScheme) m_parent;
	}

	public String getPath() throws JAXRException {
		String parentPath = m_parent instanceof Concept ? ((Concept) m_parent).getPath() : "/" + m_parent.getKey().getId();
		return parentPath + "/" + m_value;
	}

	public void addChildConcept(Concept concept) {
		((SyneNiaConcept) concept).setParent(this);
		m_children.add(concept);
	}

	public void addChildConcepts(Collection concepts) {
		for (Object concept : concepts) {
			addChildConcept((Concept) concept);
		}
	}

	public void removeChildConcept(Concept concept) {
		m_children.remove(concept);
	}

	public void removeChildConcepts(Collection concepts) {
		m_children.removeAll(concepts);
	}

	public int getChildConceptCount() {
		return m_children.size();
	}

	public Collection getChildrenConcepts() {
		return m_children;
	}

	/**
	 * JAXR returns every concept below this one; this stub throws UnsupportedOperationException
	 * instead.
	 */
	public Collection getDescendantConcepts() {
		throw unsupported();
	}
}
