package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaBusinessQuery;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.LifecycleExtensionPoint;
import com.synenia.jaxr.exceptions.LockNotAvailableException;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObjectListener;
import com.synenia.jaxr.type.SyneNiaBaseTypeDescription;
import com.synenia.jaxr.type.SyneNiaTypeDescription;
import com.synenia.jaxr.type.SyneNiaVirtualTypeDescription;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMNode;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.LCStateChangeStatus;
import com.synenia.lcmapi.VersioningUtil;
import com.synenia.policy.PolicyUtil;
import com.synenia.registry.versionmanagementservices.VersionAssociation;
import com.synenia.resourceaccess.managers.ResourceAccessManager;
import com.synenia.util.ApprovalServiceClientUtil;
import com.softwareag.synenia.commons.util.RegistryUtil;
import com.softwareag.synenia.policy.PolicyClientFactory;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.util.messages.ErrorMessage;
import com.softwareag.util.messages.I18NString;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

public class LCMRuntimeManagerImpl implements LCMRuntimeManager {
	private static Logger s_logger = Logger.getLogger(LCMRuntimeManagerImpl.class);

	/**
	 * Source of all shared services; the three fields below are read from it once in the
	 * constructor and kept, so every method uses those same managers and locale.
	 */
	private LCMRegistryServiceImpl m_lcmRs = null;
	private BusinessLifeCycleManager m_blcm = null;
	private BusinessQueryManager m_bqm = null;
	private Locale m_locale = null;

	/**
	 * Package-private, so instances are built from within this package; a null lcmRs fails here
	 * with a NullPointerException on the first getter call.
	 */
	LCMRuntimeManagerImpl(LCMRegistryServiceImpl lcmRs) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl(lcmRs)");

		m_lcmRs = lcmRs;
		m_blcm = m_lcmRs.getBusinessLifeCycleManager();
		m_bqm = m_lcmRs.getBusinessQueryManager();
		m_locale = m_lcmRs.getLocale();
	}

	/**
	 * Returns all the models which are there in the system; the resource manager is not used.
	 */
	public Collection<LCModel> findAllModels(ResourceAccessManager resourceManager) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllModels(ResourceAccessManager resourceManager)");

		// The manager argument is ignored, so every caller gets the same result as
		// findAllModels().
		return findAllModels();
	}

	public Collection<LCModel> findAllModels() throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllModels()");

		Collection<LCModel> allLCModels = new ArrayList<LCModel>();

		try {
			// Results are appended in the order the query returns them, so the name and
			// major-version ordering set up in getAllModelsSortedByNameAndVersion is kept in the
			// returned list.
			Collection lcModels = getAllModelsSortedByNameAndVersion();
			Iterator lcModelsItr = lcModels.iterator();
			while (lcModelsItr.hasNext()) {
				ClassificationScheme lcModelClassificationScheme = (ClassificationScheme) lcModelsItr.next();
				LCModelImpl lcModel = new LCModelImpl(m_lcmRs, lcModelClassificationScheme);
				allLCModels.add(lcModel);
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (Exception e) {
			throw new LCMException(e);
		}

		return allLCModels;
	}

	private Collection getAllModelsSortedByNameAndVersion() throws JAXRException {
		Collection classifications = new ArrayList();

		// The classification built from the lifecycle-model concept acts as a filter, so only
		// schemes carrying that concept are returned.
		Classification lcModelCptClassification = m_blcm.createClassification(m_lcmRs.getLifecycleModelConcept());

		classifications.add(lcModelCptClassification);

		Collection<String> findQualifiers = new ArrayList<String>(2);
		findQualifiers.add("sortByNameAsc");
		findQualifiers.add("noImplicitSortByDate");

		SyneNiaBusinessQuery bq = ((SyneNiaQueryManager) m_bqm).createSyneNiaBusinessQuery("ClassificationScheme",
				findQualifiers);
		bq.addClassifications(classifications);

		// Adds major version as a further ordering key after the name-sorting qualifier; the false
		// flag is passed unchanged to the query.
		bq.addOrderBy("$ro/cs:majorVersion", false);

		return bq.execute().getCollection();
	}

	/**
	 * Returns the models from the Registry which are classified with the predefined inactive state concept.
	 */
	public Collection<LCModel> findInactiveModels() throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findInactiveModels()");

		Collection<LCModel> inactiveModels = new ArrayList<LCModel>();

		try {
			Collection<Classification> classifications = new ArrayList<Classification>();
			Classification lcModelClassification = m_blcm.createClassification(m_lcmRs.getLifecycleModelConcept());
			// JAXR ANDs the classifications passed to findClassificationSchemes, so a scheme must
			// carry both the lifecycle-model concept and the inactive-state concept.
			Classification inactiveStateClassification = m_blcm.createClassification(m_lcmRs.getInactivePredefinedStateConcept());

			classifications.add(lcModelClassification);
			classifications.add(inactiveStateClassification);

			// The null qualifiers, name patterns and external links add no further criteria.
			Collection lcModels = m_bqm.findClassificationSchemes(null, null, classifications, null).getCollection();
			Iterator lcModelsItr = lcModels.iterator();

			while (lcModelsItr.hasNext()) {
				inactiveModels.add(new LCModelImpl(m_lcmRs, (ClassificationScheme) lcModelsItr.next()));
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		return inactiveModels;
	}

	public LCModel findLCModel(String typeName) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findLCModel(typeName)");

		try {
			// The type name is appended to a fixed scheme key to form a concept path, e.g.
			// "MyType" becomes "/uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350/MyType".
			Concept typeConcept = m_bqm.findConceptByPath("/uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350/" + typeName);

			// An unknown type name is reported as INMLFE0014 in the manager's locale instead of
			// returning null.
			if (typeConcept == null)
				throw new LCMException(new ErrorMessage("INMLFE0014", new Object[] { typeName }).getMessage(m_locale));

			return findLCModel(typeConcept);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	public LCModel findLCModel(RegistryObject registryObject) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findLCModel(registryObject)");

		LCModel lcModelForGivenRo = null;

		try {
			Concept objectTypeOfRo = registryObject.getObjectType();

			// True only when the object's type has the fixed key and, read as a Concept, its
			// scheme is the same scheme key that findLCModel(String) uses as its path root; the &&
			// chain makes the cast happen only after the first test passes.
			boolean isAType = objectTypeOfRo != null && objectTypeOfRo.getKey().getId().equals("uddi:6a7adb08-8e3f-94f3-5053-3fc4ace48823")
					&& ((Concept) registryObject).getClassificationScheme().getKey().getId().equals("uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350");

			// Schemes that are themselves lifecycle models are governed by the model that
			// findLCMForLCM returns.
			boolean isLCModel = registryObject instanceof ClassificationScheme && isLCModel((ClassificationScheme) registryObject);

			// The model of the object's current state wins: an object already carrying a
			// lifecycle-state classification gets that classification's scheme before any
			// type-based lookup.
			lcModelForGivenRo = getModelFromCurrentState(registryObject);

			if (lcModelForGivenRo != null)
				return lcModelForGivenRo;

			if (isAType) {
				// A type concept is looked up as an object type in its own right, under its
				// submitting organization; a null organization makes the callee throw INMLFE0029.
				lcModelForGivenRo = findLCModel((Concept) registryObject, registryObject.getSubmittingOrganization());
			} else if (isLCModel) {
				lcModelForGivenRo = findLCMForLCM();
			} else {
				// Same shape of test as isAType but against another fixed scheme key; when it
				// holds, the object itself is taken as the virtual type concept.
				boolean isVirtualAssetType = objectTypeOfRo != null && objectTypeOfRo.getKey().getId().equals("uddi:6a7adb08-8e3f-94f3-5053-3fc4ace48823")
						&& ((Concept) registryObject).getClassificationScheme().getKey().getId().equals("uddi:9de0173b-5117-11de-8cf9-da0192ff3739");

				Concept virtualTypeConcept = null;

				if (isVirtualAssetType) {
					virtualTypeConcept = (Concept) registryObject;
				} else {
					// Otherwise the object must be a SyneNiaRegistryObject, and its virtual object
					// type, when set, is looked up before its plain object type.
					SyneNiaRegistryObject syneNiaRegistryObject = (SyneNiaRegistryObject) registryObject;
					virtualTypeConcept = syneNiaRegistryObject.getVirtualObjectType();
				}

				// A null virtual type falls back to the declared object type; findLCModel(Concept,
				// Organization) then applies its own global, organization and native-type rules.
				if (virtualTypeConcept != null) {
					lcModelForGivenRo = findLCModel(virtualTypeConcept, registryObject.getSubmittingOrganization());
				} else {
					lcModelForGivenRo = findLCModel(registryObject.getObjectType(), registryObject.getSubmittingOrganization());
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		return lcModelForGivenRo;
	}

	/**
	 * Check whether the virtual type inherits the LCMs from its native type or not
	 */
	private boolean inheritsLCMFromNativeType(Concept virtualTypeConcept) throws JAXRException {
		// The description is cast to the virtual form, so callers must first confirm
		// isVirtualType; every caller in this class checks it before calling.
		SyneNiaTypeDescription typeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(virtualTypeConcept.getValue());

		return ((SyneNiaVirtualTypeDescription) typeDescription).inheritsLCMs();
	}

	/**
	 * Returns the concept of the native (base) type of the given virtual type.
	 */
	private Concept getNativeType(Concept virtualTypeConcept) throws JAXRException {
		// Same precondition as inheritsLCMFromNativeType: the concept must already be known to be
		// a virtual type.
		SyneNiaTypeDescription typeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(virtualTypeConcept.getValue());

		return ((SyneNiaVirtualTypeDescription) typeDescription).getBaseType().getConcept();
	}

	/**
	 * Scans each top-level classification for a nested classification whose concept equals the
	 * lifecycle-state concept and returns the outer classification's scheme as the model. The loop
	 * does not stop early, so if several classifications match, the last one found is used; null
	 * when none match.
	 */
	private LCModel getModelFromCurrentState(RegistryObject registryObject) throws JAXRException, LCMException {
		Collection roClassifications = registryObject.getClassifications();
		LCModel lcModelForGivenRo = null;
		Iterator roClassificationsItr = roClassifications.iterator();

		while (roClassificationsItr.hasNext()) {
			Classification roClassification = (Classification) roClassificationsItr.next();
			Collection roClassificationClassifics = roClassification.getClassifications();
			Iterator roClassificationClassificsItr = roClassificationClassifics.iterator();

			while (roClassificationClassificsItr.hasNext()) {
				Classification roClassific = (Classification) roClassificationClassificsItr.next();
				Concept roClassificCpt = roClassific.getConcept();

				if (roClassificCpt != null && roClassificCpt.equals(m_lcmRs.getLifecycleStateConcept())) {
					lcModelForGivenRo = new LCModelImpl(m_lcmRs, roClassification.getClassificationScheme());
				}
			}
		}

		return lcModelForGivenRo;
	}

	public LCModel findLCMForLCM() throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findLCMForLCM()");

		LCModel lcModelForLCM = null;

		try {
			/* Find the global LCM with applicability to taxonomy. Otherwise find the LCM with applicability to taxonomy and assigned to the
			 * logged-in user's organization */
			Collection<Concept> associationTypes = new ArrayList<Concept>();
			associationTypes.add(m_lcmRs.getLCMEnabledAssociationType());

			Collection<String> findQualifiers = new ArrayList<String>();
			findQualifiers.add("noImplicitSortByDate");
			findQualifiers.add("noImplicitSortByName");

			// Asks for schemes linked by the LCM-enabled association to the lifecycle-management
			// taxonomy, i.e. models that apply to models.
			BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(findQualifiers, "ClassificationScheme",
					m_lcmRs.getLifecycleManagementTaxonomy().getKey().getId(), associationTypes);

			Collection lcModels = response.getCollection();
			Iterator lcModelsItr = lcModels.iterator();

			while (lcModelsItr.hasNext()) {
				LCModel lcModel = new LCModelImpl(m_lcmRs, (ClassificationScheme) lcModelsItr.next());

				// Inactive models are skipped. An active global model is returned at once; an
				// active model of the logged-in user's organization is remembered, and if several
				// match, the last one is kept. Null when neither exists.
				if (lcModel.isActive()) {
					if (lcModel.isGlobal()) {
						// the first global model will be used for state change
						return lcModel;
					} else if (lcModel.getOrganization().equals(m_lcmRs.getOrganizationOfLoggedInUser())) {
						lcModelForLCM = lcModel;
					}
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		return lcModelForLCM;
	}

	public List<LCStateChangeStatus> setLCState(Collection<RegistryObject> registryObjects, LCState targetState) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.setLCState(" + registryObjects + ", " + targetState + ")");

		try {
			// The extension point is created by the lifecycle manager and runs the set-state
			// operation, which records per-object statuses and old and new states that the steps
			// below read.
			LifecycleExtensionPoint extensionPoint = (LifecycleExtensionPoint) m_blcm.createObject("ExtensionPoint");
			LCMSetStateOperation operation = new LCMSetStateOperation(m_lcmRs, registryObjects, targetState);

			// Run the state change operation through the extension point.
			extensionPoint.setOperation(operation);

			// run must finish before the status maps are read; both the approval step and the
			// policy step depend on them.
			extensionPoint.run();

			try {
				/*
				 * approve the pending approval requests which are configured for automatic approval
				 */
				SyneNiaRegistryService registryService = (SyneNiaRegistryService) m_blcm.getRegistryService();
				SyneNiaConnection connection = registryService.getConnection();
				String registryURLAsString = PolicyUtil.getTomcatURL(connection.getQueryManagerURL());
				URL registryURL = new URL(registryURLAsString);
				URL approvalServiceURL = new URL(registryURL.getProtocol(), registryURL.getHost(), registryURL.getPort(), "/wsstack/services/ApprovalService");
				String approvalServiceEndpoint = approvalServiceURL.toString();
				Collection<String> rafsToBeApprove = new ArrayList<String>();
				String userId = PolicyUtil.getLoggedInUserName(connection);
				String password = PolicyUtil.getLoggedInUserPassword(connection);

				// Only objects whose status is PENDING are checked; each yields at most one
				// pending approval id, collected only when the approval service reports it as
				// automatic approval.
				for (RegistryObject ro : registryObjects) {

					LCStateChangeStatus lcStateChangeStatus = operation.getLcStatusMap().get(ro);
					if (LCStateChangeStatus.PENDING.equals(lcStateChangeStatus)) {
						String rafId = ApprovalServiceClientUtil.getPendingApprovalIdForObject(userId, password, approvalServiceEndpoint,
								ro.getKey().getId(), connection.getSSLProperties());
						if ((rafId != null)
								&& (ApprovalServiceClientUtil.isAutoApproval(userId, password, approvalServiceEndpoint, rafId,
										connection.getSSLProperties())))
							rafsToBeApprove.add(rafId);
					}
				}

				// One approve call covers all collected ids, with the INMAP_AUTO_APPROVED text in
				// the user's account locale as comment; with no ids the service is not called.
				if (RegistryUtil.isNotEmpty(rafsToBeApprove)) {
					if (s_logger.isDebugEnabled()) {
						s_logger.debug("LCMRuntimeManagerImpl.setLCState() calling approve: user=" + userId +
								", endpoint=" + approvalServiceEndpoint + ", toBeApprove: " + rafsToBeApprove);
					}

					I18NString autoApproveCommentAsI18N = new I18NString("INMAP_AUTO_APPROVED");

					ApprovalServiceClientUtil.approve(userId, password, approvalServiceEndpoint, rafsToBeApprove,
							autoApproveCommentAsI18N.getMessage(registryService.getUserAccountLocale()));
				}

			} catch (Exception e) {
				// Any failure here, including URL and approval-service errors, is logged and
				// rethrown, so the state change has already run while the method fails before the
				// policy step.
				s_logger.error("setLCState() failure: ", e);
				throw new LCMException(e);
			}

			IPolicyClient policyClient = PolicyClientFactory.getPolicyClient(m_lcmRs.getConnection());

			// Policy post-state-change events fire only on a SyneNia GE registry and only for
			// objects whose status is OK, with the old and new states the operation recorded.
			for (RegistryObject registryObject : registryObjects) {
				LCStateChangeStatus lcStateChangeStatus = operation.getLcStatusMap().get(registryObject);

				if ((m_lcmRs.isSyneNiaGEVersion()) && (lcStateChangeStatus.equals(LCStateChangeStatus.OK))) {
					policyClient.executePostStateChange(registryObject, operation.getOldStates().get(registryObject), operation.getNewStates()
							.get(registryObject));
				}
			}

			return operation.getLcStatesStatus();
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (PolicyException e) {
			throw new LCMException(e);
		} catch (Exception e) {
			throw new LCMException(e);
		}
	}

	public LCStateChangeStatus setLCState(RegistryObject registryObject, LCState targetState) throws LCMException {
		// Wraps the single object in a collection and returns the first status, so the operation's
		// list must hold at least one entry.
		List<LCStateChangeStatus> lcStateChangeStatus = setLCState(RegistryUtil.getAsCollection(registryObject), targetState);

		return lcStateChangeStatus.get(0);
	}

	/**
	 * Follows the version association from the given object to its source version; getNewVersion
	 * wraps the result as a model.
	 */
	private RegistryObject getNewVersionForRO(RegistryObject oldVersion) throws JAXRException {
		JAXRAccessor jaxrAccessor = new JAXRAccessor((SyneNiaConnection) m_lcmRs.getConnection());
		VersionAssociation versionAssociation = new VersionAssociation(jaxrAccessor);
		return versionAssociation.getSourceVersionObject(oldVersion);
	}

	public LCRegistryObjectState getLCState(RegistryObject registryObject) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.getLCState(" + registryObject + ")");

		try {
			Classification stateClassification = getLCStateClassification(registryObject);

			// Null means the object carries no lifecycle-state classification, i.e. it has not
			// entered any model.
			if (stateClassification == null)
				return null;

			return new LCRegistryObjectStateImpl(m_lcmRs, registryObject, stateClassification.getConcept());
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	/**
	 * Same two-level scan as getModelFromCurrentState, but returns the first matching outer
	 * classification, whose concept is the current state.
	 */
	Classification getLCStateClassification(RegistryObject registryObject) throws LCMException, JAXRException {
		Collection roClassifications = registryObject.getClassifications();
		Iterator roClassificationsItr = roClassifications.iterator();

		while (roClassificationsItr.hasNext()) {
			Classification roClassification = (Classification) roClassificationsItr.next();
			Collection roClassificationClassifics = roClassification.getClassifications();
			Iterator roClassificationClassificsItr = roClassificationClassifics.iterator();

			while (roClassificationClassificsItr.hasNext()) {
				Classification roClassific = (Classification) roClassificationClassificsItr.next();
				Concept roClassificCpt = roClassific.getConcept();

				if (roClassificCpt != null && roClassificCpt.equals(m_lcmRs.getLifecycleStateConcept())) {
					return roClassification;
				}
			}
		}

		return null;
	}

	public void approveStateChange(RegistryObject registryObject) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.approveStateChange(" + registryObject + ")");

		try {
			// The object's model bounds the search below: only classifications whose concept
			// belongs to that model's scheme count as state classifications.
			LCModel lcModelOfType = findLCModel(registryObject);
			ClassificationScheme lcModelOfTypeCS = lcModelOfType.getModelClassificationScheme();

			VersioningUtil versioningUtil = new VersioningUtil((SyneNiaConnection) m_lcmRs.getConnection());
			Classification toRemove = null;
			Concept targetStateConcept = null;
			Concept oldStateConcept = null;

			Collection roClassifics = registryObject.getClassifications();
			Iterator roClassificsItr = roClassifics.iterator();

			while (roClassificsItr.hasNext()) {
				Classification roClassific = (Classification) roClassificsItr.next();
				Concept concept = roClassific.getConcept();

				if (concept != null && concept.getClassificationScheme().equals(lcModelOfTypeCS)) { // matching its LCM state
					oldStateConcept = concept;
					Collection classificAssocs = roClassific.getAssociations();
					Iterator classificAssocsItr = classificAssocs.iterator();

					while (classificAssocsItr.hasNext()) {
						Association association = (Association) classificAssocsItr.next();

						// A pending transition is marked by a by-workflow association on the state
						// classification, and its target object is the requested state; if several
						// match, the last one wins.
						if (association.getAssociationType().equals(m_lcmRs.getByWorkFlowAssociationType())) {
							toRemove = roClassific;
							targetStateConcept = (Concept) association.getTargetObject();
						}
					}
				}
			}

			// With no pending transition there is nothing to approve, and INMLFE0017 is raised
			// before the object is changed.
			if (toRemove == null) {
				throw new LCMException(new ErrorMessage("INMLFE0017").getMessage(m_locale));
			}

			// The old state classification is dropped together with its workflow association, and
			// a fresh two-level classification is built for the target state.
			registryObject.removeClassification(toRemove);

			// The target concept is passed through VersioningUtil, and its result is what gets
			// stored, logged and reported to the policy client.
			targetStateConcept = versioningUtil.getNewerActiveModelStateIfApplicable(targetStateConcept);

			Classification currentStateClassi = m_blcm.createClassification(targetStateConcept);
			Classification lcStateclassi = m_blcm.createClassification(m_lcmRs.getLifecycleStateConcept());
			currentStateClassi.addClassification(lcStateclassi);
			registryObject.addClassification(currentStateClassi);

			((SyneNiaRegistryObject) registryObject).logLCStateChange(oldStateConcept, targetStateConcept);

			Collection<RegistryObject> registryObjects = new ArrayList<RegistryObject>();
			registryObjects.add(registryObject);
			// Removal and addition are persisted together in one save; the policy event after it
			// runs only on GE registries.
			m_blcm.saveObjects(registryObjects);

			if (m_lcmRs.isSyneNiaGEVersion()) {
				if (s_logger.isDebugEnabled())
					s_logger.debug("LCMRuntimeManagerImpl.approveStateChange() postStateChange: " + registryObject +
							", oldStateConcept: " + oldStateConcept +
							", targetStateConcept: " + targetStateConcept);

				IPolicyClient policyClient = PolicyClientFactory.getPolicyClient(m_lcmRs.getConnection());
				policyClient.executePostStateChange(registryObject, oldStateConcept, targetStateConcept);
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (PolicyException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.approveStateChange() end");
	}

	public void rejectStateChange(RegistryObject registryObject) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.rejectStateChange(" + registryObject + ")");

		// Rejects without moving the object into any rejection state.
		rejectStateChange(registryObject, null);
	}

	public void rejectStateChange(RegistryObject registryObject, LCState rejectState) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.rejectStateChange(" + registryObject + ", " + rejectState + ")");

		try {
			LCModel lcModelOfType = findLCModel(registryObject);
			ClassificationScheme lcModelOfTypeCS = lcModelOfType.getModelClassificationScheme();

			Collection roClassifics = registryObject.getClassifications();
			Iterator roClassificsItr = roClassifics.iterator();

			while (roClassificsItr.hasNext()) {
				Classification roClassific = (Classification) roClassificsItr.next();
				Concept roClassificCpt = roClassific.getConcept();

				if (roClassificCpt == null || !roClassificCpt.getClassificationScheme().equals(lcModelOfTypeCS)) { // not matching to its LCM state
					continue;
				}

				// Within the first state classification of the model, the last by-workflow
				// association is removed; the state concept itself stays, only passed through
				// VersioningUtil.
				Association toRemove = null;
				Collection classificAssocs = roClassific.getAssociations();
				Iterator classificAssocsItr = classificAssocs.iterator();

				while (classificAssocsItr.hasNext()) {
					Association association = (Association) classificAssocsItr.next();

					if (association.getAssociationType().equals(m_lcmRs.getByWorkFlowAssociationType())) {
						toRemove = association;
					}
				}

				// A matching state classification without such an association fails with
				// INMLFE0017; when no classification matches at all, the loop ends and the object
				// is saved unchanged.
				if (toRemove == null) {
					throw new LCMException(new ErrorMessage("INMLFE0017").getMessage(m_locale));
				}

				roClassific.removeAssociation(toRemove);
				VersioningUtil versioningUtil = new VersioningUtil((SyneNiaConnection) m_lcmRs.getConnection());
				Concept newerActiveModelStateIfApplicable = versioningUtil.getNewerActiveModelStateIfApplicable(roClassificCpt);
				roClassific.setConcept(newerActiveModelStateIfApplicable);

				// Only the first state classification belonging to the model is handled.
				break;
			}

			Collection<RegistryObject> registryObjects = new ArrayList<RegistryObject>();
			registryObjects.add(registryObject);
			m_blcm.saveObjects(registryObjects);

			// The optional reject state is applied through setLCState after the save; failures
			// there are logged and swallowed, so the rejection itself still stands.
			if (rejectState != null) {
				try {
					setLCState(registryObject, rejectState);
				} catch (LCMException e) {
					s_logger.error("error occurred while trying to set the reject state", e);
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.rejectStateChange() end");
	}

	public LCModel getLCModel(String lcModelKey) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.getLCModel(" + lcModelKey + ")");

		try {
			RegistryObject ro = m_bqm.getRegistryObject(lcModelKey);

			// Any key that does not resolve to a ClassificationScheme gives null, including a null
			// lookup result, since instanceof is false for null.
			if (!(ro instanceof ClassificationScheme)) {
				return null;
			}

			return new LCModelImpl(m_lcmRs, (ClassificationScheme) ro);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	public boolean isLCModel(ClassificationScheme taxonomy) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.isLCModel(taxonomy)");

		try {
			// The same fixed key is treated by getApplicableLCModels and doesModelEnableObjectType
			// as the type that stands for models themselves.
			return ((SyneNiaRegistryObject) taxonomy).isClassifiedWith("uddi:62410da4-ef68-11dc-a886-d365d156c97a");
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	public Collection<Concept> findAllTypesApplicableForLCM() throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllTypesApplicableForLCM()");

		Collection<Concept> allApplicableLCMObjects = new ArrayList<Concept>();

		try {
			Collection<Classification> classifications = new ArrayList<Classification>();
			// Every concept classified with the asset-type concept counts as a type applicable for
			// models.
			classifications.add(m_blcm.createClassification(m_lcmRs.getAssetType()));

			BulkResponse applicableTypes = ((SyneNiaQueryManager) m_bqm).findObjects(SyneNiaQueryManager.NO_SORT_QUALIFIER, "Concept", null, null,
					classifications, null, null);

			allApplicableLCMObjects.addAll(applicableTypes.getCollection());

			Concept policyInstance = m_lcmRs.getPolicyInstance();
			// The policy-instance concept is appended to the list without a duplicate check.
			allApplicableLCMObjects.add(policyInstance);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllTypesApplicableForLCM() objects: " + allApplicableLCMObjects);

		return allApplicableLCMObjects;
	}

	public Collection<LCMNode> findAllLCMNodes() throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllLCMNodes()");

		Collection<LCMNode> allLCMNodes = new ArrayList<LCMNode>();

		try {
			Collection<Classification> lcmNodeClassifics = new ArrayList<Classification>();
			Classification lcmClassification = m_blcm.createClassification(m_lcmRs.getSyneNiaRegistryTypesLCM());
			lcmNodeClassifics.add(lcmClassification);

			// Nodes are registry objects of the type named by
			// LCMConstants.SYNENIA_REGISTRY_TYPE_NAME that carry the LCM registry-type
			// classification; each is cast to RegistryEntry before wrapping.
			Collection lcmNodeObjects = ((SyneNiaQueryManager) m_bqm).findObjects(null,
					LCMConstants.SYNENIA_REGISTRY_TYPE_NAME, null, null, lcmNodeClassifics, null, null).getCollection();

			Iterator lcmNodeObjectsItr = lcmNodeObjects.iterator();

			while (lcmNodeObjectsItr.hasNext()) {
				RegistryEntry lcmNodeRE = (RegistryEntry) lcmNodeObjectsItr.next();
				LCMNode lcmNode = new LCMNodeImpl(m_lcmRs, lcmNodeRE);
				allLCMNodes.add(lcmNode);
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllLCMNodes() allLCMNodes: " + allLCMNodes);

		return allLCMNodes;
	}

	public LCMNode getLCMNode(String nodeKey) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.getLCMNode(" + nodeKey + ")");

		try {
			RegistryObject ro = m_bqm.getRegistryObject(nodeKey);

			// Null for keys that do not resolve to a RegistryEntry, including a null lookup
			// result.
			if (!(ro instanceof RegistryEntry)) {
				return null;
			}

			return new LCMNodeImpl(m_lcmRs, (RegistryEntry) ro);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	public Collection<LCModel> findLCModels(Collection<Concept> objectTypes, Collection<Organization> organizations) throws LCMException {
		Collection<LCModel> lcmModels = new HashSet<LCModel>();

		// Both collections must be non-null (INMLFE0029); an empty collection simply yields an
		// empty set.
		if ((organizations == null) || (objectTypes == null)) {
			throw new LCMException(new ErrorMessage("INMLFE0029").getMessage(m_locale));
		}

		// Every organization and type pair is tried; a failure for one pair is logged and skipped,
		// and the HashSet drops duplicates by the models' equals and hashCode.
		for (Organization organization : organizations) {
			for (Concept objectType : objectTypes) {
				try {
					LCModel lcmModel = findLCModel(objectType, organization);

					if (lcmModel != null) {
						lcmModels.add(lcmModel);
					}
				} catch (LCMException e) {
					s_logger.error(e.getMessage(), e);
				}
			}
		}

		return lcmModels;
	}

	public LCModel findLCModel(Concept objectType, Organization organization) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findLCModel(" + objectType + ", " + organization + ")");

		LCModel lcModelForGivenRo = null;

		try {
			// An organization is required (INMLFE0029) before any query, even when a global model
			// would be found.
			if (organization == null) {
				throw new LCMException(new ErrorMessage("INMLFE0029").getMessage(m_locale));
			}

			/* Find the global LCM with applicability to the object type. Otherwise Find the LCM with applicability to the object and assigned to
			 * particular organization. */
			Collection<Concept> associationTypes = new ArrayList<Concept>();
			associationTypes.add(m_lcmRs.getLCMEnabledAssociationType());

			Collection<String> findQualifiers = new ArrayList<String>();
			findQualifiers.add("noImplicitSortByDate");
			findQualifiers.add("noImplicitSortByName");

			// Finds every scheme linked to this exact type by the LCM-enabled association.
			BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(findQualifiers, "ClassificationScheme", objectType.getKey().getId(),
					associationTypes);

			Collection lcModels = response.getCollection();
			Iterator lcModelsItr = lcModels.iterator();

			while (lcModelsItr.hasNext()) {
				LCModel lcModel = new LCModelImpl(m_lcmRs, (ClassificationScheme) lcModelsItr.next());

				// Inactive models are skipped; an active global model returns at once, else the
				// last active model owned by the organization is kept.
				if (lcModel.isActive()) {
					if (lcModel.isGlobal()) {
						// the first global model will be used for state change
						return lcModel;
					} else if (lcModel.getOrganization().equals(organization)) {
						lcModelForGivenRo = lcModel;
					}
				}
			}

			/* No model is found for an object type. Then, try to obtain a model from native type, if the object type is a virtual type */
			if (lcModelForGivenRo == null) {
				boolean isVirtualType = isVirtualType(objectType);

				// Recurses on the native type with the same organization, so that type's own
				// global, organization and native fallbacks apply in turn; a type without a
				// description is not virtual and null is returned.
				if (isVirtualType && inheritsLCMFromNativeType(objectType)) {
					SyneNiaTypeDescription virtualTypeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(objectType.getValue());
					SyneNiaBaseTypeDescription baseType = ((SyneNiaVirtualTypeDescription) virtualTypeDescription).getBaseType();

					lcModelForGivenRo = findLCModel(baseType.getConcept(), organization);
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findLCModel() lcModelForGivenRo: " + lcModelForGivenRo);

		return lcModelForGivenRo;
	}

	public Collection<LCModel> findAllLCModels(Concept objectType, Organization organization) throws LCMException {
		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllLCModels(" + objectType + ", " + organization + ")");

		// Unlike findLCModel, inactive models are kept here and every global or same-organization
		// model is collected.
		Collection lcModelsForGivenRo = new ArrayList();

		try {
			if (organization == null) {
				throw new LCMException(new ErrorMessage("INMLFE0029").getMessage(m_locale));
			}

			/* Find model with applicability to the object type. */
			Collection<Concept> associationTypes = new ArrayList<Concept>();
			associationTypes.add(m_lcmRs.getLCMEnabledAssociationType());

			Collection<String> findQualifiers = new ArrayList<String>();
			findQualifiers.add("noImplicitSortByDate");
			findQualifiers.add("noImplicitSortByName");

			BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(findQualifiers, "ClassificationScheme", objectType.getKey().getId(),
					associationTypes);

			Collection lcModels = response.getCollection();
			Iterator lcModelsItr = lcModels.iterator();

			while (lcModelsItr.hasNext()) {
				LCModel lcModel = new LCModelImpl(m_lcmRs, (ClassificationScheme) lcModelsItr.next());

				if (lcModel.isGlobal() && !lcModelsForGivenRo.contains(lcModel)) {
					lcModelsForGivenRo.add(lcModel);
				}

				// A global model that also belongs to the organization is added only once because
				// of the contains check.
				if (lcModel.getOrganization().equals(organization) && !lcModelsForGivenRo.contains(lcModel)) {
					lcModelsForGivenRo.add(lcModel);
				}
			}

			// Add the model from the native type of the virtual type
			boolean isVirtualType = isVirtualType(objectType);

			if (isVirtualType && inheritsLCMFromNativeType(objectType)) {
				SyneNiaTypeDescription virtualTypeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(objectType.getValue());
				SyneNiaBaseTypeDescription baseType = ((SyneNiaVirtualTypeDescription) virtualTypeDescription).getBaseType();

				// The native type contributes only its single preferred model from findLCModel,
				// which skips inactive ones.
				LCModel lcModel = findLCModel(baseType.getConcept(), organization);

				if (lcModel != null && !lcModelsForGivenRo.contains(lcModel)) {
					lcModelsForGivenRo.add(lcModel);
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.findAllLCModels() lcModelsForGivenRo: " + lcModelsForGivenRo);

		return lcModelsForGivenRo;
	}

	private boolean isVirtualType(Concept concept) throws JAXRException {
		SyneNiaTypeDescription typeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(concept.getValue());

		// False when the registry has no type description for the concept's value.
		if (typeDescription != null) {
			return typeDescription.isVirtualType();
		}

		return false;
	}

	/**
	 * Changes are made in memory only; setInitialLCState saves after calling it.
	 */
	void updateStateClassification(RegistryObject registryObject, Concept oldState, Concept newState) throws JAXRException {
		if (oldState != null) {
			// With an old state, each classification whose concept equals it is retargeted in
			// place, keeping its nested lifecycle-state classification.
			for (Iterator classificationsItr = registryObject.getClassifications().iterator(); classificationsItr.hasNext();) {
				Classification classification = (Classification) classificationsItr.next();
				Concept classificationCpt = classification.getConcept();

				if (classificationCpt != null && classificationCpt.equals(oldState)) {
					classification.setConcept(newState);
				}
			}
		} else {
			// Without an old state, a new two-level state classification is built and added.
			Classification nextStateClassific = m_blcm.createClassification(newState);
			Classification stateClassification = m_blcm.createClassification(m_lcmRs.getLifecycleStateConcept());
			nextStateClassific.addClassification(stateClassification);

			try {
				registryObject.addClassification(nextStateClassific);
			} catch (LockNotAvailableException jaxrexp) {
				// Ignore the exception if any cause carries the message code INMJRE0100; rethrow otherwise.

				Throwable t = jaxrexp;

				// Walks the whole cause chain; on a match the method returns early, so the
				// state-change log below is skipped for that object.
				while (t != null) {
					String msg = t.getMessage();

					if (msg != null && msg.contains("INMJRE0100")) {
						return;
					}

					t = t.getCause();
				}

				throw jaxrexp;
			}
		}

		SyneNiaRegistryObject syneNiaRegistryObject = (SyneNiaRegistryObject) registryObject;
		// Logged with null as old state when a new classification was added.
		syneNiaRegistryObject.logLCStateChange(oldState, newState);
	}

	public void setInitialLCState(Collection<RegistryObject> registryObjects, LCState initialState) throws LCMException {
		try {
			if (s_logger.isDebugEnabled())
				s_logger.debug("LCMRuntimeManagerImpl.setInitialLCState(" + registryObjects + ", " + initialState + ")");

			// Empty input returns before anything is saved or any policy client is created.
			if (registryObjects.isEmpty())
				return;

			for (RegistryObject registryObject : registryObjects) {
				// Passing null as old state always adds a new state classification, whatever the
				// object already carries.
				updateStateClassification(registryObject, null, initialState.getStateConcept());
			}

			// All objects are saved in one call before any policy event fires.
			m_blcm.saveObjects(registryObjects);

			if (m_lcmRs.isSyneNiaGEVersion()) {
				// Policy events for state transitions
				IPolicyClient policyClient = PolicyClientFactory.getPolicyClient(m_lcmRs.getConnection());

				for (RegistryObject registryObject : registryObjects) {
					policyClient.executePostStateChange(registryObject, null, initialState.getStateConcept());
				}

				// The policy cache is cleared once, after all events.
				policyClient.clearPolicyCache();
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (PolicyException e) {
			throw new LCMException(e);
		}
	}

	public LCModel getNewVersion(LCModel oldVersionModel) throws LCMException {
		try {
			RegistryObject sourceVersionObject = getNewVersionForRO(oldVersionModel.getModelClassificationScheme());

			// Null when no source version is associated with the model's scheme.
			if (sourceVersionObject == null)
				return null;

			return new LCModelImpl(m_lcmRs, (ClassificationScheme) sourceVersionObject);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	public Map<Concept, LCModel> getApplicableLCModels(Collection<Concept> objectTypes, Organization organization, boolean includeNativeType)
			throws LCMException {
		Map<Concept, LCModel> objectTypeModelMap = new HashMap<Concept, LCModel>();

		try {
			Collection<Concept> associationTypes = new ArrayList<Concept>();
			associationTypes.add(m_lcmRs.getLCMEnabledAssociationType());

			// Ids of all requested types go into one set, so a single association query covers
			// every type.
			Collection<String> targetObjectIds = new HashSet<String>(objectTypes.size());

			for (Concept objectTypeConcept : objectTypes) {
				// The fixed model-for-models key is replaced by the lifecycle-management
				// taxonomy's id, where models for models are linked.
				if ("uddi:62410da4-ef68-11dc-a886-d365d156c97a".equals(objectTypeConcept.getKey().getId())) {
					targetObjectIds.add(m_lcmRs.getLifecycleManagementTaxonomy().getKey().getId());
					continue;
				}

				// A virtual type that inherits models adds its own id, plus the native type's id
				// only when includeNativeType is true.
				if (isVirtualType(objectTypeConcept) && inheritsLCMFromNativeType(objectTypeConcept)) {
					if (includeNativeType) {
						Concept nativeType = getNativeType(objectTypeConcept);
						targetObjectIds.add(nativeType.getKey().getId());
					}

					targetObjectIds.add(objectTypeConcept.getKey().getId());
				} else {
					targetObjectIds.add(objectTypeConcept.getKey().getId());
				}
			}

			BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(SyneNiaQueryManager.NO_SORT_QUALIFIER, "ClassificationScheme",
					targetObjectIds, associationTypes);

			Collection lcModels = response.getCollection();
			Iterator lcModelsItr = lcModels.iterator();

			while (lcModelsItr.hasNext()) {
				LCModel lcModel = new LCModelImpl(m_lcmRs, (ClassificationScheme) lcModelsItr.next());

				if (lcModel.isActive()) {
					// An active global model is mapped to each type it enables directly, replacing
					// any earlier entry; for a virtual inheriting type it is used only if it
					// enables the native type and no model is mapped yet.
					if (lcModel.isGlobal()) {
						for (Concept objectTypeConcept : objectTypes) {
							if (doesModelEnableObjectType(lcModel, objectTypeConcept)) {
								objectTypeModelMap.put(objectTypeConcept, lcModel);
							} else {
								if (isVirtualType(objectTypeConcept) && inheritsLCMFromNativeType(objectTypeConcept)) {
									Concept nativeType = getNativeType(objectTypeConcept);
									if (doesModelEnableObjectType(lcModel, nativeType)) {
										LCModel model = objectTypeModelMap.get(objectTypeConcept);
										if (model == null) {
											objectTypeModelMap.put(objectTypeConcept, lcModel);
										}
									}
								}
							}
						}
					} else {
						// Models of other organizations are ignored. Results are unsorted, so for
						// native-type fallbacks the first model seen keeps the slot.
						if (lcModel.getOrganization().equals(organization)) {
							for (Concept objectTypeConcept : objectTypes) {
								if (doesModelEnableObjectType(lcModel, objectTypeConcept)) {
									LCModel model = objectTypeModelMap.get(objectTypeConcept);
									// An organization model replaces a mapped model unless that
									// one is global and the type is not virtual or the global
									// model enables the type itself. Example: T already mapped to
									// global G listing T, so organization model O is skipped for
									// T.
									if (model != null) {
										if (model.isGlobal()) {
											if (!isVirtualType(objectTypeConcept) || doesModelEnableObjectType(model, objectTypeConcept)) {
												continue;
											}
										}
									}
									objectTypeModelMap.put(objectTypeConcept, lcModel);
								} else {
									// Native-type fallback for the organization model, used only
									// when the type has no model yet.
									if (isVirtualType(objectTypeConcept) && inheritsLCMFromNativeType(objectTypeConcept)) {
										Concept nativeType = getNativeType(objectTypeConcept);
										if (doesModelEnableObjectType(lcModel, nativeType)) {
											LCModel model = objectTypeModelMap.get(objectTypeConcept);
											if (model == null) {
												objectTypeModelMap.put(objectTypeConcept, lcModel);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}

		return objectTypeModelMap;
	}

	public Map<Concept, LCModel> getApplicableLCModels(Collection<Concept> objectTypes, Organization organization) throws LCMException {
		return getApplicableLCModels(objectTypes, organization, false);
	}

	private boolean doesModelEnableObjectType(LCModel lcModel, Concept objectTypeConcept) throws LCMException, JAXRException {
		// For the fixed model-for-models key the model's own flag decides; otherwise the type must
		// be among the model's enabled types.
		if ("uddi:62410da4-ef68-11dc-a886-d365d156c97a".equals(objectTypeConcept.getKey().getId()))
			return lcModel.isLCMForLCM();

		return lcModel.getEnabledTypes().contains(objectTypeConcept);
	}

	public Collection<RegistryObject> getLcmRelatedExportObjects(RegistryObject objectToExport) throws LCMException {
		Collection<RegistryObject> regObjects = new ArrayList<RegistryObject>();

		// Objects that are not lifecycle-model schemes yield an empty list.
		if (objectToExport instanceof ClassificationScheme) {
			ClassificationScheme taxonomy = (ClassificationScheme) objectToExport;

			try {
				if (isLCModel(taxonomy)) {
					// Order is the scheme, then for each state its concept followed by its
					// promotion node entries not already listed.
					regObjects.add(taxonomy);

					LCModel model = getLCModel(taxonomy.getKey().getId());
					Collection<LCState> states = model.getStates();

					for (LCState lcState : states) {
						Concept stateConcept = lcState.getStateConcept();
						regObjects.add(stateConcept);

						Collection<LCMNode> promotionNodes = lcState.getPromotionNodes();

						for (LCMNode node : promotionNodes) {
							RegistryEntry nodeRegistryEntry = node.getNodeRegistryEntry();

							if (!regObjects.contains(nodeRegistryEntry)) {
								regObjects.add(nodeRegistryEntry);
							}
						}
					}
				}
			} catch (JAXRException je) {
				throw new LCMException(je);
			}
		}

		return regObjects;
	}

	public Collection<String> getLCMNodeURLsForImport(RegistryObject registryObject) throws LCMException {
		Collection<String> configurationURLs = new ArrayList<String>(4);
		LCRegistryObjectState currentState = getLCState(registryObject);

		// Empty when the object has no lifecycle state; otherwise one configuration URL per
		// promotion node of the current state, duplicates included.
		if (currentState != null) {
			Collection<LCMNode> promotionNodes = currentState.getPromotionNodes();

			for (LCMNode node : promotionNodes) {
				configurationURLs.add(node.getConfigurationUrl());
			}
		}

		return configurationURLs;
	}

	public void setLCStateEx(RegistryObject registryObject, LCState newState) throws LCMException {

		if (s_logger.isDebugEnabled())
			s_logger.debug("LCMRuntimeManagerImpl.setLCStateEx(" + registryObject + ", " + newState + ")");

		try {
			// validateStateTransition either returns true or throws, so a rejected transition
			// surfaces as an LCMException.
			boolean isValid = validateStateTransition(registryObject, newState);
			s_logger.debug("LCMRuntimeManagerImpl.setLCStateEx() State Transition is Valid:" + isValid);

			if (isValid) {

				LCRegistryObjectState lcmRegState = getLCState(registryObject);

				SyneNiaRegistryService registryService = (SyneNiaRegistryService) m_blcm.getRegistryService();
				SyneNiaConnection connection = registryService.getConnection();
				VersioningUtil versioningUtil = new VersioningUtil(connection);
				// The requested state's concept goes through VersioningUtil; its parent scheme is
				// then loaded as a model to find the LCState with the same concept key.
				Concept targetStateConcept = versioningUtil.getNewerActiveModelStateIfApplicable(newState.getStateConcept());
				
				LCState targetLCState = null;
				RegistryObject modelClassificationScheme = targetStateConcept.getParent();
				LCModel newerModel = m_lcmRs.getLCMRuntimeManager().getLCModel(modelClassificationScheme.getKey().getId());
				Collection<LCState> newerModelStates = newerModel.getStates();

				// The last state with a matching key wins; when none matches, the originally
				// requested state is applied and passed to the listeners.
				for (LCState newModelState : newerModelStates) {

					if (newModelState.getStateConcept().getKey().getId().equals(targetStateConcept.getKey().getId())) {
						targetLCState = newModelState;
					}
				}

				if (targetLCState == null) {
					addOrUpdateStateClassification(registryObject, lcmRegState, newState);
				} else {
					addOrUpdateStateClassification(registryObject, lcmRegState, targetLCState);
				}

				//Listener for pre state change and post state change
				SyneNiaRegistryObjectListener preStateChangeListener = new PreStateChangeListener(m_lcmRs, lcmRegState, targetLCState == null ? newState : targetLCState);
				// Nothing is saved here; the state is changed on the object in memory and both
				// listeners are attached to it under fixed names.
				SyneNiaRegistryObjectListener postStateChangeListener = new PostStateChangeListener(m_lcmRs, lcmRegState, targetLCState == null ? newState : targetLCState);

				((SyneNiaRegistryObject) registryObject).addPreListener("preStateChangeListener", preStateChangeListener);
				((SyneNiaRegistryObject) registryObject).addPostListener("postStateChangeListener", postStateChangeListener);
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}

	/**
	 * Counterpart of updateStateClassification working on LCState values: an existing state is
	 * retargeted in place, otherwise a new two-level classification is added, with no lock
	 * handling and no state-change log.
	 */
	private void addOrUpdateStateClassification(RegistryObject registryObject, LCState oldState, LCState newState) throws JAXRException, LCMException {
		
		if (oldState != null) {
			Concept oldStateConcept = oldState.getStateConcept();
			Concept newStateConcept = newState.getStateConcept();
		
			for (Object classificationObj : registryObject.getClassifications()) {
				Classification classification = (Classification) classificationObj;				
				Concept classificationCpt = classification.getConcept();

				if (classificationCpt != null && classificationCpt.equals(oldStateConcept)) {					
					classification.setConcept(newStateConcept);
				}
			}			
		} else {
			Concept newStateConcept = newState.getStateConcept();
			Classification nextStateClassific = m_blcm.createClassification(newStateConcept);
			Classification stateClassification = m_blcm.createClassification(m_lcmRs.getLifecycleStateConcept());
			
			nextStateClassific.addClassification(stateClassification);
			registryObject.addClassification(nextStateClassific);

		}

	}

	private boolean validateStateTransition(RegistryObject registryObject, LCState targetState) throws LCMException, JAXRException {
		// Objects with no current state accept any target state.
		LCRegistryObjectState currentState = getLCState(registryObject);

		// Otherwise the target must allow transitions (INMLFE0022) and be among the current
		// state's next states (INMLFE0016, naming target, current state and object).
		if (currentState != null && !targetState.isTransitionAllowed()) {
			throw new LCMException(new ErrorMessage("INMLFE0022").getMessage(m_locale));
		}

		if (currentState != null && !currentState.getNextStates().contains(targetState)) {
			ErrorMessage errorMsg = new ErrorMessage("INMLFE0016", new Object[] { targetState.getName(), currentState.getName(), getROName(registryObject) });
			throw new LCMException(errorMsg.getMessage(m_locale));
		}

		return true;
	}

	private String getROName(RegistryObject registryObject) throws JAXRException {
		// Returns the local value via getLocalStringValue(null), or null when the object has no
		// name.
		SyneNiaInternationalString name = (SyneNiaInternationalString) registryObject.getName();

		if (name != null) {
			return name.getLocalStringValue(null);
		}

		return null;
	}
}
