/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle):
 * the base of every registry object of the in-memory registry.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.registry.JAXRException;
import javax.xml.registry.LifeCycleManager;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;
import javax.xml.registry.infomodel.User;

import org.apache.log4j.Logger;

public abstract class SyneNiaRegistryObject implements RegistryObject {
	private static Logger s_logger = Logger.getLogger(SyneNiaRegistryObject.class);

	protected final SyneNiaRegistry m_registry;
	private Key m_key = new SyneNiaKey("uddi:" + UUID.randomUUID());
	private InternationalString m_name = new SyneNiaInternationalString("");
	private InternationalString m_description = new SyneNiaInternationalString("");
	private final Collection<Classification> m_classifications = new ArrayList<Classification>();
	private final Collection<Association> m_associations = new ArrayList<Association>();
	private final Map<String, Slot> m_slots = new LinkedHashMap<String, Slot>();
	private final Map<String, SyneNiaRegistryObjectListener> m_preListeners = new LinkedHashMap<String, SyneNiaRegistryObjectListener>();
	private final Map<String, SyneNiaRegistryObjectListener> m_postListeners = new LinkedHashMap<String, SyneNiaRegistryObjectListener>();
	private User m_owner = null;
	private Organization m_submittingOrganization = null;
	private boolean m_internal = false;

	protected SyneNiaRegistryObject(SyneNiaRegistry registry) {
		m_registry = registry;
	}

	public SyneNiaRegistry getRegistry() {
		return m_registry;
	}

	/** The JAXR kind of this object, the value of its type concept when no object type classifies it. */
	public abstract String getKind();

	public Key getKey() {
		return m_key;
	}

	public void setKey(Key key) {
		m_key = key;
	}

	public InternationalString getName() {
		return m_name;
	}

	public void setName(InternationalString name) {
		m_name = name;
	}

	public InternationalString getDescription() {
		return m_description;
	}

	public void setDescription(InternationalString description) {
		m_description = description;
	}

	public Concept getObjectType() throws JAXRException {
		Concept objectType = getClassifyingConcept(SyneNiaRegistry.OBJECT_TYPE_TAXONOMY);
		return objectType != null ? objectType : m_registry.getTypeConcept(getKind());
	}

	/** The concept of the virtual-type taxonomy this object is classified with, else null. */
	public Concept getVirtualObjectType() throws JAXRException {
		return getClassifyingConcept(SyneNiaRegistry.VIRTUAL_TYPE_TAXONOMY);
	}

	/** The concept of the taxonomy that this object is classified with, else null. */
	private Concept getClassifyingConcept(String schemeKey) throws JAXRException {
		for (Classification classification : m_classifications) {
			Concept concept = classification.getConcept();
			if (concept != null && concept.getClassificationScheme() != null
					&& schemeKey.equals(concept.getClassificationScheme().getKey().getId())) {
				return concept;
			}
		}
		return null;
	}

	public boolean isClassifiedWith(String conceptKey) throws JAXRException {
		for (Classification classification : m_classifications) {
			if (classification.getConcept() != null && conceptKey.equals(classification.getConcept().getKey().getId())) {
				return true;
			}
		}
		return false;
	}

	public boolean isAssociatedTo(String targetKey, String associationTypeKey) throws JAXRException {
		for (Association association : m_associations) {
			if (associationTypeKey.equals(association.getAssociationType().getKey().getId())
					&& association.getTargetObject() != null && targetKey.equals(association.getTargetObject().getKey().getId())) {
				return true;
			}
		}
		return false;
	}

	public void addClassification(Classification classification) throws JAXRException {
		classification.setClassifiedObject(this);
		m_classifications.add(classification);
	}

	public void addClassifications(Collection classifications) throws JAXRException {
		for (Object classification : classifications) {
			addClassification((Classification) classification);
		}
	}

	public void removeClassification(Classification classification) {
		m_classifications.remove(classification);
	}

	public void removeClassifications(Collection classifications) {
		m_classifications.removeAll(classifications);
	}

	public void setClassifications(Collection classifications) throws JAXRException {
		m_classifications.clear();
		addClassifications(classifications);
	}

	/** A copy: the caller may change the object while it goes through them. */
	public Collection getClassifications() {
		return new ArrayList<Classification>(m_classifications);
	}

	public void addAssociation(Association association) throws JAXRException {
		association.setSourceObject(this);
		m_associations.add(association);
	}

	public void addAssociations(Collection associations) throws JAXRException {
		for (Object association : associations) {
			addAssociation((Association) association);
		}
	}

	public void removeAssociation(Association association) {
		m_associations.remove(association);
	}

	public void removeAssociations(Collection associations) {
		m_associations.removeAll(associations);
	}

	public void setAssociations(Collection associations) throws JAXRException {
		m_associations.clear();
		addAssociations(associations);
	}

	/** A copy: the caller may change the object while it goes through them. */
	public Collection getAssociations() {
		return new ArrayList<Association>(m_associations);
	}

	public Collection getAssociatedObjects() throws JAXRException {
		Collection<RegistryObject> targets = new ArrayList<RegistryObject>();
		for (Association association : m_associations) {
			targets.add(association.getTargetObject());
		}
		return targets;
	}

	public void addSlot(Slot slot) throws JAXRException {
		m_slots.put(slot.getName(), slot);
	}

	public void addSlots(Collection slots) throws JAXRException {
		for (Object slot : slots) {
			addSlot((Slot) slot);
		}
	}

	public void removeSlot(String name) {
		m_slots.remove(name);
	}

	public void removeSlots(Collection names) {
		m_slots.keySet().removeAll(names);
	}

	public Slot getSlot(String name) {
		return m_slots.get(name);
	}

	public Collection getSlots() {
		return m_slots.values();
	}

	public User getOwner() {
		return m_owner;
	}

	public Organization getSubmittingOrganization() {
		return m_submittingOrganization;
	}

	/** Called by the registry on the first save of this object. */
	public void setSubmitter(User owner, Organization organization) {
		m_owner = owner;
		m_submittingOrganization = organization;
	}

	public void setInternal(boolean internal) {
		m_internal = internal;
	}

	/** This registry does not move objects between organizations. */
	public boolean isMoveOrganization() {
		return false;
	}

	/** Writes a lifecycle state change of this object to the registry's audit log. */
	public void logLCStateChange(Concept oldState, Concept newState) throws JAXRException {
		m_registry.audit(this, oldState, newState);
	}

	/** The entries of the registry's audit log about this object. */
	public Collection getAuditTrail() throws JAXRException {
		return m_registry.getAuditTrail(this);
	}

	public void addPreListener(String name, SyneNiaRegistryObjectListener listener) {
		m_preListeners.put(name, listener);
	}

	public void addPostListener(String name, SyneNiaRegistryObjectListener listener) {
		m_postListeners.put(name, listener);
	}

	/** Runs and drops the pre-save (before) or post-save (after) listeners. */
	public void runListeners(boolean before) throws JAXRException {
		Map<String, SyneNiaRegistryObjectListener> listeners = before ? m_preListeners : m_postListeners;
		Collection<SyneNiaRegistryObjectListener> toRun = new ArrayList<SyneNiaRegistryObjectListener>(listeners.values());
		listeners.clear();
		for (SyneNiaRegistryObjectListener listener : toRun) {
			if (s_logger.isDebugEnabled())
				s_logger.debug("SyneNiaRegistryObject.runListeners() " + listener);
			listener.execute(this);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RegistryObject && m_key.equals(keyOf((RegistryObject) other));
	}

	private static Key keyOf(RegistryObject other) {
		try {
			return other.getKey();
		} catch (JAXRException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		return m_key.hashCode();
	}

	@Override
	public String toString() {
		return getKind() + "[" + ((SyneNiaInternationalString) m_name).getLocalStringValue(null) + ", " + m_key + "]";
	}

	protected static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public String toXML() {
		throw unsupported();
	}

	public void addExternalIdentifier(ExternalIdentifier externalIdentifier) {
		throw unsupported();
	}

	public void addExternalIdentifiers(Collection externalIdentifiers) {
		throw unsupported();
	}

	public void removeExternalIdentifier(ExternalIdentifier externalIdentifier) {
		throw unsupported();
	}

	public void removeExternalIdentifiers(Collection externalIdentifiers) {
		throw unsupported();
	}

	public void setExternalIdentifiers(Collection externalIdentifiers) {
		throw unsupported();
	}

	public Collection getExternalIdentifiers() {
		throw unsupported();
	}

	public void addExternalLink(ExternalLink externalLink) {
		throw unsupported();
	}

	public void addExternalLinks(Collection externalLinks) {
		throw unsupported();
	}

	public void removeExternalLink(ExternalLink externalLink) {
		throw unsupported();
	}

	public void removeExternalLinks(Collection externalLinks) {
		throw unsupported();
	}

	public void setExternalLinks(Collection externalLinks) {
		throw unsupported();
	}

	public Collection getExternalLinks() {
		throw unsupported();
	}

	public Collection getRegistryPackages() {
		throw unsupported();
	}

	public LifeCycleManager getLifeCycleManager() {
		throw unsupported();
	}
}
