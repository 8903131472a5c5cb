/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): queries over the
 * objects stored in the in-memory registry.
 */
package com.synenia.jaxr;

import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.type.SyneNiaBaseTypeDescription;
import com.synenia.jaxr.type.SyneNiaTypeDescription;
import com.synenia.jaxr.type.SyneNiaVirtualTypeDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

public class SyneNiaQueryManager implements BusinessQueryManager {
	public static final Collection<String> NO_SORT_QUALIFIER = Collections.unmodifiableList(Arrays.asList("noImplicitSortByDate",
			"noImplicitSortByName"));

	private final SyneNiaRegistryService m_registryService;
	private final SyneNiaRegistry m_registry;

	SyneNiaQueryManager(SyneNiaRegistryService registryService, SyneNiaRegistry registry) {
		m_registryService = registryService;
		m_registry = registry;
	}

	public RegistryService getRegistryService() {
		return m_registryService;
	}

	public RegistryObject getRegistryObject(String id) {
		return m_registry.get(id);
	}

	public RegistryObject getRegistryObject(String id, String objectType) {
		// The objectType argument is ignored here, so any stored object with that id is returned;
		// JAXR's getRegistryObject(id, objectType) looks the id up among objects of the given type
		// only.
		return m_registry.get(id);
	}

	public BulkResponse findClassificationSchemes(Collection findQualifiers, Collection namePatterns, Collection classifications,
			Collection externalLinks) throws JAXRException {
		// The name patterns and external links are passed on, but findObjects ignores them, so
		// every stored scheme that matches the classifications comes back, whereas JAXR filters
		// the schemes by the name patterns too.
		return findObjects(findQualifiers, "ClassificationScheme", namePatterns, null, classifications, externalLinks, null);
	}

	/** Finds the concept of the path "/schemeKey/value": the child of the taxonomy with that value (which may hold slashes). */
	public Concept findConceptByPath(String path) throws JAXRException {
		// JAXR reads each segment after the scheme id as the value of one level of the concept
		// tree; here everything after the first segment is looked up as a single value among the
		// scheme's children.
		String[] parts = path.substring(1).split("/", 2);
		return m_registry.findChild(parts[0], parts[1]);
	}

	public BulkResponse findObjects(Collection findQualifiers, String objectType, Collection namePatterns, Collection externalIdentifiers,
			Collection classifications, Collection externalLinks, Collection specifications) throws JAXRException {
		return findObjects(findQualifiers, objectType == null ? null : Collections.singletonList(objectType), namePatterns, externalIdentifiers, classifications,
				externalLinks, specifications);
	}

	/**
	 * Finds the stored objects of the types (type concept values; none means any type) that hold the classifications:
	 * all of them, or any one with the qualifier "orAllKeys".
	 */
	public BulkResponse findObjects(Collection findQualifiers, Collection<String> objectTypes, Collection namePatterns,
			Collection externalIdentifiers, Collection classifications, Collection externalLinks, Collection specifications)
			throws JAXRException {
		boolean orAllKeys = findQualifiers != null && findQualifiers.contains("orAllKeys");
		List<SyneNiaRegistryObject> found = new ArrayList<SyneNiaRegistryObject>();
		for (SyneNiaRegistryObject object : m_registry.getStoredObjects()) {
			if (isOfType(object, objectTypes) && matches(object, classifications, orAllKeys)) {
				found.add(object);
			}
		}
		sort(found, findQualifiers, null);
		return new SyneNiaBulkResponse(found);
	}

	private static boolean isOfType(RegistryObject object, Collection<String> objectTypes) throws JAXRException {
		return objectTypes == null || objectTypes.isEmpty() || objectTypes.contains(object.getObjectType().getValue());
	}

	private static boolean matches(SyneNiaRegistryObject object, Collection classifications, boolean orAllKeys) throws JAXRException {
		if (classifications == null || classifications.isEmpty()) {
			return true;
		}
		for (Object classification : classifications) {
			boolean classified = object.isClassifiedWith(((Classification) classification).getConcept().getKey().getId());
			if (classified == orAllKeys) {
				return orAllKeys;
			}
		}
		return !orAllKeys;
	}

	/** Sorts by name where the qualifier "sortByNameAsc" says so, then by major version where an order says so. */
	static void sort(List<SyneNiaRegistryObject> objects, Collection findQualifiers, final Boolean majorVersionAscending) {
		Comparator<SyneNiaRegistryObject> order = (a, b) -> 0;
		// Only the JAXR qualifier sortByNameAsc is read. The qualifiers sortByNameDesc and the
		// date orders leave the stored order as it is, because the base comparator returns 0 and
		// the sort is stable.
		if (findQualifiers != null && findQualifiers.contains("sortByNameAsc")) {
			order = Comparator.comparing(object -> ((SyneNiaInternationalString) object.getName()).getLocalStringValue(null));
		}
		if (majorVersionAscending != null) {
			Comparator<SyneNiaRegistryObject> byVersion = Comparator.comparingInt(SyneNiaQueryManager::getMajorVersion);
			order = order.thenComparing(majorVersionAscending ? byVersion : byVersion.reversed());
		}
		objects.sort(order);
	}

	private static int getMajorVersion(SyneNiaRegistryObject object) {
		try {
			return object instanceof RegistryEntry ? ((RegistryEntry) object).getMajorVersion() : 0;
		} catch (JAXRException e) {
			throw new IllegalStateException(e);
		}
	}

	public BulkResponse findObjectsByAssociation(Collection findQualifiers, String objectType, String targetObjectKey,
			Collection associationTypes) throws JAXRException {
		return findObjectsByAssociation(findQualifiers, objectType, Collections.singletonList(targetObjectKey), associationTypes);
	}

	/** Finds the stored objects of the type that hold an association of one of the types to one of the target keys. */
	public BulkResponse findObjectsByAssociation(Collection findQualifiers, String objectType, Collection<String> targetObjectKeys,
			Collection associationTypes) throws JAXRException {
		List<SyneNiaRegistryObject> found = new ArrayList<SyneNiaRegistryObject>();
		for (SyneNiaRegistryObject object : m_registry.getStoredObjects()) {
			if (isOfType(object, objectType == null ? null : Collections.singletonList(objectType)) && isAssociated(object, targetObjectKeys, associationTypes)) {
				found.add(object);
			}
		}
		sort(found, findQualifiers, null);
		return new SyneNiaBulkResponse(found);
	}

	private static boolean isAssociated(RegistryObject object, Collection<String> targetObjectKeys, Collection associationTypes)
			throws JAXRException {
		for (Object item : object.getAssociations()) {
			Association association = (Association) item;
			RegistryObject target = association.getTargetObject();
			if (associationTypes.contains(association.getAssociationType()) && target != null
					&& targetObjectKeys.contains(target.getKey().getId())) {
				return true;
			}
		}
		return false;
	}

	/** The description of the type concept of that value: a base type, a virtual type, or null for no type. */
	public SyneNiaTypeDescription getTypeDescription(String typeValue) throws JAXRException {
		Concept baseType = m_registry.getTypeConcept(typeValue);
		if (baseType != null) {
			return new SyneNiaBaseTypeDescription(baseType);
		}
		Concept virtualType = m_registry.findChild(SyneNiaRegistry.VIRTUAL_TYPE_TAXONOMY, typeValue);
		if (virtualType == null) {
			return null;
		}
		String baseTypeValue = (String) virtualType.getSlot(SyneNiaRegistry.BASE_TYPE_SLOT).getValues().iterator().next();
		String inheritsLCMs = (String) virtualType.getSlot(SyneNiaRegistry.INHERITS_LCMS_SLOT).getValues().iterator().next();
		return new SyneNiaVirtualTypeDescription(virtualType, new SyneNiaBaseTypeDescription(m_registry.getTypeConcept(baseTypeValue)),
				Boolean.parseBoolean(inheritsLCMs));
	}

	public SyneNiaBusinessQuery createSyneNiaBusinessQuery(String objectType, Collection findQualifiers) {
		return new SyneNiaBusinessQuery(this, objectType, findQualifiers);
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not offered by the registry stand-in");
	}

	public BulkResponse getRegistryObjects(Collection objectKeys) {
		throw unsupported();
	}

	public BulkResponse getRegistryObjects(Collection objectKeys, String objectType) {
		throw unsupported();
	}

	public BulkResponse getRegistryObjects() {
		throw unsupported();
	}

	public BulkResponse getRegistryObjects(String objectType) {
		throw unsupported();
	}

	public BulkResponse findAssociations(Collection findQualifiers, String sourceObjectId, String targetObjectId, Collection associationTypes) {
		throw unsupported();
	}

	public BulkResponse findCallerAssociations(Collection findQualifiers, Boolean confirmedByCaller, Boolean confirmedByOtherParty,
			Collection associationTypes) {
		throw unsupported();
	}

	public BulkResponse findOrganizations(Collection findQualifiers, Collection namePatterns, Collection classifications,
			Collection specifications, Collection externalIdentifiers, Collection externalLinks) {
		throw unsupported();
	}

	public BulkResponse findServices(Key orgKey, Collection findQualifiers, Collection namePatterns, Collection classifications,
			Collection specifications) {
		throw unsupported();
	}

	public BulkResponse findServiceBindings(Key serviceKey, Collection findQualifiers, Collection classifications, Collection specifications) {
		throw unsupported();
	}

	public ClassificationScheme findClassificationSchemeByName(Collection findQualifiers, String namePattern) {
		throw unsupported();
	}

	public BulkResponse findConcepts(Collection findQualifiers, Collection namePatterns, Collection classifications,
			Collection externalIdentifiers, Collection externalLinks) {
		throw unsupported();
	}

	public BulkResponse findRegistryPackages(Collection findQualifiers, Collection namePatterns, Collection classifications,
			Collection externalLinks) {
		throw unsupported();
	}
}
