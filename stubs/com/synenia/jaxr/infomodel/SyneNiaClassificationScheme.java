/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a taxonomy.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;

public class SyneNiaClassificationScheme extends SyneNiaRegistryEntry implements ClassificationScheme {
	private final Collection<Concept> m_children = new ArrayList<Concept>();

	public SyneNiaClassificationScheme(SyneNiaRegistry registry) {
		super(registry);
	}

	public String getKind() {
		return "ClassificationScheme";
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
	 * JAXR schemes return descendants and a value type; here these throw
	 * UnsupportedOperationException, and isExternal is fixed false.
	 */
	public Collection getDescendantConcepts() {
		throw unsupported();
	}

	public boolean isExternal() {
		return false;
	}

	public int getValueType() {
		throw unsupported();
	}

	public void setValueType(int valueType) {
		throw unsupported();
	}
}
