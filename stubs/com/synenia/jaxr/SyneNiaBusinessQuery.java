/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a query built step by step.
 * Its predicates take the one form the LCM builds:
 * $ro/cs:associations/cs:association[cs:associationType='K' and (cs:targetObject = ('k1' , ...) | cs:associations/cs:association[...])]
 * where the nested part is read on the association's own associations.
 */
package com.synenia.jaxr;

import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.RegistryObject;

public class SyneNiaBusinessQuery {
	private static final String MAJOR_VERSION_PATH = "$ro/cs:majorVersion";
	private static final Pattern ASSOCIATION = Pattern.compile("cs:associations/cs:association\\[cs:associationType='([^']*)' and (.*)\\]");
	private static final Pattern TARGETS = Pattern.compile("cs:targetObject = \\((.*)\\)");

	private final SyneNiaQueryManager m_queryManager;
	private final String m_objectType;
	private final Collection m_findQualifiers;
	private final Collection m_classifications = new ArrayList();
	private final Collection<String> m_predicates = new ArrayList<String>();
	private Boolean m_majorVersionAscending = null;

	SyneNiaBusinessQuery(SyneNiaQueryManager queryManager, String objectType, Collection findQualifiers) {
		m_queryManager = queryManager;
		m_objectType = objectType;
		m_findQualifiers = findQualifiers;
	}

	public void addClassifications(Collection classifications) {
		m_classifications.addAll(classifications);
	}

	/** Orders the result; the registry orders by the path of the major version only. */
	public void addOrderBy(String path, boolean ascending) {
		if (!MAJOR_VERSION_PATH.equals(path)) {
			throw new IllegalArgumentException("cannot order by " + path);
		}
		m_majorVersionAscending = ascending;
	}

	public void addPredicate(String predicate) {
		if (!predicate.startsWith("$ro/") || !ASSOCIATION.matcher(predicate.substring(4)).matches()) {
			throw new IllegalArgumentException("cannot read the predicate " + predicate);
		}
		m_predicates.add(predicate.substring(4));
	}

	public BulkResponse execute() throws JAXRException {
		List<SyneNiaRegistryObject> found = new ArrayList<SyneNiaRegistryObject>();
		for (Object object : m_queryManager.findObjects(m_findQualifiers, m_objectType, null, null, m_classifications, null, null).getCollection()) {
			boolean matches = true;
			for (String predicate : m_predicates) {
				matches &= matches((RegistryObject) object, predicate);
			}
			if (matches) {
				found.add((SyneNiaRegistryObject) object);
			}
		}
		SyneNiaQueryManager.sort(found, m_findQualifiers, m_majorVersionAscending);
		return new SyneNiaBulkResponse(found);
	}

	private static boolean matches(RegistryObject object, String predicate) throws JAXRException {
		Matcher association = ASSOCIATION.matcher(predicate);
		association.matches();
		String condition = association.group(2);
		Matcher targets = TARGETS.matcher(condition);
		for (Object item : object.getAssociations()) {
			Association candidate = (Association) item;
			if (!candidate.getAssociationType().getKey().getId().equals(association.group(1))) {
				continue;
			}
			if (targets.matches() ? isTarget(candidate.getTargetObject(), targets.group(1)) : matches(candidate, condition)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTarget(RegistryObject target, String quotedKeys) throws JAXRException {
		for (String quotedKey : quotedKeys.split(",")) {
			if (target != null && quotedKey.trim().equals("'" + target.getKey().getId() + "'")) {
				return true;
			}
		}
		return false;
	}
}
