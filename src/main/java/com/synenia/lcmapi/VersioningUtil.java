/*
 * Walks the version chains of registry objects: to older versions by following each object's own
 * supersedes association, to newer ones through VersionAssociation, stopping at the first version
 * classified with the Active predefined state. States are matched across versions by concept
 * value, and whether an object is in a state is read from its classifications by concept key. Each
 * of the four public lookups turns a JAXRException into an LCMException.
 */
package com.synenia.lcmapi;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.registry.versionmanagementservices.VersionAssociation;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

/**
 * Reads the versions of lifecycle models over the registry's version links: a newer version of an object carries a
 * "supersedes" association to the version before it.
 */
public class VersioningUtil {
	private static Logger s_logger = Logger.getLogger(VersioningUtil.class);

	/**
	 * Association type that getOlderVersion follows from an object to the version it supersedes.
	 */
	private static final String SUPERSEDES_ASSOCIATION_TYPE = "uddi:c8434162-34db-b010-0e54-49c24f28f862";
	/**
	 * Association type that links a lifecycle state to its next states.
	 */
	private static final String NEXT_STATE_ASSOCIATION_TYPE = "uddi:627a4614-ef68-11dc-a886-a4dc04799e3e";
	/**
	 * A classification counts as a lifecycle-state classification when it is itself classified
	 * with this concept.
	 */
	private static final String LIFECYCLE_STATE_CONCEPT = "uddi:054b1e91-0160-11dd-a6f1-98ffe58bead2";
	private static final String ACTIVE_PREDEFINED_STATE = "uddi:62410da4-ef68-11dc-a886-8d8e456028eb";
	private static final String SUPERSEDED_PREDEFINED_STATE = "uddi:62410da4-ef68-11dc-a886-d41fc1b5f732";

	/**
	 * Used only by getNewerActiveVersion; its accessor is built once from the connection.
	 */
	private VersionAssociation m_versionAssociation = null;

	public VersioningUtil(SyneNiaConnection connection) {
		m_versionAssociation = new VersionAssociation(new JAXRAccessor(connection));
	}

	/**
	 * The nearest older version of the model that is Active, else null.
	 */
	public RegistryObject getOlderActiveVersion(RegistryObject model) throws LCMException {
		// The guard keeps the message string from being built when debug is off.
		if (s_logger.isDebugEnabled())
			s_logger.debug("VersioningUtil.getOlderActiveVersion(" + model + ")");
		try {
			RegistryObject older = getOlderVersion(model);
			// Skips versions that are not Active: with v3 superseding v2 superseding v1 and only
			// v1 Active, a call on v3 checks v2 and then returns v1; it returns null once the
			// chain ends.
			while (older != null && !isClassifiedWith(older, ACTIVE_PREDEFINED_STATE)) {
				older = getOlderVersion(older);
			}
			return older;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	/**
	 * The nearest newer version of the model that is Active, else null.
	 */
	public RegistryObject getNewerActiveVersion(RegistryObject model) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("VersioningUtil.getNewerActiveVersion(" + model + ")");
		try {
			// The same walk as getOlderActiveVersion in the newer direction, through
			// VersionAssociation rather than the object's own associations.
			RegistryObject newer = m_versionAssociation.getSourceVersionObject(model);
			while (newer != null && !isClassifiedWith(newer, ACTIVE_PREDEFINED_STATE)) {
				newer = m_versionAssociation.getSourceVersionObject(newer);
			}
			return newer;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	/**
	 * The state of the same value in the newer Active version of the state's model, else the state itself.
	 */
	public Concept getNewerActiveModelStateIfApplicable(Concept state) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("VersioningUtil.getNewerActiveModelStateIfApplicable(" + state + ")");
		try {
			ClassificationScheme model = state.getClassificationScheme();
			// A state without a scheme, or whose model has no newer Active version, is returned as
			// it is.
			RegistryObject newerModel = model == null ? null : getNewerActiveVersion(model);
			if (newerModel != null) {
				for (Object child : ((ClassificationScheme) newerModel).getChildrenConcepts()) {
					// Matches by value: the first child concept of the newer model whose value
					// equals the state's is returned; with no match the old state itself comes
					// back.
					if (((Concept) child).getValue().equals(state.getValue())) {
						return (Concept) child;
					}
				}
			}
			return state;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	/**
	 * Where the model itself is in a lifecycle state, the next state of that state which is classified Superseded,
	 * else null.
	 */
	public Concept getSupersededNextState(RegistryObject model) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("VersioningUtil.getSupersededNextState(" + model + ")");
		try {
			for (Object item : model.getClassifications()) {
				Classification classification = (Classification) item;
				// Checks the classification's own classifications, not those of its concept.
				if (!isClassifiedWith(classification, LIFECYCLE_STATE_CONCEPT)) {
					continue;
				}
				for (Object stateAssociation : classification.getConcept().getAssociations()) {
					Association association = (Association) stateAssociation;
					// The first next-state association whose target is classified Superseded wins;
					// associations of other types are skipped.
					if (NEXT_STATE_ASSOCIATION_TYPE.equals(association.getAssociationType().getKey().getId())
							&& isClassifiedWith(association.getTargetObject(), SUPERSEDED_PREDEFINED_STATE)) {
						return (Concept) association.getTargetObject();
					}
				}
			}
			return null;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	private static RegistryObject getOlderVersion(RegistryObject registryObject) throws JAXRException {
		for (Object item : registryObject.getAssociations()) {
			Association association = (Association) item;
			// Only the first supersedes association is followed.
			if (SUPERSEDES_ASSOCIATION_TYPE.equals(association.getAssociationType().getKey().getId())) {
				return association.getTargetObject();
			}
		}
		return null;
	}

	private static boolean isClassifiedWith(RegistryObject registryObject, String conceptKey) throws JAXRException {
		for (Object item : registryObject.getClassifications()) {
			Concept concept = ((Classification) item).getConcept();
			// Classifications without a concept are skipped.
			if (concept != null && conceptKey.equals(concept.getKey().getId())) {
				return true;
			}
		}
		return false;
	}
}
