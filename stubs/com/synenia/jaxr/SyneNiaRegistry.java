/*
 * Stand-in for the SyneNia registry server (host, not part of this bundle): one in-memory registry per
 * query-manager URL, holding the host's predefined content from its start.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * Stands in for the server with plain maps. forUrl keeps one registry per URL in a static map for
 * the life of the JVM, and PredefinedContent.load fills each registry once. Objects are held by
 * key id in insertion order, and storing a second object with the same key replaces the first.
 * delete also looks inside stored objects for a classification or association with the key. audit
 * records only key ids, which getAuditTrail later formats.
 */
public class SyneNiaRegistry {
	public static final String OBJECT_TYPE_TAXONOMY = "uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350";
	public static final String VIRTUAL_TYPE_TAXONOMY = "uddi:9de0173b-5117-11de-8cf9-da0192ff3739";
	public static final String SCHEMA = "{http://namespaces.SyneNia.com/Schema}";
	public static final String BASE_TYPE_SLOT = SCHEMA + "baseType";
	public static final String INHERITS_LCMS_SLOT = SCHEMA + "inheritsLCMs";

	private static final Map<String, SyneNiaRegistry> s_registries = new HashMap<String, SyneNiaRegistry>();

	private final Map<String, SyneNiaRegistryObject> m_objects = new LinkedHashMap<String, SyneNiaRegistryObject>();
	private final Collection<String[]> m_auditLog = new ArrayList<String[]>();

	/** The registry behind the query-manager URL, created with its predefined content on first use. */
	public static synchronized SyneNiaRegistry forUrl(String queryManagerURL) {
		SyneNiaRegistry registry = s_registries.get(queryManagerURL);
		if (registry == null) {
			registry = new SyneNiaRegistry();
			s_registries.put(queryManagerURL, registry);
		}
		return registry;
	}

	private SyneNiaRegistry() {
		try {
			new PredefinedContent(this).load();
		} catch (JAXRException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized SyneNiaRegistryObject get(String key) {
		return m_objects.get(key);
	}

	public synchronized void store(SyneNiaRegistryObject object) throws JAXRException {
		m_objects.put(object.getKey().getId(), object);
	}

	public synchronized Collection<SyneNiaRegistryObject> getStoredObjects() {
		return new ArrayList<SyneNiaRegistryObject>(m_objects.values());
	}

	/** Removes a stored object, or the classification or association of that key from the object that holds it. */
	public synchronized boolean delete(String key) throws JAXRException {
		if (m_objects.remove(key) != null) {
			return true;
		}
		for (SyneNiaRegistryObject object : m_objects.values()) {
			RegistryObject classification = findByKey(object.getClassifications(), key);
			RegistryObject association = findByKey(object.getAssociations(), key);
			if (classification != null) {
				object.removeClassification((Classification) classification);
				return true;
			} else if (association != null) {
				object.removeAssociation((Association) association);
				return true;
			}
		}
		return false;
	}

	private static RegistryObject findByKey(Collection parts, String key) throws JAXRException {
		for (Object part : parts) {
			if (((RegistryObject) part).getKey().getId().equals(key)) {
				return (RegistryObject) part;
			}
		}
		return null;
	}

	/** The concept of the ObjectType taxonomy with the given value. */
	public Concept getTypeConcept(String value) throws JAXRException {
		return findChild(OBJECT_TYPE_TAXONOMY, value);
	}

	public synchronized Concept findChild(String schemeKey, String value) throws JAXRException {
		SyneNiaClassificationScheme scheme = (SyneNiaClassificationScheme) m_objects.get(schemeKey);
		if (scheme != null) {
			for (Object child : scheme.getChildrenConcepts()) {
				if (value.equals(((Concept) child).getValue())) {
					return (Concept) child;
				}
			}
		}
		return null;
	}

	/** The stored user whose name is the given user name. */
	public synchronized SyneNiaUser findUser(String userName) {
		for (SyneNiaRegistryObject object : m_objects.values()) {
			if (object instanceof SyneNiaUser && userName.equals(((SyneNiaInternationalString) object.getName()).getLocalStringValue(null))) {
				return (SyneNiaUser) object;
			}
		}
		return null;
	}

	public synchronized void audit(RegistryObject object, Concept oldState, Concept newState) throws JAXRException {
		m_auditLog.add(new String[] { object.getKey().getId(), oldState == null ? null : oldState.getKey().getId(),
				newState == null ? null : newState.getKey().getId() });
	}

	/** The state changes logged for the object, each as "old state key -> new state key". */
	public synchronized Collection<String> getAuditTrail(RegistryObject object) throws JAXRException {
		Collection<String> trail = new ArrayList<String>();
		for (String[] entry : m_auditLog) {
			if (entry[0].equals(object.getKey().getId())) {
				trail.add(entry[1] + " -> " + entry[2]);
			}
		}
		return trail;
	}

	/** Builds the registry's objects as the host installs them. */
	static class PredefinedContent {
		private final SyneNiaRegistry m_registry;

		PredefinedContent(SyneNiaRegistry registry) {
			m_registry = registry;
		}

		SyneNiaClassificationScheme scheme(String key, String name) throws JAXRException {
			SyneNiaClassificationScheme scheme = new SyneNiaClassificationScheme(m_registry);
			return named(scheme, key, name);
		}

		SyneNiaConcept concept(RegistryObject parent, String key, String value) throws JAXRException {
			SyneNiaConcept concept = named(new SyneNiaConcept(m_registry, value), key, value.replace(SCHEMA, ""));
			if (parent instanceof SyneNiaClassificationScheme) {
				((SyneNiaClassificationScheme) parent).addChildConcept(concept);
			} else {
				((SyneNiaConcept) parent).addChildConcept(concept);
			}
			return concept;
		}

		SyneNiaRegistryEntry entry(String key, String name, Concept type) throws JAXRException {
			SyneNiaRegistryEntry entry = named(new SyneNiaRegistryEntry(m_registry), key, name);
			classify(entry, type);
			return entry;
		}

		<T extends SyneNiaRegistryObject> T named(T object, String key, String name) throws JAXRException {
			if (key != null) {
				object.setKey(new SyneNiaKey(key));
			}
			object.setName(new SyneNiaInternationalString(name));
			m_registry.store(object);
			return object;
		}

		static void classify(RegistryObject object, Concept concept) throws JAXRException {
			object.addClassification(new SyneNiaClassification(((SyneNiaRegistryObject) object).getRegistry(), concept));
		}

		static void associate(RegistryObject source, RegistryObject target, Concept type) throws JAXRException {
			source.addAssociation(new SyneNiaAssociation(((SyneNiaRegistryObject) source).getRegistry(), target, type));
		}

		void load() throws JAXRException {
			SyneNiaClassificationScheme objectTypes = scheme(OBJECT_TYPE_TAXONOMY, "ObjectType");
			for (String kind : Arrays.asList("ClassificationScheme", "Classification", "Association", "Organization", "User", "RegistryEntry")) {
				concept(objectTypes, null, kind);
			}
			concept(objectTypes, "uddi:6a7adb08-8e3f-94f3-5053-3fc4ace48823", "Concept");
			concept(objectTypes, "uddi:cb26528c-effe-11dc-838d-e58fba370ff7", SCHEMA + "SyneNiaRegistry");
			Concept policyType = concept(objectTypes, "uddi:50573c17-6f6f-11dd-9440-82f677867411", SCHEMA + "Policy");
			concept(objectTypes, null, SCHEMA + "PolicyParameter");
			Concept registryType = concept(objectTypes, "uddi:62435794-ef68-11dc-a886-d2a558d0e88e", SCHEMA + "RegistryType");
			Concept groupType = concept(objectTypes, "uddi:dc3b2fbd-d9fa-11dc-a5ed-b83c2c94f25d", SCHEMA + "Group");
			Concept roleType = concept(objectTypes, "uddi:c9a67cbf-dac7-11dc-b730-f5e1ee12bb38", SCHEMA + "Role");
			Concept service = concept(objectTypes, null, SCHEMA + "Service");

			SyneNiaClassificationScheme typeCategories = scheme(null, "Type Categories");
			classify(service, concept(typeCategories, "uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb", "Asset Type"));

			SyneNiaConcept restService = concept(scheme(VIRTUAL_TYPE_TAXONOMY, "Virtual Types"), null, SCHEMA + "RESTService");
			restService.addSlot(new SyneNiaSlot(BASE_TYPE_SLOT, Arrays.asList(service.getValue()), null));
			restService.addSlot(new SyneNiaSlot(INHERITS_LCMS_SLOT, Arrays.asList("true"), "boolean"));

			SyneNiaClassificationScheme lcm = scheme("uddi:623c2ba4-ef68-11dc-a886-80444a5bb4df", "Lifecycle Management");
			Concept lcModel = concept(lcm, "uddi:62410da4-ef68-11dc-a886-d365d156c97a", "Lifecycle Model");
			concept(lcm, "uddi:62410da4-ef68-11dc-a886-c01831c25592", "Preferred Next State Change");
			concept(lcm, "uddi:054b1e91-0160-11dd-a6f1-98ffe58bead2", "Lifecycle State");
			SyneNiaConcept predefinedStates = concept(lcm, null, "Predefined States");
			Concept active = concept(predefinedStates, "uddi:62410da4-ef68-11dc-a886-8d8e456028eb", "Active");
			concept(predefinedStates, "uddi:62410da4-ef68-11dc-a886-d8ef7ad7bbe0", "Inactive");
			concept(predefinedStates, "uddi:62410da4-ef68-11dc-a886-d41fc1b5f732", "Superseded");
			concept(predefinedStates, "uddi:62410da4-ef68-11dc-a886-f5386022f3ac", "Retired");

			SyneNiaClassificationScheme associationTypes = scheme(null, "AssociationType");
			Concept lcmEnabled = concept(associationTypes, "uddi:627a4614-ef68-11dc-a886-ee1c7497d91d", "LCMEnabled");
			Concept nextState = concept(associationTypes, "uddi:627a4614-ef68-11dc-a886-a4dc04799e3e", "NextState");
			Concept initialState = concept(associationTypes, "uddi:627a4614-ef68-11dc-a886-8460be8bf745", "InitialState");
			Concept relatedTo = concept(associationTypes, "uddi:c3558cb9-574b-352b-77ca-de4390edd2e8", "RelatedTo");
			concept(associationTypes, "uddi:c8434162-34db-b010-0e54-49c24f28f862", "Supersedes");
			concept(associationTypes, "uddi:7ee3c03f-fa8d-11dc-bd54-e76e27e1e0a8", "Promotion");
			concept(associationTypes, "uddi:627a4614-ef68-11dc-a886-9d444d08155c", "ByWorkFlow");
			concept(associationTypes, "uddi:750a686a-015f-11dd-9919-bdfe2f7c72a1", "RestrictedTo");
			concept(associationTypes, "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9", "PreStateChange");
			concept(associationTypes, "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24", "PostStateChange");
			concept(associationTypes, "uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87", "Uses");

			classify(concept(scheme(null, "Registry Types"), "uddi:62435794-ef68-11dc-a886-f9288d6cbb71", "LCM"), registryType);

			SyneNiaOrganization defaultOrganization = named(new SyneNiaOrganization(m_registry), null, "Default Organization");
			SyneNiaUser admin = named(new SyneNiaUser(m_registry), null, "admin");
			defaultOrganization.addUser(admin);
			SyneNiaRegistryEntry administrator = entry(null, "Administrator", roleType);
			administrator.addSlot(new SyneNiaSlot(SCHEMA + "permissions",
					Arrays.asList("uddi:3e0fd9a0-83f3-11dd-8bae-ef6bc06e5137", "uddi:3ea38e20-83f3-11dd-8bae-9e63ff98955b"), null));
			associate(administrator, admin, relatedTo);
			entry("uddi:5d08d00a-84d2-11dd-83b4-a493553d01e6", "Everyone", groupType);

			SyneNiaClassificationScheme policyLifecycle = scheme(null, "Policy Lifecycle");
			classify(policyLifecycle, lcModel);
			classify(policyLifecycle, active);
			policyLifecycle.addSlot(new SyneNiaSlot(SCHEMA + "global", Arrays.asList("true"), "boolean"));
			associate(policyLifecycle, defaultOrganization, relatedTo);
			associate(policyLifecycle, policyType, lcmEnabled);
			Concept newState = concept(policyLifecycle, null, "New");
			Concept productive = concept(policyLifecycle, null, "Productive");
			Concept suspended = concept(policyLifecycle, "uddi:d15e6b29-14f2-11dd-860f-a0f3f1ffa371", "Suspended");
			associate(policyLifecycle, newState, initialState);
			associate(newState, productive, nextState);
			associate(newState, suspended, nextState);
			associate(productive, suspended, nextState);
			associate(suspended, productive, nextState);

			// Only objects stored by this point get admin as submitter; anything passed to store
			// later is left as it is.
			for (SyneNiaRegistryObject object : m_registry.getStoredObjects()) {
				object.setSubmitter(admin, defaultOrganization);
			}
		}
	}
}
