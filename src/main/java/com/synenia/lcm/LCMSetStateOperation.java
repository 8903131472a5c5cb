package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.ExtensionOperation;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.LCStateChangeStatus;
import com.synenia.lcmapi.VersioningUtil;
import com.softwareag.synenia.policy.PolicyClientFactory;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.synenia.policy.api.IPolicyStatus;
import com.softwareag.util.messages.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

/**
 * LCMSetStateOperation defines the operation for setting lifecycle state on registry objects.
 */
public class LCMSetStateOperation implements ExtensionOperation {
	private static Logger s_logger = Logger.getLogger(LCMSetStateOperation.class);
	private Collection<RegistryObject> registryObjects;
	private LCState targetState;
	
	/**
	 * Results of execute accumulate in these lists and maps and are never cleared. Running execute
	 * twice on one instance mixes both runs.
	 */
	private List<LCStateChangeStatus> lcStatesStatus =new ArrayList<LCStateChangeStatus>();
	private Map<RegistryObject, LCStateChangeStatus> lcStatusMap = new HashMap<RegistryObject, LCStateChangeStatus>();
	private Map<RegistryObject, Concept> oldStates = new HashMap<RegistryObject, Concept>();
	private Map<RegistryObject, Concept> newStates = new HashMap<RegistryObject, Concept>();
	
	private LCMRegistryServiceImpl m_lcmRs;
	private BusinessLifeCycleManager m_blcm;
	private Locale m_locale;
	
	/** 
	 *  Create a LCMSetStateOperation to set lifecycle state on registry objects. 
	 *  
	 *  @param lcmRs - the SyneNia LCMRegistryservice 
	 *  @param registryObjects - the registry objects.
	 *  @param targetState - the target state on the registry objects.
	 */
	public LCMSetStateOperation(LCMRegistryServiceImpl lcmRs, 
										   Collection<RegistryObject> registryObjects, 
										   LCState targetState) {
		this.registryObjects = registryObjects;
		this.targetState = targetState;
		
		m_lcmRs = lcmRs;
		m_blcm = m_lcmRs.getBusinessLifeCycleManager();
		m_locale = m_lcmRs.getLocale();
	}

	/** 
	 *  Execute this operation. 
	 *  
	 *  @return BulkResponse- the BulkResponse.
	 *  @throws LCMException 
	 */
	@Override
	public BulkResponse execute() throws LCMException {
		// Objects are only collected in the loop and saved together in one call at the end. An
		// exception partway through saves nothing, but the result maps keep the entries already
		// added.
		Collection<RegistryObject> objectsToSave = new ArrayList<RegistryObject>();
		
		try {
			// fill ROs, current states and statuses
			LCMRuntimeManagerImpl lcmRuntimeManager = (LCMRuntimeManagerImpl)m_lcmRs.getLCMRuntimeManager();
			VersioningUtil versioningUtil = new VersioningUtil(((SyneNiaConnection)m_lcmRs.getConnection()));
			
			for (RegistryObject registryObject : registryObjects) {
				
				LCStateChangeStatus stateChangeStatus = null;
				
				LCRegistryObjectState currentState = lcmRuntimeManager.getLCState(registryObject);
				
				// if null means no state is applied...transition to state is always allowed. 
				// otherwise the target state must allow transitions.
				if(currentState != null && !targetState.isTransitionAllowed()){
					throw new LCMException(new ErrorMessage("INMLFE0022").getMessage(m_locale));
				}
				
				Concept currentStateConcept = null;
				if(currentState != null){					
					currentStateConcept = currentState.getStateConcept();
				}
				Concept targetStateConcept = targetState.getStateConcept();
				
				// The target must be among the current state's next states. Objects with no state
				// yet skip this check.
				if(currentState != null && !currentState.getNextStates().contains(targetState)){
					throw new LCMException(new ErrorMessage("INMLFE0016", 
										                   new Object[]{ targetState.getName(), currentState.getName(), getROName(registryObject)}).getMessage(m_locale));
				}
				
				// the target state concept may be replaced by the matching state of a newer active model
				targetStateConcept = versioningUtil.getNewerActiveModelStateIfApplicable(targetState.getStateConcept());
			
				// apply state change
				stateChangeStatus = applyStateChange(registryObject, currentStateConcept, targetStateConcept, objectsToSave);
				
				// The old state is null for an object that had no lifecycle state.
				oldStates.put(registryObject, currentStateConcept);
				newStates.put(registryObject, targetStateConcept);
				
				// update the states list
				lcStatesStatus.add(stateChangeStatus);
				
				lcStatusMap.put(registryObject, stateChangeStatus);
				
				// if initial state is pending or rejected....then throw error
				if(currentState == null && stateChangeStatus != null &&
					(stateChangeStatus.equals(LCStateChangeStatus.PENDING) || stateChangeStatus.equals(LCStateChangeStatus.REJECTED) )){
					ErrorMessage errorMsg = new ErrorMessage("INMLFE0024",
																				new Object[]{(registryObject.getKey().getId())});
					throw new LCMException(errorMsg.getMessage(m_locale));
				}
			}
			
			// Only objects whose change was OK or PENDING were added. REJECTED objects are left
			// unsaved and keep their classifications.
			return m_blcm.saveObjects(objectsToSave);
		} catch (JAXRException e) {
			throw new LCMException(e);
		} catch (PolicyException e) {
			throw new LCMException(e);
		}
	}
	
	/**
	 * Returns null when the object has no name.
	 */
	private String getROName(RegistryObject registryObject) throws JAXRException{
		SyneNiaInternationalString name = (SyneNiaInternationalString) registryObject.getName();
		
		if(name != null){	
		  return name.getLocalStringValue(null);
		}
		
		return null;
	}

	/**
	 * Returns OK, PENDING, REJECTED or null. It adds the object to objectsToSave only for OK and
	 * PENDING, and the caller saves them.
	 */
	private LCStateChangeStatus applyStateChange(RegistryObject registryObject, 
			Concept oldState, 
			Concept newState, Collection<RegistryObject> objectsToSave) throws JAXRException, PolicyException, LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMSetStateOperation.applyStateChange(registryObject, oldState, newState)");
		}
		
		/** 
		 *  1. Create a policy client and try to execute pre-state change policy
		 */
		LCStateChangeStatus stateChangeStatus = null;
		IPolicyClient policyClient = null;
		IPolicyStatus status = null;
		// Policies run only in this edition and only when the object already has a state.
		// Otherwise the status stays null and the new state is applied directly as OK.
		if (m_lcmRs.isSyneNiaGEVersion()) {
			if (oldState != null) {
				policyClient = PolicyClientFactory.getPolicyClient(m_lcmRs.getConnection());
				status = policyClient.executePreStateChange(registryObject, oldState, newState);
			}
		}
		if (status != null && !status.isSuccess()) {
			if (status.isInProgress()) {
				/** 
				 * Policy not approved by all policy owners 
				 *  
				 * 1. Find the classification of the old state concept
				 * 2. Create a "byWorkFlow" association between that 
				 *    classification and the new state
				 */
				Collection classifications = registryObject.getClassifications();
				Iterator classificationsItr = classifications.iterator();
				while(classificationsItr.hasNext()) {
					Classification classification = (Classification)classificationsItr.next();
					Concept classificationCpt = classification.getConcept();
					// Only the classification for the old state gets the association. The state
					// classification itself is unchanged, so the object keeps its old state while
					// the change is pending.
					if (oldState != null && classificationCpt != null && classificationCpt.equals(oldState)) {
						// the association marks that the policy checks for the new state are in progress
						Association association = m_blcm.createAssociation(newState, m_lcmRs.getByWorkFlowAssociationType());
	
						classification.addAssociation(association);
					}
				}
				
				objectsToSave.add(registryObject);
				
				stateChangeStatus = LCStateChangeStatus.PENDING;
				
			} else if (status.isFailure()) {
				/** 
				 * Policy not approved by some policy owner 
				 */
				
				stateChangeStatus = LCStateChangeStatus.REJECTED;
				
				// Nothing is added to objectsToSave, so the object is not saved and its
				// classifications stay as they were.
				return stateChangeStatus;
			}
		} else {
			/** 
			 * 2. When no policy fails: update state and save the object to commit 
			 *    updated state classification
			 */
			LCMRuntimeManagerImpl lcmRuntimeManager = (LCMRuntimeManagerImpl)m_lcmRs.getLCMRuntimeManager();
			// This replaces the old state classification with the new one on the object. The
			// change takes effect when the caller saves the object.
			lcmRuntimeManager.updateStateClassification(registryObject, oldState, newState);
			
			objectsToSave.add(registryObject);
			stateChangeStatus = LCStateChangeStatus.OK;
		}
		
		return stateChangeStatus;
	}

	public List<LCStateChangeStatus> getLcStatesStatus() {
		return lcStatesStatus;
	}
	
	public Map<RegistryObject, LCStateChangeStatus> getLcStatusMap() {
		return lcStatusMap;
	}
	
	public Map<RegistryObject, Concept> getOldStates() {
		return oldStates;
	}

	public Map<RegistryObject, Concept> getNewStates() {
		return newStates;
	}
	
}
