/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): creates registry objects
 * and saves them to, or deletes them from, the in-memory registry.
 */
package com.synenia.jaxr;

import com.synenia.jaxr.infomodel.SyneNiaAssociation;
import com.synenia.jaxr.infomodel.SyneNiaClassification;
import com.synenia.jaxr.infomodel.SyneNiaClassificationScheme;
import com.synenia.jaxr.infomodel.SyneNiaConcept;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaKey;
import com.synenia.jaxr.infomodel.SyneNiaOrganization;
import com.synenia.jaxr.infomodel.SyneNiaRegistryEntry;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.infomodel.SyneNiaSlot;
import com.synenia.jaxr.infomodel.SyneNiaUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.InvalidRequestException;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.EmailAddress;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.LocalizedString;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PersonName;
import javax.xml.registry.infomodel.PostalAddress;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.RegistryPackage;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.Slot;
import javax.xml.registry.infomodel.SpecificationLink;
import javax.xml.registry.infomodel.TelephoneNumber;
import javax.xml.registry.infomodel.User;

import org.apache.log4j.Logger;

public class SyneNiaLifeCycleManager implements BusinessLifeCycleManager {
	private static Logger s_logger = Logger.getLogger(SyneNiaLifeCycleManager.class);

	private final SyneNiaRegistryService m_registryService;
	private final SyneNiaRegistry m_registry;
	private final Map<String, Object> m_policyParameters = new HashMap<String, Object>();

	SyneNiaLifeCycleManager(SyneNiaRegistryService registryService, SyneNiaRegistry registry) {
		m_registryService = registryService;
		m_registry = registry;
	}

	public RegistryService getRegistryService() {
		return m_registryService;
	}

	public Object createObject(String interfaceName) throws JAXRException {
		if ("ExtensionPoint".equals(interfaceName)) {
			return new LifecycleExtensionPoint();
		} else if (REGISTRY_ENTRY.equals(interfaceName)) {
			return new SyneNiaRegistryEntry(m_registry);
		} else if (USER.equals(interfaceName)) {
			return new SyneNiaUser(m_registry);
		}
		// Only these three names are accepted. Every other name is refused with
		// InvalidRequestException, including JAXR infomodel names such as ORGANIZATION or CONCEPT,
		// which a JAXR provider can create.
		throw new InvalidRequestException("cannot create a " + interfaceName);
	}

	public Association createAssociation(RegistryObject targetObject, Concept associationType) {
		return new SyneNiaAssociation(m_registry, targetObject, associationType);
	}

	public Classification createClassification(Concept concept) {
		return new SyneNiaClassification(m_registry, concept);
	}

	public ClassificationScheme createClassificationScheme(String name, String description) throws JAXRException {
		ClassificationScheme scheme = new SyneNiaClassificationScheme(m_registry);
		scheme.setName(createInternationalString(name));
		scheme.setDescription(createInternationalString(description));
		return scheme;
	}

	public Concept createConcept(RegistryObject parent, String name, String value) throws JAXRException {
		SyneNiaConcept concept = new SyneNiaConcept(m_registry, value);
		concept.setName(createInternationalString(name));
		if (parent instanceof ClassificationScheme) {
			((ClassificationScheme) parent).addChildConcept(concept);
		} else if (parent != null) {
			((Concept) parent).addChildConcept(concept);
		}
		return concept;
	}

	public Organization createOrganization(String name) throws JAXRException {
		Organization organization = new SyneNiaOrganization(m_registry);
		organization.setName(createInternationalString(name));
		return organization;
	}

	public Slot createSlot(String name, String value, String slotType) {
		return new SyneNiaSlot(name, Collections.singletonList(value), slotType);
	}

	public Slot createSlot(String name, Collection values, String slotType) {
		return new SyneNiaSlot(name, values, slotType);
	}

	public InternationalString createInternationalString(String value) {
		return new SyneNiaInternationalString(value);
	}

	public Key createKey(String id) {
		return new SyneNiaKey(id);
	}

	/**
	 * Stores the objects themselves: runs each object's pre-listeners before and its post-listeners after storing it,
	 * and on its first save records the caller as its owner and the caller's organization as its submitting organization.
	 */
	public BulkResponse saveObjects(Collection objects) throws JAXRException {
		Collection<Key> keys = new ArrayList<Key>();
		User caller = m_registryService.getCaller();
		for (Object item : new ArrayList(objects)) {
			SyneNiaRegistryObject object = (SyneNiaRegistryObject) item;
			// Any JAXRException thrown by a listener or by storing leaves saveObjects at once,
			// with the earlier objects of the collection already stored. JAXR describes such a
			// partial commit as a SaveException reported inside the returned BulkResponse instead.
			object.runListeners(true);
			m_registry.store(object);
			if (object.getOwner() == null && caller != null) {
				object.setSubmitter(caller, caller.getOrganization());
			}
			object.runListeners(false);
			keys.add(object.getKey());
		}
		if (s_logger.isDebugEnabled())
			s_logger.debug("SyneNiaLifeCycleManager.saveObjects() saved " + keys);
		return new SyneNiaBulkResponse(keys);
	}

	public BulkResponse saveClassificationSchemes(Collection schemes) throws JAXRException {
		return saveObjects(schemes);
	}

	/** Deletes stored objects, and classifications or associations of those keys from the objects that hold them. */
	public BulkResponse deleteObjects(Collection keys) throws JAXRException {
		Collection<Key> deleted = new ArrayList<Key>();
		for (Object key : keys) {
			if (m_registry.delete(((Key) key).getId())) {
				deleted.add((Key) key);
			}
		}
		return new SyneNiaBulkResponse(deleted);
	}

	/** Hands a parameter to the policies that the next requests run. */
	public void addPolicyParameter(String name, Object value) {
		m_policyParameters.put(name, value);
	}


	public void saveLCStateChangeAuditLog(RegistryObject registryObject, Concept oldState, Concept newState) throws JAXRException {
		m_registry.audit(registryObject, oldState, newState);
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public Classification createClassification(ClassificationScheme scheme, String name, String value) {
		throw unsupported();
	}

	public Classification createClassification(ClassificationScheme scheme, InternationalString name, String value) {
		throw unsupported();
	}

	public ClassificationScheme createClassificationScheme(InternationalString name, InternationalString description) {
		throw unsupported();
	}

	public ClassificationScheme createClassificationScheme(Concept concept) {
		throw unsupported();
	}

	public Concept createConcept(RegistryObject parent, InternationalString name, String value) {
		throw unsupported();
	}

	public EmailAddress createEmailAddress(String address) {
		throw unsupported();
	}

	public EmailAddress createEmailAddress(String address, String type) {
		throw unsupported();
	}

	public ExternalIdentifier createExternalIdentifier(ClassificationScheme scheme, String name, String value) {
		throw unsupported();
	}

	public ExternalIdentifier createExternalIdentifier(ClassificationScheme scheme, InternationalString name, String value) {
		throw unsupported();
	}

	public ExternalLink createExternalLink(String uri, String description) {
		throw unsupported();
	}

	public ExternalLink createExternalLink(String uri, InternationalString description) {
		throw unsupported();
	}

	public ExtrinsicObject createExtrinsicObject(DataHandler repositoryItem) {
		throw unsupported();
	}

	public InternationalString createInternationalString() {
		throw unsupported();
	}

	public InternationalString createInternationalString(Locale locale, String value) {
		throw unsupported();
	}

	public LocalizedString createLocalizedString(Locale locale, String value) {
		throw unsupported();
	}

	public LocalizedString createLocalizedString(Locale locale, String value, String charsetName) {
		throw unsupported();
	}

	public Organization createOrganization(InternationalString name) {
		throw unsupported();
	}

	public PersonName createPersonName(String firstName, String middleName, String lastName) {
		throw unsupported();
	}

	public PersonName createPersonName(String fullName) {
		throw unsupported();
	}

	public PostalAddress createPostalAddress(String streetNumber, String street, String city, String stateOrProvince, String country,
			String postalCode, String type) {
		throw unsupported();
	}

	public RegistryPackage createRegistryPackage(String name) {
		throw unsupported();
	}

	public RegistryPackage createRegistryPackage(InternationalString name) {
		throw unsupported();
	}

	public Service createService(String name) {
		throw unsupported();
	}

	public Service createService(InternationalString name) {
		throw unsupported();
	}

	public ServiceBinding createServiceBinding() {
		throw unsupported();
	}

	public SpecificationLink createSpecificationLink() {
		throw unsupported();
	}

	public TelephoneNumber createTelephoneNumber() {
		throw unsupported();
	}

	public User createUser() {
		throw unsupported();
	}

	public BulkResponse deprecateObjects(Collection keys) {
		throw unsupported();
	}

	public BulkResponse unDeprecateObjects(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteObjects(Collection keys, String objectType) {
		throw unsupported();
	}

	public BulkResponse saveOrganizations(Collection organizations) {
		throw unsupported();
	}

	public BulkResponse saveServices(Collection services) {
		throw unsupported();
	}

	public BulkResponse saveServiceBindings(Collection bindings) {
		throw unsupported();
	}

	public BulkResponse saveConcepts(Collection concepts) {
		throw unsupported();
	}

	public BulkResponse saveAssociations(Collection associations, boolean replace) {
		throw unsupported();
	}

	public BulkResponse deleteOrganizations(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteServices(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteServiceBindings(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteConcepts(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteClassificationSchemes(Collection keys) {
		throw unsupported();
	}

	public BulkResponse deleteAssociations(Collection keys) {
		throw unsupported();
	}

	public void confirmAssociation(Association association) {
		throw unsupported();
	}

	public void unConfirmAssociation(Association association) {
		throw unsupported();
	}
}
