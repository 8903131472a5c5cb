/*
 * Stand-in for the registry's version service (host package, not part of this bundle): creates and purges versions
 * of registry objects.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.SyneNiaLifeCycleManager;
import com.synenia.jaxr.infomodel.SyneNiaClassificationScheme;
import com.synenia.jaxr.infomodel.SyneNiaConcept;
import com.synenia.jaxr.infomodel.SyneNiaRegistryEntry;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

public class VersionManager {
	private final JAXRAccessor m_accessor;
	private final Map<String, CopyRule> m_copyRules = new HashMap<String, CopyRule>();
	private boolean m_forceTargetPurge = false;

	VersionManager(JAXRAccessor accessor) {
		m_accessor = accessor;
	}

	public void overwriteCopyRule(CopyRule copyRule) {
		m_copyRules.put(copyRule.getAssociationTypeKey(), copyRule);
	}

	public void setForceTargetPurge(boolean forceTargetPurge) {
		m_forceTargetPurge = forceTargetPurge;
	}

	/**
	 * Unsaved copies of the object and, for a deep copy of a taxonomy, of its child concepts: new keys, the same names,
	 * values, slots, classifications and associations (but those the copy rules leave out), each copy superseding its
	 * original, a registry entry one major version higher.
	 */
	public Collection createVersion(RegistryObject registryObject, VersionCopyMode copyMode) throws VersionException {
		try {
			Collection<RegistryObject> copies = new ArrayList<RegistryObject>();
			RegistryObject copy = copyVersion(registryObject);
			copies.add(copy);
			if (copyMode == VersionCopyMode.DEEP && registryObject instanceof ClassificationScheme) {
				for (Object child : ((ClassificationScheme) registryObject).getChildrenConcepts()) {
					Concept childCopy = (Concept) copyVersion((RegistryObject) child);
					((ClassificationScheme) copy).addChildConcept(childCopy);
					copies.add(childCopy);
				}
			}
			return copies;
		} catch (JAXRException e) {
			throw new VersionException(e);
		}
	}

	private RegistryObject copyVersion(RegistryObject original) throws JAXRException {
		SyneNiaLifeCycleManager lifeCycleManager = m_accessor.getLifeCycleManager();
		SyneNiaRegistryObject copy = newObjectLike((SyneNiaRegistryObject) original);
		copy.setName(lifeCycleManager.createInternationalString(original.getName().getValue()));
		copy.setDescription(lifeCycleManager.createInternationalString(original.getDescription().getValue()));
		for (Object slot : original.getSlots()) {
			copy.addSlot(lifeCycleManager.createSlot(((Slot) slot).getName(), ((Slot) slot).getValues(), ((Slot) slot).getSlotType()));
		}
		copyParts(original, copy);
		copy.addAssociation(lifeCycleManager.createAssociation(original,
				(Concept) m_accessor.getQueryManager().getRegistryObject(VersionAssociation.SUPERSEDES)));
		if (copy instanceof RegistryEntry) {
			((RegistryEntry) copy).setMajorVersion(((RegistryEntry) original).getMajorVersion() + 1);
		}
		return copy;
	}

	private static SyneNiaRegistryObject newObjectLike(SyneNiaRegistryObject original) throws JAXRException {
		if (original instanceof ClassificationScheme) {
			return new SyneNiaClassificationScheme(original.getRegistry());
		} else if (original instanceof Concept) {
			return new SyneNiaConcept(original.getRegistry(), ((Concept) original).getValue());
		}
		return new SyneNiaRegistryEntry(original.getRegistry());
	}

	/** Copies the classifications and associations, with their own, but the version links and those the rules leave out. */
	private void copyParts(RegistryObject original, RegistryObject copy) throws JAXRException {
		SyneNiaLifeCycleManager lifeCycleManager = m_accessor.getLifeCycleManager();
		for (Object item : original.getClassifications()) {
			Classification classification = lifeCycleManager.createClassification(((Classification) item).getConcept());
			copyParts((RegistryObject) item, classification);
			copy.addClassification(classification);
		}
		for (Object item : original.getAssociations()) {
			Association association = (Association) item;
			String typeKey = association.getAssociationType().getKey().getId();
			CopyRule rule = m_copyRules.get(typeKey);
			if (VersionAssociation.SUPERSEDES.equals(typeKey) || (rule != null && rule.isNotCopied())) {
				continue;
			}
			Association associationCopy = lifeCycleManager.createAssociation(association.getTargetObject(), association.getAssociationType());
			copyParts(association, associationCopy);
			copy.addAssociation(associationCopy);
		}
	}

	/** The keys of the older versions of the object past the newest ones to keep, and its own key where forced. */
	public Collection purge(RegistryObject registryObject, int keep) throws VersionException {
		try {
			List<Key> olderVersions = new ArrayList<Key>();
			for (RegistryObject older = VersionAssociation.getTargetVersionObject(registryObject); older != null; older = VersionAssociation
					.getTargetVersionObject(older)) {
				olderVersions.add(older.getKey());
			}
			Collection<Key> keys = new ArrayList<Key>(olderVersions.subList(Math.min(keep, olderVersions.size()), olderVersions.size()));
			if (m_forceTargetPurge) {
				keys.add(registryObject.getKey());
			}
			return keys;
		} catch (JAXRException e) {
			throw new VersionException(e);
		}
	}

	/** Whether no stored object supersedes the object. */
	public boolean isMaxVersionObject(RegistryObject registryObject) throws VersionException {
		try {
			return new VersionAssociation(m_accessor).getSourceVersionObject(registryObject) == null;
		} catch (JAXRException e) {
			throw new VersionException(e);
		}
	}
}
