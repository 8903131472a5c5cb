/*
 * Represents one lifecycle model, held as a JAXR classification scheme. Its child concepts are the
 * states. Its associations point to enabled types, the initial state, the owning organization and
 * an older model version. Its classifications record whether the model is inactive, active,
 * superseded or retired. The constructor either builds a new inactive scheme or rebuilds these
 * fields by reading an existing one. Mutators change the scheme in memory and then mirror the
 * change into the cached fields, and saveModel persists the scheme. Deletion purges model versions
 * and state data, then suspends active policies that depend on the states; afterwards most
 * accessors fail through checkIfDeleted.
 */
package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaBusinessQuery;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.exceptions.LockNotAvailableException;
import com.synenia.jaxr.infomodel.SyneNiaAssociation;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.type.SyneNiaTypeDescription;
import com.synenia.jaxr.type.SyneNiaVirtualTypeDescription;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCModelState;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.VersioningUtil;
import com.synenia.registry.versionmanagementservices.VersionException;
import com.synenia.registry.versionmanagementservices.VersionManager;
import com.synenia.registry.versionmanagementservices.VersionManagerFactory;
import com.softwareag.synenia.commons.util.RegistryUtil;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.synenia.policy.PolicyManagerFactory;
import com.softwareag.synenia.policy.api.Policy;
import com.softwareag.synenia.policy.api.PolicyQueryManager;
import com.softwareag.util.messages.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.InvalidRequestException;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import org.apache.log4j.Logger;

/**
 * Equality, hash code and string form all delegate to the backing classification scheme, so two
 * instances built from the same scheme compare equal.
 */
public class LCModelImpl implements LCModel {
	private static Logger s_logger = Logger.getLogger(LCModelImpl.class);

	/**
	 * Registry service that supplies the locale, both JAXR managers, the predefined association
	 * types and the predefined model-state concepts. It is also passed to every LCStateImpl this
	 * class builds.
	 */
	private LCMRegistryServiceImpl m_lcmRs = null;
	private BusinessLifeCycleManager m_blcm = null;
	private BusinessQueryManager m_bqm = null;
	/**
	 * Cached copy of the scheme name; setDisplayName writes the scheme first and this field
	 * afterwards. It stays null for a newly created model until set.
	 */
	private InternationalString m_displayName = null;
	private InternationalString m_description = null;
	/**
	 * Backing scheme that every mutation writes to. equals, hashCode and toString rely on it being
	 * set, which both construction paths do.
	 */
	private ClassificationScheme m_lifeCycleModelTaxonomy = null;
	
	/**
	 * Kept as a list, so addEnabledTypes does not drop duplicates. Mutators keep it in step with
	 * the scheme's enabled-type associations.
	 */
	private Collection<Concept> m_enabledTypes = new ArrayList<Concept>();
	/**
	 * Insertion order matters: readLCModel fills this through orderStates, so the initial state
	 * comes first, followed by a depth-first walk.
	 */
	private Collection<LCState> m_states = new LinkedHashSet<LCState>();
	private LCState m_initialState = null;
	private Organization m_relatedToOrganization = null;
	private LCModel m_oldVersion = null;
	private Locale m_locale = null;
	
	/**
	 * These four flags mirror the scheme's model-state classifications. setModelState moves them
	 * and readLCModel sets them from the stored classifications. More than one can be true:
	 * retiring a superseded model leaves m_isSuperseded set, and removeEnabledTypes relies on this
	 * through its superseded-and-not-retired check.
	 */
	private boolean m_isInactive = false;
	private boolean m_isActive = false;
	private boolean m_isSuperseded = false;
	private boolean m_isRetired = false;
	
	/**
	 * True when the scheme has an lcm-enabled association to the lifecycle management taxonomy.
	 * That means the model governs lifecycle models themselves rather than ordinary types.
	 */
	private boolean m_isALCMForLCModels = false;//isLifecycleManagementLCM
	/**
	 * Set only by deleteModel after a successful deletion. checkIfDeleted then rejects further
	 * use.
	 */
	private boolean m_deleted = false;
	
	/**
	 * Name of the slot that stores "true" or "false"; setOrganization writes it and isGlobal reads
	 * it.
	 */
	private static final String GLOBAL_QNAME = "{http://namespaces.SyneNia.com/Schema}global";
	
	//Constructor to create a new LCModel instance, not to read an existing Lifecycle Model
	LCModelImpl(LCMRegistryServiceImpl lcmRs)
		throws LCMException {
		// Passing a null scheme sends the other constructor down the createNewLCModel path.
		this(lcmRs, null);
		
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl(adminMgr)");
	}
	
	LCModelImpl(LCMRegistryServiceImpl lcmRs, ClassificationScheme lcModelTaxonomy)
		throws LCMException {		
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl(adminMgr, lcModelTaxonomy)");
		
		// The service, locale and managers must be assigned before either branch runs, because
		// createNewLCModel and readLCModel use m_blcm, m_bqm, m_lcmRs and m_locale.
		m_lcmRs = lcmRs;
		m_locale = m_lcmRs.getLocale();
		m_blcm = m_lcmRs.getBusinessLifeCycleManager();
		m_bqm = m_lcmRs.getBusinessQueryManager();
		
		if ( lcModelTaxonomy == null ) {
			createNewLCModel();
		} else {
			readLCModel(lcModelTaxonomy);
		}
	} 
	
	/* Interface implementations 
	 * 
	 * @see LCModel
	 * 
	 * */	
	public InternationalString getDisplayName()
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getDisplayName()");
		
		checkIfDeleted();
		
		// Returns the cached value, not a fresh read of the scheme name.
		return m_displayName;
	}
	
	public InternationalString getDescription()
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getDescription()");
		
		checkIfDeleted();
		
		return m_description;
	}
	
	@Override
	public Collection<Concept> getEnabledTypes() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getEnabledTypes()");
		
		checkIfDeleted();
		
		// Returns the live internal list. Changes a caller makes to it do not add or remove the
		// matching associations on the scheme.
		return m_enabledTypes;
	}
	
	@Override
	public LCState getInitialState()
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getInitialState()");
		
		checkIfDeleted();
		
		return m_initialState;
	}
	
	@Override
	public Organization getOrganization() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getOrganization()");
		
		checkIfDeleted();
		
		return m_relatedToOrganization;
	}
	
	@Override
	public Collection<LCState> getStates()
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getStates()");
		
		checkIfDeleted();
		
		return m_states;
	}
	
	public void setDisplayName(InternationalString displayName)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setDisplayName(displayName)");
		
		checkIfDeleted();
		
		try {
			// The scheme is updated first. If the update throws, the cached field keeps its old
			// value, so the two never disagree.
			m_lifeCycleModelTaxonomy.setName(displayName);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		m_displayName = displayName;
	}
	
	public void setDescription(InternationalString description)
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setDescription(description)");
		
		checkIfDeleted();
		
		try {
			m_lifeCycleModelTaxonomy.setDescription(description);
			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		m_description = description;
	}
	
	public void setOrganization(Organization organization, boolean global)
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setOrganization(organization)");
		
		checkIfDeleted();
		
		try {
			// The old association is looked for only when an organization was already recorded. If
			// several relatedTo associations exist, the loop keeps only the last match, so only
			// that one is removed.
			if ( m_relatedToOrganization != null ) {
				//Remove old relatedTo association
				Association toRemove = null;
				Iterator associationsItr = m_lifeCycleModelTaxonomy.getAssociations().iterator();
				while ( associationsItr.hasNext() ) {
					Association association = (Association) associationsItr.next();
					if ( association.getAssociationType().equals(m_lcmRs.getRelatedToAssociationType()) ) {					
						toRemove = association;
					}
				}
				
				if ( toRemove != null ) {
					m_lifeCycleModelTaxonomy.removeAssociation(toRemove);
				}
			}
			
			// The organization is the association target; adding the association to the scheme
			// makes the scheme its source.
			Association relatedToAssociation = m_blcm.createAssociation(organization, m_lcmRs.getRelatedToAssociationType());
			m_lifeCycleModelTaxonomy.addAssociation(relatedToAssociation);
			
			//Set global slot
			Slot isGlobalSlot = m_lifeCycleModelTaxonomy.getSlot(GLOBAL_QNAME);
			// String concatenation gives "true" or "false", which isGlobal reads back with
			// Boolean.valueOf.
			String slotValue = "" + global;			
			if ( isGlobalSlot == null ) {
				isGlobalSlot = m_blcm.createSlot(GLOBAL_QNAME, slotValue, "boolean");
				m_lifeCycleModelTaxonomy.addSlot(isGlobalSlot);
			} else {
				// An existing slot gets its whole value list replaced by the single new value, so
				// a stale value never stays beside it.
				Collection<String> slotValues = new ArrayList<String>();
				slotValues.add(slotValue);
				isGlobalSlot.setValues(slotValues);
			}			
			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}		
		
		m_relatedToOrganization = organization;
	}
	
	public boolean addStates(Collection<LCState> states)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.addStates(states)");
		
		checkIfDeleted();
		
		try {
			Iterator<LCState> statesItr = states.iterator();
			while ( statesItr.hasNext() ) {
				// Each state concept becomes a child of the scheme. If one call throws, the
				// concepts already added stay on the scheme while m_states is left unchanged.
				m_lifeCycleModelTaxonomy.addChildConcept(statesItr.next().getStateConcept());
			}
			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		// Returns whether the set changed; states already present by equals do not count.
		return m_states.addAll(states);
	}
	
	public boolean addEnabledTypes(Collection<Concept> registryTypes)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.addEnabledTypes(registryTypes)");
		
		// With false, this path never turns off an existing LCM-for-LCM role; it only removes a
		// stale one when the flag is already off.
		return addEnabledTypes(registryTypes, false);		
	}
	
	public boolean addEnabledTypes(Collection<Concept> registryTypes, boolean enableAsLCMforLCM)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.addEnabledTypes(registryTypes, enableAsLCMforLCM)");
		
		checkIfDeleted();
		
		try {			
			// A null or empty collection skips the association work, but the LCM-for-LCM step
			// below still runs.
			if ( RegistryUtil.isNotEmpty(registryTypes) ) {
				// Conflicts with other models are checked only for an active model, and before any
				// association is created, so a conflict leaves the scheme untouched.
				if ( m_isActive ) 
					checkForActiveLCMsForEnabledTypes(registryTypes);
				
				Iterator<Concept> registryTypeItr = registryTypes.iterator();
				while ( registryTypeItr.hasNext() ) {
					Concept registryType = registryTypeItr.next();				
					
					// A rejected type throws after the earlier types' associations were already
					// added to the scheme. m_enabledTypes is unaffected because the addAll below
					// runs only after the whole loop.
					if ( !canBeLcmEnabled(registryType) ) {
						ErrorMessage errorMsg = new ErrorMessage("INMLFE0007", new Object[] {((SyneNiaInternationalString)
								registryType.getName()).getLocalStringValue(null)});
						throw new LCMException(errorMsg.getMessage(m_locale));
					}
					
					Association lcmEnabledAssoc = m_blcm.createAssociation(registryType, m_lcmRs.getLCMEnabledAssociationType());
					m_lifeCycleModelTaxonomy.addAssociation(lcmEnabledAssoc);
				}
				m_enabledTypes.addAll(registryTypes);
			}
			
			// Trace: if the model is already LCM-for-LCM, neither branch runs. If it is not and
			// the flag is true, it is enabled. If it is not and the flag is false,
			// disableAsLCMforLCM removes any leftover association.
			if ( !isLCMForLCM() && enableAsLCMforLCM ) {				
				enableAsLCMforLCM();
			} else if ( !isLCMForLCM() ) {
				disableAsLCMforLCM();
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		return true;//return value is not significant here
	}
	
	private void checkForActiveLCMsForEnabledTypes(Collection<Concept> registryTypes)
		throws LCMException {

        // The runtime manager reports, per type, a model that already applies to it within this
        // model's organization.
        Map<Concept, LCModel> applicableLCModels = m_lcmRs.getLCMRuntimeManager().getApplicableLCModels(registryTypes, getOrganization());
        if ( !applicableLCModels.isEmpty() ) {
            for (Concept concept : registryTypes) {
                LCModel model = applicableLCModels.get(concept);
                if (model == null)
                    continue;
                // A type with an existing model is rejected if that model is global or this model
                // is not global. So a type passes only when the existing model is non-global and
                // this one is global.
                if (model.isGlobal()) {
                    throw new LCMException(new ErrorMessage("INMLFE0018").getMessage(m_locale));
                } else if(!isGlobal()) {
                    throw new LCMException(new ErrorMessage("INMLFE0018").getMessage(m_locale));
                }
            }
        }
	}

	public boolean removeState(LCState state)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.removeState(state)");
		
		checkIfDeleted();
		
		try {
			// The state concept is removed from the scheme before the cached set. A failure there
			// leaves both unchanged.
			m_lifeCycleModelTaxonomy.removeChildConcept(state.getStateConcept());
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		return m_states.remove(state);
	}
	
	public void setInitialState(LCState state)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setInitialState(state)");
		
		checkIfDeleted();
		
		// Precondition: the state must already be in m_states, through addStates or readLCModel,
		// compared by equals.
		if ( !m_states.contains(state) ) 
			throw new LCMException(new ErrorMessage("INMLFE0008", new Object[] {state}).getMessage(m_locale));

		try {
			// Only one initialState association is kept. The old one is found by type, the last
			// match wins, and it is removed before the new one is added.
			if ( m_initialState != null ) {
				//Remove old initialState association
				Association associationToRemove = null; 
				Iterator lcmTaxonomyAssocsItr = m_lifeCycleModelTaxonomy.getAssociations().iterator();
				while ( lcmTaxonomyAssocsItr.hasNext() ) {
					Association assoc = (Association) lcmTaxonomyAssocsItr.next();
					if ( assoc.getAssociationType().equals(m_lcmRs.getInitialStateAssociationType()) )
						associationToRemove = assoc; 
				}
				
				if ( associationToRemove != null ) 
					m_lifeCycleModelTaxonomy.removeAssociation(associationToRemove);
			}
			
			Association initialStateAssoc = m_blcm.createAssociation(state.getStateConcept(), m_lcmRs.getInitialStateAssociationType());				
			m_lifeCycleModelTaxonomy.addAssociation(initialStateAssoc);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}	
		
		m_initialState = state;
	}
	
	/* 
	 * @see LCModel#setModelState(LCModelState)
	 * */
	@Override
	public void setModelState(LCModelState lcModelState) throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setModelState(lcModelState)");
		
		try {
			// INACTIVE is accepted only when no state flag is set. That holds for the fresh scheme
			// createNewLCModel builds, which is where this transition happens.
			if ( lcModelState.equals(LCModelState.INACTIVE) ) {
				if ( m_isActive || m_isInactive || m_isSuperseded || m_isRetired ) 
					throw newINMLFE0032(lcModelState);
				
				// Adds the classification rather than swapping it, since a new model has no state
				// classification yet.
				createClassification(m_lcmRs.getInactivePredefinedStateConcept());
				m_isInactive = true;
			} else if ( lcModelState.equals(LCModelState.ACTIVE) ) {				
				//Check if the model can be activated
				activable(lcModelState);	
				
				//change classification
				changeClassification(m_lcmRs.getInactivePredefinedStateConcept(), m_lcmRs.getActivePredefinedStateConcept());				
				m_isInactive = false;
				m_isActive = true;
			} else if ( lcModelState.equals(LCModelState.SUPERSEDED) ) {
				// Superseding requires an active model. changeClassification then swaps the active
				// classification for the superseded one.
				if ( !m_isActive ) 
					throw newINMLFE0032(lcModelState);
				
				changeClassification(m_lcmRs.getActivePredefinedStateConcept(), m_lcmRs.getSupersededPredefinedStateConcept());				
				m_isActive = false;
				m_isSuperseded = true;
			} else {//retired
				// Trace: from active, the active classification is swapped for retired. From
				// superseded, a retired classification is added next to the superseded one. From
				// any other state, only the flag is set and the scheme gets no classification.
				if ( m_isActive ) {
					changeClassification(m_lcmRs.getActivePredefinedStateConcept(), m_lcmRs.getRetiredPredefinedStateConcept());				
					m_isActive = false;
				} else if ( m_isSuperseded ) {					
					createClassification(m_lcmRs.getRetiredPredefinedStateConcept());
				}
				m_isRetired = true;
			}				
		} catch (JAXRException e) {
			throw new LCMException(e);
		}		
	}
	
	/**
	 * Either returns true or throws; it never returns false. setModelState calls it before
	 * switching to ACTIVE.
	 */
	public boolean activable(LCModelState lcModelState) throws LCMException {
		// Only an inactive model may become active, which blocks moves such as superseded or
		// retired to active.
		if ( !m_isInactive ) 
			throw newINMLFE0032(lcModelState);//Prevents a non-Inactive to Active state change
		
		// A model with no enabled types can only be activated when it governs lifecycle models.
		if ( getEnabledTypes().isEmpty() && !isLCMForLCM() ) 
			throw new LCMException(new ErrorMessage("INMLFE0027").getMessage(m_locale));
		
		VersioningUtil versioningUtil = new VersioningUtil(((SyneNiaConnection) m_lcmRs.getConnection()));
		RegistryObject olderActiveVersion = versioningUtil.getOlderActiveVersion(getModelClassificationScheme());
		// If an older version of this scheme is still active, activation is allowed only when that
		// version has a next state reached through the superseded link. The conflict check below
		// is skipped in that case.
		if ( olderActiveVersion != null ) {
			//Check if older version has Superseded --> active association
			if ( versioningUtil.getSupersededNextState(olderActiveVersion) != null ) {				
				return true;				
			} 
			throw new LCMException(new ErrorMessage("INMLFE0034").getMessage(m_locale));						
		} else {
			// A copy, so adding the extra concept below does not change m_enabledTypes.
			Collection<Concept> typesEnabledByThisModel = new ArrayList<Concept>(getEnabledTypes());
			// An LCM-for-LCM model is also checked against the concept stored under this fixed
			// registry key, in addition to its own enabled types.
			if ( m_isALCMForLCModels ) {
				try {
					typesEnabledByThisModel.add((Concept) m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-d365d156c97a"));
				} catch (JAXRException e) {
					throw new LCMException(e);
				}				
			}
			checkForActiveLCMsForEnabledTypes(typesEnabledByThisModel);
		}
		
		return true;
	}
	
	public boolean removeEnabledTypes(Collection<Concept> registryTypes)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.removeEnabledTypes(registryTypes)");
		
		// With false, removing types never clears the LCM-for-LCM role.
		return removeEnabledTypes(registryTypes, false);
	}
	
	@Override
	public boolean removeEnabledTypes(Collection<Concept> registryTypes, boolean disableAsLCMforLCM)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.removeEnabledTypes(registryTypes, disableAsLCMforLCM)");
				
		checkIfDeleted();
		
		try {
			LCModel lcModelForLCM = m_lcmRs.getLCMRuntimeManager().findLCMForLCM();
			// The whole procedure branches on whether any model in the registry currently acts as
			// LCM-for-LCM.
			boolean hasLCMForLCM = lcModelForLCM != null;
			if ( hasLCMForLCM ) {
				// In that case types can be removed only from a model that is not active and not
				// superseded-but-not-retired.
				if ( m_isActive || ( m_isSuperseded && !m_isRetired ) ) 
					throw new LCMException(new ErrorMessage("INMLFE0030", LCMConstants.PREDEFINED_STATE_ACTIVE_CONCEPT_VALUE).getMessage(m_locale));
				
				if ( RegistryUtil.isNotEmpty(registryTypes) ) {
					// Instance cleanup is skipped when a newer version of this model is active;
					// only the associations are removed.
					if ( !isOlderVersionOfActiveModel() ) {
						// One unattached classification is built per child state concept and used
						// only as query criteria. With orAllKeys, an object matches if it carries
						// any one of them.
						Collection<Classification> classifications = new ArrayList<Classification>();
						Collection childrenConcepts = m_lifeCycleModelTaxonomy.getChildrenConcepts();
						Iterator iter = childrenConcepts.iterator();
						while (iter.hasNext()) {
							Concept stateConcept = (Concept) iter.next();
							classifications.add(m_blcm.createClassification(stateConcept));
						}
						Set<String> objectTypeValues = new HashSet<String>(4);
						Iterator<Concept> registryTypesItr = registryTypes.iterator();
						while (registryTypesItr.hasNext()) {
							Concept type = registryTypesItr.next();
							// Virtual types are searched through the value of their native base
							// type, since getNativeType reads the base type from the virtual type
							// description.
							if(isLCMEnabledVirtualType(type)) {
								Concept nativeType = getNativeType(type);
								objectTypeValues.add(nativeType.getValue());
							} else {
								objectTypeValues.add(type.getValue());
							}
						}
						Collection<String> findQualifiers = new ArrayList<String>(4);
						findQualifiers.addAll(SyneNiaQueryManager.NO_SORT_QUALIFIER);
						findQualifiers.add("orAllKeys");		
						Collection iRosUsingThisModel = ((SyneNiaQueryManager) m_bqm).findObjects(findQualifiers, objectTypeValues, null, null, classifications, null, null).getCollection();
		
						Collection<RegistryObject> objectsToSave = new ArrayList<RegistryObject>();
						Iterator iRosItr = iRosUsingThisModel.iterator();
						while (iRosItr.hasNext()) {
							RegistryObject iro = (RegistryObject) iRosItr.next();
		
							Classification classificationToRemove = null;
							Collection iroClassifications = iro.getClassifications();
							Iterator iroClassificationsItr = iroClassifications.iterator();
							while(iroClassificationsItr.hasNext()) {
								Classification iroClassific = (Classification) iroClassificationsItr.next();
								ClassificationScheme cScheme = iroClassific.getClassificationScheme();
								// Schemes are compared by key id. The first classification from
								// this model's scheme is the one removed.
								if(cScheme != null && cScheme.getKey().getId().equals(getModelClassificationScheme().getKey().getId())) {
									classificationToRemove = iroClassific;
									break;
								}
							}
							if (classificationToRemove != null) {
								try {
									iro.removeClassification(classificationToRemove);
								}
								catch (LockNotAvailableException lnaExp) {
									s_logger.debug("LockNotAvailable exception for the RO "+iro.getKey().getId(), lnaExp);
								}
								objectsToSave.add(iro);
							}
						}
						// All changed objects are saved in one batch call, and only if at least
						// one changed.
						if(!objectsToSave.isEmpty()) {
							m_blcm.saveObjects(objectsToSave);
						}
					}
				}
				// Here the associations are removed only after the instances are handled, which is
				// the reverse of the other branch.
				removeLCMEnabledAssociations(registryTypes, disableAsLCMforLCM);
			} else {
				// Every object found through findAllObjectsUsingThisModel loses its state
				// classification from this model, and they are all saved together.
				removeLCMEnabledAssociations(registryTypes, disableAsLCMforLCM);
				Collection iRos = findAllObjectsUsingThisModel();
				Iterator iRosItr = iRos.iterator();
				while ( iRosItr.hasNext() ) {
					RegistryObject ro = (RegistryObject) iRosItr.next();
					removeStateClassification(ro);
				}
				if ( !iRos.isEmpty() ) {
					m_blcm.saveObjects(iRos);
				}
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		return true;//return value is not significant here
	}

	private void removeStateClassification(RegistryObject ro)
	throws JAXRException, LCMException {
		// Uses the last classification whose concept is one of this model's state concepts.
		Classification toRemove = null;
		Collection<Classification> roClassifics = ro.getClassifications();
		for ( Classification classific : roClassifics ) {
			Concept classificationCpt = classific.getConcept();
			// getStateConcepts is rebuilt on every iteration and goes through getStates, so it
			// also throws once the model is deleted.
			if ( classificationCpt != null && getStateConcepts().contains(classificationCpt) ) {
				toRemove = classific;
			} 
		}
		
		ro.removeClassification(toRemove);
	}

	private Collection<Concept> getStateConcepts() throws LCMException {
		Collection<Concept> stateConcepts = new ArrayList<Concept>();		
		Collection<LCState> states = getStates();
		for (LCState state : states) {
			Concept stateConcept = state.getStateConcept();
			// States without a concept are skipped rather than added as null.
			if ( stateConcept != null ) 
				stateConcepts.add(stateConcept);
		}
		
		return stateConcepts;
	}
	
	private Concept getNativeType(Concept virtualTypeConcept) 
		throws JAXRException {
		// The cast assumes a virtual type; the only caller checks isLCMEnabledVirtualType first.
		SyneNiaTypeDescription typeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(virtualTypeConcept.getValue());
		return ((SyneNiaVirtualTypeDescription) typeDescription).getBaseType().getConcept();
	}
	
	private boolean isOlderVersionOfActiveModel() 
		throws LCMException {
		VersioningUtil versioningUtil = new VersioningUtil(((SyneNiaConnection) m_lcmRs.getConnection()));
		// True when the versioning utility finds an active version newer than this scheme.
		RegistryObject newerActiveVersion = versioningUtil.getNewerActiveVersion(getModelClassificationScheme());
		if ( newerActiveVersion != null )
			return true;
		
		return false;
	}
	
	@Override
	public boolean isGlobal() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.isGlobal()");
		
		checkIfDeleted();
		
		try {
			Slot isGlobalSlot = m_lifeCycleModelTaxonomy.getSlot(GLOBAL_QNAME);
			// A missing slot means not global.
			if ( isGlobalSlot == null ) 
				return false;
			
			String slotValue = (String) RegistryUtil.getFromCollection(isGlobalSlot.getValues());
			
			// Boolean.valueOf returns true only for "true" in any letter case; any other value,
			// including null, gives false.
			return Boolean.valueOf(slotValue).booleanValue();
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	@Override
	public boolean isLCMForLCM() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.isLCMForLCM()");
		
		checkIfDeleted();
		
		return m_isALCMForLCModels;
	}
	
	@Override
	public void validate()
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.validate()");
		
		checkIfDeleted();
		
		// Checks run in a fixed order: initial state, reachability, presence of an end state, then
		// organization. The first failure throws.
		if ( m_initialState == null )
			throw new LCMException(new ErrorMessage("INMLFE0004").getMessage(m_locale));
		
		boolean endStateFound = false;
		// Validate if all the states are reachable
		Collection<LCState> reachableStates = getStatesReachableFromInitialState();
		
		// An end state is any state with an empty next-state collection; one is enough.
		Iterator<LCState> statesItr = m_states.iterator();
		while ( statesItr.hasNext() ) {
			LCState state = statesItr.next();
			Collection<LCState> nextStates = state.getNextStates();
			if ( nextStates.isEmpty() ) 
				endStateFound = true;			
		}
		
		// Unreachable state names are collected in m_states order and reported together in a
		// single error.
		if ( !reachableStates.containsAll(m_states) ) {
			Collection<String> unreachableStates = new ArrayList<String>();
			for (LCState state : m_states) {
				if ( !reachableStates.contains(state) ) 
					unreachableStates.add(state.getName());
			}
			
			ErrorMessage errorMsg = new ErrorMessage("INMLFE0005", new Object[] {unreachableStates});
			throw new LCMException(errorMsg.getMessage(m_locale));
		}
		
		if ( !endStateFound ) 
			throw new LCMException(new ErrorMessage("INMLFE0006").getMessage(m_locale));
		
		//Validate if there is a organization has set
		if ( m_relatedToOrganization == null ) 
			throw new LCMException(new ErrorMessage("INMLFE0010").getMessage(m_locale));		
	}
	
	private Collection<LCState> getStatesReachableFromInitialState()
		throws LCMException {
		Collection<LCState> reachableStates = new HashSet<LCState>();
		// Starts a depth-first walk that collects every state reachable from the initial state.
		addReachableStates(m_initialState, reachableStates); //call the recursive method
		
		return reachableStates;
	}
	
	private void addReachableStates(LCState initialState, Collection<LCState> reachableStates)
		throws LCMException {
		// The visited check stops cycles. Trace A to B and B to A: A is added, B is visited and
		// added, the walk returns to A and stops there.
		if ( reachableStates.contains(initialState) ) 
			return;
		
		reachableStates.add(initialState);
		
		Collection<LCState> nextStates = initialState.getNextStates(); 
		if ( nextStates == null || nextStates.isEmpty() ) {
			return;
		}
		
		for (LCState nextState : nextStates) 
			addReachableStates(nextState, reachableStates);
	}

	@Override
	public ClassificationScheme getModelClassificationScheme()
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getModelClassificationScheme()");
		
		checkIfDeleted();
		
		return m_lifeCycleModelTaxonomy;
	}
	
	@Override
	public boolean equals(Object other) {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.equals(Object)");
		
		if ( this == other ) 
			return true;
		
		if ( other instanceof LCModelImpl ) {
			try {
				// Compares the backing schemes through the other's getter. If the other model is
				// deleted, the getter throws, which is logged as a warning and treated as not
				// equal.
				return m_lifeCycleModelTaxonomy.equals(((LCModelImpl) other).getModelClassificationScheme());
			} catch (LCMException e) {
				s_logger.warn("LCModelImpl.equals: unexpected exception " + e);
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.hashCode()");
		
		// Uses the same scheme as equals, so the two stay consistent.
		return m_lifeCycleModelTaxonomy.hashCode();
	}
		
	@Override
	public String toString() {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.toString()");
		
		return m_lifeCycleModelTaxonomy.toString();
	}
	
	void setOldVersion(LCModel lcModel) {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.setOldVersion()");
		
		m_oldVersion = lcModel;
	}
	
	boolean hasOldVersion() {		
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.hasOldVersion()");
		
		// True only after setOldVersion stored a non-null model. readLCModel sets the field
		// directly when it finds a superseded association.
		return m_oldVersion != null;
	}
	
	public LCModel getOldVersion() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.getOldVersion()");
		
		checkIfDeleted();
		
		return m_oldVersion;
	}
	
	void saveModel()
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.saveModel()");
		
		try {
			Collection<ClassificationScheme> objectsToSave = new ArrayList<ClassificationScheme>();
			objectsToSave.add(m_lifeCycleModelTaxonomy);
			
			// Only the backing scheme is passed to the save call; no other object is saved here.
			m_blcm.saveClassificationSchemes(objectsToSave);
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	public void deleteModel()
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.deleteModel()");
		// m_deleted is set only after deleteModelInternal returns. If deletion throws, the
		// instance stays usable.
		deleteModelInternal();
		m_deleted = true;
	}
	
	BulkResponse deleteModelInternal()
		throws LCMException{		
		try{
			Collection<Key> objectsToDelete = new HashSet<Key>();

			JAXRAccessor registryAccessor = new JAXRAccessor((SyneNiaConnection) m_lcmRs.getConnection());
			VersionManager versionManager = VersionManagerFactory.getInstance(registryAccessor);
			
			// Forced purge is switched on before any purge call. purge on the scheme with 0
			// returns the version keys to delete.
			versionManager.setForceTargetPurge(true);
			
			objectsToDelete.addAll(versionManager.purge(m_lifeCycleModelTaxonomy, 0));
			
			// Only the current version's child concepts are walked. For each one, its purged older
			// versions are added, along with the keys of instance state classifications that point
			// at those versions.
			Collection childConcepts = m_lifeCycleModelTaxonomy.getChildrenConcepts();
			// Collects current and older state concepts, so policies referring to any version of a
			// state are found.
			Collection<Concept> allStateConcepts = new HashSet<Concept>();
			allStateConcepts.addAll(childConcepts);
			Iterator childConceptsItr = childConcepts.iterator();
			while (childConceptsItr.hasNext()) {				
				Concept childConcept = (Concept) childConceptsItr.next();
				Collection olderVersionsOfChildConcept = versionManager.purge(childConcept, 0);
				if ( olderVersionsOfChildConcept != null && !olderVersionsOfChildConcept.isEmpty() ) {
					objectsToDelete.addAll(olderVersionsOfChildConcept);
					Collection classificationKeysOfIROs = getClassificationKeysOfClassifiedIROs(olderVersionsOfChildConcept);
					if ( !classificationKeysOfIROs.isEmpty() ) 
						objectsToDelete.addAll(classificationKeysOfIROs);
					allStateConcepts.addAll(getStateConcepts(olderVersionsOfChildConcept));
				}
			}
			
			// Policies are looked up before deletion, because both lookups go through associations
			// to the state concepts that the delete removes.
			Collection<Policy> activePoliciesUsingModelStates = findActivePoliciesUsingModelStates(allStateConcepts);
						
			BulkResponse response = m_blcm.deleteObjects(objectsToDelete);				
			// Suspension runs only after the delete call returns, so a failed delete suspends
			// nothing.
			suspendActivePolicies(activePoliciesUsingModelStates);
			
			return response; 
			
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (VersionException e) {
			throw new LCMException(e);
		}
	}
	
	/*
	 * Deletes only this (newest) version of the model unless purge is requested.
	 * */
	BulkResponse deleteModelInternal(boolean purge)
	throws LCMException{
		// purge delegates to the full version purge above; otherwise only the latest version is
		// deleted.
		if ( purge ) 
			return deleteModelInternal();
		
		try {
			Collection<Key> objectsToDelete = new HashSet<Key>();			
			JAXRAccessor registryAccessor = new JAXRAccessor((SyneNiaConnection) m_lcmRs.getConnection());
			VersionManager versionManager = VersionManagerFactory.getInstance(registryAccessor);			
			versionManager.setForceTargetPurge(true);
			
			// Non-purge deletion is allowed only on the latest version of the scheme; otherwise
			// INMLFE0041 is thrown.
			boolean isModelMaxVersion = versionManager.isMaxVersionObject(m_lifeCycleModelTaxonomy);
			if ( !isModelMaxVersion )
				throw new LCMException(new ErrorMessage("INMLFE0041").getMessage(m_locale));
			
			// The delete set is the scheme, each child state concept, and every policy association
			// that targets one of those states.
			objectsToDelete.add(m_lifeCycleModelTaxonomy.getKey());
			
			Collection<String> statesIDs = new ArrayList<String>();
			
			Collection childConcepts = m_lifeCycleModelTaxonomy.getChildrenConcepts();
			Collection<Concept> allStateConcepts = new HashSet<Concept>();
			allStateConcepts.addAll(childConcepts);
			Iterator childConceptsItr = childConcepts.iterator();
			while (childConceptsItr.hasNext()) {				
				Concept childConcept = (Concept) childConceptsItr.next();
				
				objectsToDelete.add(childConcept.getKey());
				statesIDs.add(childConcept.getKey().getId());
			}
			
			// Policy associations must be deleted together with the states they target, or they
			// would be left pointing at deleted concepts.
			Collection<Association> policyAssociations = getPolicyStatesAssociations(statesIDs);
			
			for (Association policyAssociation : policyAssociations) {
				objectsToDelete.add(policyAssociation.getKey());
			}
			
			//Suspend the active policies
			Collection<Policy> activePoliciesUsingModelStates = findActivePoliciesUsingModelStates(allStateConcepts);
			
			BulkResponse response = m_blcm.deleteObjects(objectsToDelete);
			suspendActivePolicies(activePoliciesUsingModelStates);
			
			return response; 
			
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (VersionException e) {
			throw new LCMException(e);
		}
	}
	
	/* END OF INTERFACE IMPLEMENTATIONS */
	
	/* 
	 * ###########################################################################
	 *	Below are the helper methods used inside this class!		
	 * ###########################################################################
	 * */
		
	private Collection<Policy> findActivePoliciesUsingModelStates(Collection<Concept> allStateConcepts)
	 	throws LCMException {
		// A HashSet merges policies that both searches return, as far as Policy equality allows.
		Collection<Policy> policies = new HashSet<Policy>();
		try {
			
			// A null or empty collection gives an empty result without any query.
			if ( RegistryUtil.isNotEmpty(allStateConcepts) ) {
				policies.addAll(findActivePoliciesUsingStatesAsParameters(allStateConcepts));
				policies.addAll(findActivePoliciesUsingStatesForPrePostStateChange(allStateConcepts));
			}
			
			return policies;
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (PolicyException e) {
			throw new LCMException(e);
		}
	}

	private Collection<Policy> findActivePoliciesUsingStatesForPrePostStateChange(Collection<Concept> allStateConcepts)
	throws JAXRException, LCMException, PolicyException {			

		PolicyQueryManager pqm =  PolicyManagerFactory
		.getPolicyQueryManager(m_lcmRs.getConnection());	

	
		Collection<String> targetObjectIds = new ArrayList<String>();
		for (Concept stateConcept : allStateConcepts) {
			String id = stateConcept.getKey().getId();
			targetObjectIds.add(id);	
		}

		// Finds policies linked to any of the states through either of the two fixed association
		// types.
		Collection policiesUsingStates = getStatesReferencingPolicies(targetObjectIds);

		Collection<Policy> activePoliciesToSuspend = new ArrayList<Policy>();

		for (Iterator iterator = policiesUsingStates.iterator(); iterator
		.hasNext();) {
			SyneNiaRegistryObject policyRO = (SyneNiaRegistryObject) iterator.next();

			//Find the LCModelState-Policy association for prestate change
			Collection<Concept> associatedObjectsForPreStateChange = getAssociatedObjects(policyRO, "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9");

			//Find the LCModelState-Policy association for poststate change
			Collection<Concept> associatedObjectsForPostStateChange = getAssociatedObjects(policyRO, "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24");

			// A policy qualifies only if all of its targets for one association type are among the
			// given states. Example: pre-change targets {S1,S2} against states {S1,S2,S3} qualify;
			// {S1,S4} qualify only if the post-change set does.
			if ((RegistryUtil.isNotEmpty(associatedObjectsForPreStateChange) && allStateConcepts
					.containsAll(associatedObjectsForPreStateChange))
					|| (RegistryUtil.isNotEmpty(associatedObjectsForPostStateChange) && allStateConcepts
							.containsAll(associatedObjectsForPostStateChange))) {
				
				Policy policy = pqm.getPolicy(policyRO.getKey().getId());

				// Only policies that exist and are currently active are returned, since those are
				// the ones suspendActivePolicies acts on.
				if (policy != null && policy.isActive()) {
					activePoliciesToSuspend.add(policy);
				}

			}

		}

		return activePoliciesToSuspend;
	}

	private Collection<SyneNiaRegistryObject> getStatesReferencingPolicies(
			Collection<String> targetObjectIds) throws JAXRException {
		Collection<Concept> associationTypes = new ArrayList<Concept>();			

		// Both association-type concepts are loaded by fixed keys. The search then returns Policy
		// objects associated to any of the target ids through either type.
		Concept preStateChangeAssociationType = (Concept) m_bqm.getRegistryObject("uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9", "Concept");

		Concept postStateChangeAssociationType = (Concept) m_bqm.getRegistryObject("uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24", "Concept");
		associationTypes.add(preStateChangeAssociationType);
		associationTypes.add(postStateChangeAssociationType);

		BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(SyneNiaQueryManager.NO_SORT_QUALIFIER, "{http://namespaces.SyneNia.com/Schema}Policy", targetObjectIds, associationTypes);
		return response.getCollection();
	}

	private Collection<Association> getPolicyStatesAssociations(Collection<String> targetObjectIds) throws JAXRException {
		Collection<Association> targetAssociations = new ArrayList<Association>();

		Collection<SyneNiaRegistryObject> policies = getStatesReferencingPolicies(targetObjectIds);

		for (SyneNiaRegistryObject policyRO : policies) {
			Collection<Association> assocs = policyRO.getAssociations();
			for (Association assoc : assocs) {
				RegistryObject target = assoc.getTargetObject(); 
				// Keeps associations of any type whose target key id is one of the state ids. The
				// caller uses them to delete policy links.
				if ( target != null && targetObjectIds.contains(target.getKey().getId()) ) 
					targetAssociations.add(assoc);				
			}
		}

		return targetAssociations;
	}

	private Collection<Concept> getAssociatedObjects(SyneNiaRegistryObject policyRO, String associationTypeKey) throws JAXRException {
		Collection<Concept> targetObjects = new ArrayList<Concept>();			
		Collection associations = policyRO.getAssociations();

		for (Iterator iterator = associations.iterator(); iterator.hasNext();) {
			SyneNiaAssociation assoc = (SyneNiaAssociation) iterator.next();				 
			// The association type is matched by key id, and each target is cast to Concept.
			if ( associationTypeKey.equals(assoc.getAssociationType().getKey().getId())) {
				targetObjects.add((Concept) assoc.getTargetObject());
			}
		}
		return targetObjects;
	}
	
	private Collection<Policy> findActivePoliciesUsingStatesAsParameters(Collection<Concept> allStateConcepts)
	 	throws JAXRException, LCMException, PolicyException {			
		
		Collection<Concept> associationTypes = new ArrayList<Concept>();			

		// First finds policy parameters linked to the states through the fixed association type,
		// then the policies that use those parameters.
		Concept usesAssociationType = (Concept) m_bqm.getRegistryObject("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87", "Concept");
		associationTypes.add(usesAssociationType);
		Collection<String> targetObjectIds = new ArrayList<String>();
		for (Concept stateConcept : allStateConcepts) {
			String id = stateConcept.getKey().getId();
			targetObjectIds.add(id);	
		}
		
		BulkResponse response = ((SyneNiaQueryManager) m_bqm).findObjectsByAssociation(
				SyneNiaQueryManager.NO_SORT_QUALIFIER, "{http://namespaces.SyneNia.com/Schema}PolicyParameter", targetObjectIds, associationTypes);
		
		Collection policyParameters = response.getCollection();
		
		Collection<Policy> policies = new ArrayList<Policy>();
        // The predicate query runs only when at least one parameter was found, so an empty target
        // list never reaches constructPredicateForUsedParameter.
        if ( RegistryUtil.isNotEmpty(policyParameters) ) 
        {
        	policies=getActivePoliciesForGivenParameters(policyParameters);        
        } 
        return policies;
	}

	private void suspendActivePolicies(Collection<Policy> policies)
			throws JAXRException, LCMException {
		LCMRuntimeManager lcmRuntimeManager = m_lcmRs
			.getLCMRuntimeManager();
		for (Policy policy : policies) {
			// For each active policy, the next states of its current lifecycle state are scanned
			// for the fixed state key. A match moves the policy there; with no match the policy is
			// left unchanged.
			if(policy.isActive()){ 
			SyneNiaRegistryObject policyRO = policy.getJAXRObject();
			LCRegistryObjectState lcState = lcmRuntimeManager.getLCState(policyRO);
			Collection<LCState> nextStates = lcState.getNextStates();
			
			//Move the policy to the suspended state
			for (LCState nextState : nextStates) {		
				if("uddi:d15e6b29-14f2-11dd-860f-a0f3f1ffa371".equals(nextState.getStateConcept().getKey().getId())){			
				lcmRuntimeManager.setLCState(policyRO, nextState);
			}
			}
			}
		}
	}

	private Collection<Policy> getActivePoliciesForGivenParameters(
			Collection policyParameters) throws JAXRException, PolicyException {
		Collection<Policy> policies = new ArrayList<Policy>();
		PolicyQueryManager pqm = PolicyManagerFactory
				.getPolicyQueryManager(m_lcmRs.getConnection());	

		SyneNiaQueryManager queryManager = (SyneNiaQueryManager) m_bqm;
		// Builds a business query over Policy objects and filters it with the predicate from
		// constructPredicateForUsedParameter.
		SyneNiaBusinessQuery businessQuery = queryManager.createSyneNiaBusinessQuery("{http://namespaces.SyneNia.com/Schema}Policy", SyneNiaQueryManager.NO_SORT_QUALIFIER);
		
		StringBuilder predicateForAssociationToParameter = constructPredicateForUsedParameter(policyParameters);
		businessQuery.addPredicate(predicateForAssociationToParameter.toString());
		
		BulkResponse response = businessQuery.execute();		
		Collection collection = response.getCollection();
		for (Iterator iterator = collection.iterator(); iterator.hasNext();) {			
			RegistryObject policyRO = (RegistryObject) iterator.next();
			Policy policy = pqm.getPolicy(policyRO.getKey().getId());
			// Policies that cannot be loaded or are not active are skipped.
			if ( policy != null && policy.isActive() )
				policies.add(policy);
		}
		return policies;
	}

	private StringBuilder constructPredicateForUsedParameter(
			Collection policyParameters) throws JAXRException {
		StringBuilder predicateForAssociationToParameter = new StringBuilder(256);
		predicateForAssociationToParameter.append("$ro/cs:associations/cs:association[")
		.append("cs:associationType='")
		.append("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87")
		.append("' and ")
		.append("cs:associations/cs:association[")
		.append("cs:associationType='")
		.append("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87")
		.append("' and cs:targetObject = (");
		// index only controls the separator. Example: two parameters with keys k1 and k2 end the
		// predicate with ('k1' , 'k2')]].
		int index = 0;
		for(Iterator iterator = policyParameters.iterator(); iterator.hasNext();) {
			SyneNiaRegistryObject policyParameter = (SyneNiaRegistryObject) iterator.next();
			if ( index != 0 ) {
				predicateForAssociationToParameter.append(" , ");
			}
			predicateForAssociationToParameter.append('\'');
			predicateForAssociationToParameter.append(policyParameter.getKey().getId());
			predicateForAssociationToParameter.append('\'');			
			index++;
		}
		predicateForAssociationToParameter.append(")]]");
		return predicateForAssociationToParameter;
	}

	/**
	 * Returns the keys of state classifications on instances that are still classified with one of
	 * the purged older state versions.
	 */
	private Collection getClassificationKeysOfClassifiedIROs(Collection olderVersionsOfChildConcept)
		throws JAXRException, LCMException{
		Collection<Key> classificationKeys = new ArrayList<Key>(16);						
		
		// The purged keys are turned back into concepts, and anything that is not a Concept is
		// dropped.
		Collection<Concept> stateConcepts =	getStateConcepts(olderVersionsOfChildConcept);
		if ( !stateConcepts.isEmpty() ) {
			// The search covers asset types, minus those enabled by a newer active version of this
			// model.
			Collection<String> allObjectTypes = getAllAssetTypesExceptNewerActiveModelEnabledTypes();
				
			Collection<Classification> classifications = constructClassificationsToModelStates(stateConcepts);				
				
			Collection<String> findQualifiers = new ArrayList<String>();
			findQualifiers.add("orAllKeys");
			findQualifiers.addAll(SyneNiaQueryManager.NO_SORT_QUALIFIER);
				
			BulkResponse bulkResponse = ((SyneNiaQueryManager) m_bqm).findObjects(
					findQualifiers, allObjectTypes, null, null, classifications, null, null);
				
			Collection iros = bulkResponse.getCollection();
			LCMRuntimeManagerImpl lcmRuntimeManager = (LCMRuntimeManagerImpl) m_lcmRs.getLCMRuntimeManager();
				
			for (Iterator iterator = iros.iterator(); iterator.hasNext();) {
				RegistryObject iro = (RegistryObject) iterator.next();					
				// The runtime manager supplies each object's lifecycle state classification. Only
				// those whose concept is one of the old state concepts are collected.
				Classification stateClassification = lcmRuntimeManager.getLCStateClassification(iro);
				if( stateClassification != null ) {
					final Concept state = stateClassification.getConcept();
					if ( stateConcepts.contains(state) )
						classificationKeys.add(stateClassification.getKey());	
				}
			} 
		}
		
		return classificationKeys;
	}

	private Collection<String> getAllAssetTypesExceptNewerActiveModelEnabledTypes() throws LCMException, JAXRException {
		Collection<Concept> allAssetTypeConcepts = getAllAssetTypeConcepts();
		
		VersioningUtil versioningUtil = new VersioningUtil(((SyneNiaConnection) m_lcmRs.getConnection()));
		
		RegistryObject newerActiveVersion = versioningUtil.getNewerActiveVersion(getModelClassificationScheme());
		if ( newerActiveVersion != null ) {
			LCModel newerActiveModel = m_lcmRs.getLCMRuntimeManager().getLCModel(newerActiveVersion.getKey().getId());
			Collection<Concept> enabledTypes = newerActiveModel.getEnabledTypes();
			
			// removeAll relies on Concept equality between the two collections.
			allAssetTypeConcepts.removeAll(enabledTypes);
		}
		
		Collection<String> objectTypeValues = new ArrayList<String>(32);
		Iterator<Concept> typesItr = allAssetTypeConcepts.iterator();
		while ( typesItr.hasNext() ) {
			Concept type = typesItr.next();
			objectTypeValues.add(type.getValue());
		}
		
		return objectTypeValues;
	}

	private Collection<Concept> getAllAssetTypeConcepts() throws JAXRException {
		// Asset types are the children of the scheme under this fixed key that carry the same
		// fixed classification canBeLcmEnabled checks.
		ClassificationScheme objectTypeScheme = (ClassificationScheme) m_bqm.getRegistryObject("uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350");
		
		Collection<Concept> assetTypes = new ArrayList<Concept>();
		Collection<Concept> concepts = objectTypeScheme.getChildrenConcepts();
		
		if ( concepts != null ) {
			for (Concept concept : concepts) {
				if ( ((SyneNiaRegistryObject)concept).isClassifiedWith("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb") ) {
					assetTypes.add(concept);
				}
			}
		}
		
		return assetTypes;
	}
	
		
	private Collection<Classification> constructClassificationsToModelStates(
			Collection<Concept> stateConcepts) throws JAXRException,
			InvalidRequestException {
		// The classifications are not attached to any object; callers use them only as find
		// criteria.
		Collection<Classification> classifications = new ArrayList<Classification>(16);	
		for ( Concept stateConcept : stateConcepts ) {
			Classification stateClassification = m_blcm.createClassification(stateConcept); 
			classifications.add(stateClassification);
		}
		return classifications;
	}
	
	private Collection<Concept> getStateConcepts(
			Collection olderVersionsOfChildConcept) throws JAXRException {
		Collection<Concept> stateConcepts = new ArrayList<Concept>();			
		for (Iterator iterator = olderVersionsOfChildConcept.iterator(); iterator.hasNext();) {
			// Each element is treated as a Key and loaded one at a time.
			Key stateConceptKey = (Key) iterator.next();
			RegistryObject ro = m_bqm.getRegistryObject(stateConceptKey.getId());
			if ( ro instanceof Concept ) 
				stateConcepts.add((Concept) ro);
		}
		return stateConcepts;
	}
	
	private Collection findAllObjectsUsingThisModel() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() ) 
			s_logger.debug("LCModelImpl.findAllObjectsUsingThisModel()");
		
		try {
			//find all ROs using this LC Model
			Collection<Classification> classifications = new ArrayList<Classification>();
			// One query classification per cached state, so objects classified with any state of
			// this model match under orAllKeys.
			Iterator<LCState> statesItr = getStates().iterator();
			while ( statesItr.hasNext() ) 
				classifications.add(m_blcm.createClassification(statesItr.next().getStateConcept()));
			
			return getClassifiedIROs(classifications);			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	private Collection getClassifiedIROs(Collection<Classification> classifications) 
	throws LCMException, JAXRException{
		
		Collection<String> findQualifiers = new ArrayList<String>();
		// Unlike the other searches, no no-sort qualifier is added here.
		findQualifiers.add("orAllKeys");
		
		Collection<Concept> enabledTypes = getEnabledTypes();
		
		Collection<String> enabledTypesAsString = new ArrayList<String>();
		// With no enabled types, an empty type list is passed to the search.
		if ( RegistryUtil.isNotEmpty(enabledTypes) ) {
			for (Concept concept : enabledTypes) {
				enabledTypesAsString.add(concept.getValue());
			}
		}

		BulkResponse br = ((SyneNiaQueryManager) m_bqm).findObjects(findQualifiers, enabledTypesAsString, null, null, classifications, null, null);
		
		return br.getCollection();
	}
	
	
	
	private void removeLCMEnabledAssociations(Collection types, boolean disableAsLCMforLCM) 
		throws LCMException{
		if ( s_logger.isDebugEnabled() ) 
			s_logger.debug("LCModelImpl.removeLCMEnabledAssociations(types)");
		
		try {
			// A null collection skips association removal, but the LCM-for-LCM step below still
			// runs.
			if ( types != null ) {
				Collection associations = m_lifeCycleModelTaxonomy.getAssociations();
				Collection<Association> associationsToRemove = new ArrayList<Association>();
				Iterator associationsItr = associations.iterator();
				while ( associationsItr.hasNext() ) {
					Association association = (Association) associationsItr.next();					
					// Only lcm-enabled associations whose target is contained in the given
					// collection are removed, matched with contains.
					if ( association.getAssociationType().equals(m_lcmRs.getLCMEnabledAssociationType()) && types.contains(association.getTargetObject()) ) {
						associationsToRemove.add(association);
					}
				}
				
				if ( !associationsToRemove.isEmpty() )
					m_lifeCycleModelTaxonomy.removeAssociations(associationsToRemove);
				
				m_enabledTypes.removeAll(types);
			}						
			
			if ( isLCMForLCM() && disableAsLCMforLCM ) {
				disableAsLCMforLCM();
			}			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	private void checkIfDeleted()
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.checkIfDeleted()");
		
		// m_deleted is set only by deleteModel, so after deletion every method that calls this
		// throws INMLFE0026.
		if ( m_deleted ) 
			throw new LCMException(new ErrorMessage("INMLFE0026").getMessage(m_locale));
	}
	
	private boolean canBeLcmEnabled(Concept registryType)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.canBeLcmEnabled(registryType)");
		
		try {
			//First check if this is policy
			if ( registryType.equals(m_lcmRs.getPolicyInstance()) ) 
				return true;
			
			//then check if this is an asset type
			if ( ((SyneNiaRegistryObject) registryType).isClassifiedWith("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb") )
					return true;

            //otherwise check if this is LCM enabled virtual type
            if ( !isLCMEnabledVirtualType(registryType) )
            	return false;

		} catch (JAXRException e) {
			throw new LCMException(e);
		}
		
		return true;
	}
	
	private boolean isLCMEnabledVirtualType(Concept registryType)
	throws JAXRException{
		// Reads the type description by the concept's value and reports whether it is virtual.
		SyneNiaTypeDescription typeDescription = ((SyneNiaQueryManager) m_bqm).getTypeDescription(registryType.getValue());
		return typeDescription.isVirtualType();
	}
	
	private void enableAsLCMforLCM() 
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.enableAsLCMforLCM()");
		
		try{
			// Enabling requires the registry service's version check to pass; otherwise INMLFE0011
			// is thrown.
			if ( !m_lcmRs.isSyneNiaGEVersion() )
				throw new LCMException(new ErrorMessage("INMLFE0011").getMessage(m_locale));
			
			Association lcmEnabledAssoc = m_blcm.createAssociation(m_lcmRs.getLifecycleManagementTaxonomy(), m_lcmRs.getLCMEnabledAssociationType());				
			m_lifeCycleModelTaxonomy.addAssociation(lcmEnabledAssoc);
			// The flag is set only after the association was added without error.
			m_isALCMForLCModels = true;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}		
	}
	
	private void disableAsLCMforLCM() 
		throws LCMException {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.disableAsLCMforLCM()");
		
		try{
			Association toRemove = null;
			Collection associations = m_lifeCycleModelTaxonomy.getAssociations();
			Iterator associationsItr = associations.iterator();
			while ( associationsItr.hasNext() ) {
				Association association = (Association) associationsItr.next();
				// Only the lcm-enabled association that targets the lifecycle management taxonomy
				// is removed. The flag is cleared even when none was found.
				if (association.getAssociationType().equals(m_lcmRs.getLCMEnabledAssociationType()) 
						&& association.getTargetObject().equals(m_lcmRs.getLifecycleManagementTaxonomy())) {
					toRemove = association;
				}
			}
			
			if ( toRemove != null ) {
				m_lifeCycleModelTaxonomy.removeAssociation(toRemove);
			}
			
			m_isALCMForLCModels = false;
		} catch (JAXRException e) {
			throw new LCMException(e);
		}		
	}
	
	private void createNewLCModel()
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.createNewLCModel()");
		
		try {			
			// Starts with an empty name and description, so m_displayName and m_description stay
			// null until set.
			m_lifeCycleModelTaxonomy = m_blcm.createClassificationScheme("", "");						
			
			// The lifecycle-model classification marks the scheme as a lifecycle model.
			Classification lcModelClassification = m_blcm.createClassification(m_lcmRs.getLifecycleModelConcept());
			m_lifeCycleModelTaxonomy.addClassification(lcModelClassification);			
			
			// Succeeds here because all state flags are still false. It adds the inactive
			// classification.
			setModelState(LCModelState.INACTIVE);
			
			((SyneNiaRegistryObject) m_lifeCycleModelTaxonomy).setInternal(true);			
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	private void readLCModel(ClassificationScheme lcModelTaxonomy) 
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.readLCModel(lcModelTaxonomy)");
		
		try { 
			m_lifeCycleModelTaxonomy = lcModelTaxonomy;
			
			m_displayName = m_lifeCycleModelTaxonomy.getName();
			m_description = m_lifeCycleModelTaxonomy.getDescription();
		
			//First, iterate on all children concepts, create the LCState objects
			Collection<LCState> unorderedStates = new ArrayList<LCState>();
			Iterator childConceptsItr = m_lifeCycleModelTaxonomy.getChildrenConcepts().iterator();
			while (childConceptsItr.hasNext()) {
				Concept childConcept = (Concept) childConceptsItr.next();	
				unorderedStates.add(new LCStateImpl(m_lcmRs, childConcept));
			}
			
			//Second, iterate on all associations, read enabled types, initial state, organization and old version
			Iterator associationsItr = m_lifeCycleModelTaxonomy.getAssociations().iterator();
			while ( associationsItr.hasNext() ) {
				Association association = (Association) associationsItr.next();				
				Concept associationType = association.getAssociationType(); 
				if ( associationType.equals(m_lcmRs.getLCMEnabledAssociationType()) ) {
					RegistryObject targetObject = association.getTargetObject();
					// The association that targets the lifecycle management taxonomy sets the role
					// flag instead of being counted as an enabled type.
					if ( targetObject != null && targetObject.equals(m_lcmRs.getLifecycleManagementTaxonomy()) ) {
						m_isALCMForLCModels = true;
					} else {
						// Targets that are not Concepts are ignored.
						if ( targetObject instanceof Concept )
							m_enabledTypes.add((Concept) targetObject);	
					}					
				} else if ( associationType.equals(m_lcmRs.getInitialStateAssociationType()) ) {
					// A separate LCStateImpl is built for the initial state. It is matched against
					// the child states only through equals and contains.
					m_initialState = new LCStateImpl(m_lcmRs, (Concept) association.getTargetObject());
				} else if ( associationType.equals(m_lcmRs.getRelatedToAssociationType()) ) {
					m_relatedToOrganization = (Organization) association.getTargetObject();
					
				} else if ( associationType.equals(m_lcmRs.getSupersededAssociationType()) ) {
					// The older model is loaded through the runtime manager by the target's key
					// id.
					RegistryObject oldLCModelClassificationScheme = association.getTargetObject();
					LCModel oldVersionModel = m_lcmRs.getLCMRuntimeManager().
					getLCModel(oldLCModelClassificationScheme.getKey().getId());
					m_oldVersion = oldVersionModel;
				}
			}
			
			//Finally, iterate on classifications to read the model state
			Iterator classificationsItr = m_lifeCycleModelTaxonomy.getClassifications().iterator();
			// The flags are read from the stored model-state classifications. Unknown concepts are
			// ignored.
			while ( classificationsItr.hasNext() ) {
				Classification classification = (Classification) classificationsItr.next();
				Concept modelStateCpt = classification.getConcept();
				if ( modelStateCpt != null ) {
					if ( modelStateCpt.equals(m_lcmRs.getActivePredefinedStateConcept()) ) 
						m_isActive = true;					
					else if ( modelStateCpt.equals(m_lcmRs.getSupersededPredefinedStateConcept()) ) 
						m_isSuperseded = true;					
					else if ( modelStateCpt.equals(m_lcmRs.getRetiredPredefinedStateConcept()) ) 
						m_isRetired = true;					
					else if ( modelStateCpt.equals(m_lcmRs.getInactivePredefinedStateConcept()) ) 
						m_isInactive = true;
				}
			}
			
			if ( !unorderedStates.isEmpty() ) {
				// orderStates fills m_states starting from the initial state. The addAll below
				// then appends states it did not reach, while LinkedHashSet keeps those already
				// placed in their positions.
				orderStates(m_initialState, unorderedStates);
				m_states.addAll(unorderedStates);
			}
		} catch (JAXRException e) {
			throw new LCMException(e);
		}
	}
	
	//depth first traversal, preferred next state first
	private void orderStates(LCState initialState, Collection<LCState> unorderedStates)
		throws LCMException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.orderStates(initialState, unorderedStates)");
		
		//check if initial state is in ordered state before is put there 
		if ( m_states.contains(initialState) ) 
			return;
		
		//initial state is not already put as first element in ordered states 
		m_states.add(initialState);
		
		Collection<LCState> nextStates = initialState.getNextStates();
		if ( ( nextStates == null || nextStates.isEmpty() ) )//leaf- ending step
			return;
		
		// The preferred next state is walked first. Example: A has next states {B, C} with C
		// preferred, giving A, then C's subtree, then B.
		LCState preferredNextState = initialState.getPreferredNexState();
		if ( preferredNextState != null ) 
			orderStates(preferredNextState, unorderedStates);
		
		//recursive call for each next state
		for (LCState nextState : nextStates) {
			if ( !nextState.equals(preferredNextState) )//Don't check preferred next state twice
				orderStates(nextState, unorderedStates);
		}		
	}
	
	private void changeClassification(Concept originalConcept, Concept newConcept) 
		throws JAXRException{
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.changeClassification(originalConcept, newConcept)");
		
		//remove the old classification
		Classification toRemoveClassific = null;
		// Uses the last classification with the original concept. If none exists, the new
		// classification is still added.
		Iterator classificationsItr = m_lifeCycleModelTaxonomy.getClassifications().iterator();
		while ( classificationsItr.hasNext() ) {
			Classification classification = (Classification) classificationsItr.next(); 
			Concept classificationCpt = classification.getConcept();
			if ( classificationCpt != null && classificationCpt.equals(originalConcept) ) 
				toRemoveClassific = classification;
		}
		
		if ( toRemoveClassific != null ) {
			m_lifeCycleModelTaxonomy.removeClassification(toRemoveClassific);
		}		
		
		//create new classification with the new concept
		createClassification(newConcept);
	}

	private void createClassification(Concept newConcept)
		throws JAXRException, InvalidRequestException {
		Classification newClassific = m_blcm.createClassification(newConcept);
		m_lifeCycleModelTaxonomy.addClassification(newClassific);
	}
	
	/**
	 * Builds the exception but does not throw it; every caller throws the result.
	 */
	private LCMException newINMLFE0032(LCModelState modelState) {
		if ( s_logger.isDebugEnabled() )
			s_logger.debug("LCModelImpl.newINMLFE0032()");		
		
		String errMsg = new ErrorMessage("INMLFE0032", new Object[] {modelState.toString()}).getMessage(m_locale);
		return new LCMException(errMsg);
	}

	
	/**
	 * The four state queries return the flags directly and do not call checkIfDeleted.
	 */
	@Override
	public boolean isActive() {
		return m_isActive;
	}	
	
	public boolean isInactive() {
		return m_isInactive;
	}
	
	public boolean isRetired() {
		return m_isRetired;
	}
	
	public boolean isSuperseded() {
		return m_isSuperseded;
	}
}
