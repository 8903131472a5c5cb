/*
 * Runs the pre-state-change policy for a lifecycle transition and adjusts the object's state
 * classifications to match the result. execute first drops organization moves whose old state
 * model is not global. It then may swap the target state for a newer active model state and asks
 * the policy client for a status. On success it changes nothing. On pending it points matching
 * classifications back to the current state and links the target through a workflow association.
 * On failure it only points them back.
 */
package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObjectListener;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.VersioningUtil;
import com.softwareag.synenia.policy.PolicyClientFactory;
import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.synenia.policy.api.IPolicyStatus;

import java.net.MalformedURLException;
import java.util.Collection;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

public class PreStateChangeListener implements SyneNiaRegistryObjectListener {
	
	private static final Logger LOGGER = Logger.getLogger(PreStateChangeListener.class);
	
	private LCMRegistryServiceImpl lcmRs;
	/**
	 * Taken from the service at construction and used to create the workflow associations in
	 * handlePending.
	 */
	private BusinessLifeCycleManager blcm;
	private LCState oldState;
	private LCState targetState;
	
	public PreStateChangeListener(LCMRegistryServiceImpl lcmRs, LCState oldState, LCState targetState) {
		this.lcmRs=lcmRs;
		this.blcm = lcmRs.getBusinessLifeCycleManager();
		this.targetState = targetState;
		this.oldState = oldState;		
	}
	

	public void execute(SyneNiaRegistryObject registryObject) throws JAXRException {
		
		Concept currentStateConcept=null;
		try {
			// Skip the pre state change handling when the organization move is not valid
			if(registryObject.isMoveOrganization()){
				boolean isValidMoveOrganizationOperation = validateStateTransitionForOrgChange();
				// Returning here skips the policy and leaves the classifications untouched.
				if(isValidMoveOrganizationOperation == false){
					return;
				}
				
			}
			
			if(oldState != null){
				
				 currentStateConcept = oldState.getStateConcept();				
			}
				
			
			VersioningUtil versioningUtil = new VersioningUtil((SyneNiaConnection)lcmRs.getConnection());
			// targetState must not be null; a null would throw here, and the error would be
			// rethrown as JAXRException.
			Concept targetStateConcept = targetState.getStateConcept();
			// The returned concept is the one passed to the policy and matched against
			// classifications, so both use the newer model state when one applies.
			targetStateConcept = versioningUtil.getNewerActiveModelStateIfApplicable(targetStateConcept); 
			
			IPolicyStatus status = null;
			IPolicyClient policyClient = null;
			// With no old state no policy runs and status stays null, which isSuccess counts as
			// success.
			if(currentStateConcept!= null){
				policyClient = PolicyClientFactory.getPolicyClient(lcmRs.getConnection());
				LOGGER.info(currentStateConcept.getName().getValue()+"- "+targetStateConcept.getName().getValue());
			
				
				status = policyClient.executePreStateChange(registryObject,currentStateConcept, targetStateConcept);
			}
			
			// The checks run in order, and a null status stops at success; a status that is none
			// of the three leaves the object unchanged.
			if(isSuccess(status)){
				LOGGER.info("Policy Status is Sucess");
			}else if(isPending(status)){
				LOGGER.info("Policy Status is Pending");

				handlePending(registryObject, currentStateConcept, targetStateConcept);
			}else if(isFailure(status)){
				LOGGER.info("Policy Status is Failure");
				handleFailure(registryObject, currentStateConcept,  targetStateConcept);
			
			}

		} catch (LCMException e) {
			throw new JAXRException(e);
		}  catch (Exception e) {
			throw new JAXRException(e);
		}
		
	}
	
	
	/**
	 * True only when there is an old state and its enclosed model is global; the old state must be
	 * an LCStateImpl for the cast to succeed.
	 */
	private boolean validateStateTransitionForOrgChange() throws LCMException {
		boolean isValid = false;
		if(oldState != null){  
			boolean isGlobal = ((LCStateImpl)oldState).getEnclosedModel().isGlobal();
				if(!isGlobal){
					isValid = false;
				}else{
					isValid = true;
				}
		}
		return isValid;
	}

	/**
	 * Each classification already set to the target concept is moved back to the current state.
	 * The target is kept as an association typed with the workflow association type.
	 */
	private void handlePending(RegistryObject registryObject,
			Concept currentStateConcept, Concept targetStateConcept) throws JAXRException, MalformedURLException, Exception {
		
		
		Collection<?> classifications = registryObject.getClassifications();
		for (Object classificationObj : classifications) {
			Classification classification = (Classification) classificationObj;
			
			Concept classificationCpt = classification.getConcept();
			
			// Classifications without a concept are skipped, as are those pointing at any concept
			// other than the target.
			if (currentStateConcept!= null && classificationCpt != null  &&
					classificationCpt.equals(targetStateConcept)) {
				
				LOGGER.info("Adding the work flow association type");
				
				classification.setConcept(currentStateConcept);
				Association association = blcm.createAssociation(targetStateConcept,lcmRs.getByWorkFlowAssociationType());
				classification.addAssociation(association);
			} 
		}
	}
	
	/**
	 * Like handlePending, but only moves matching classifications back to the current state, with
	 * no association.
	 */
	private void handleFailure(RegistryObject registryObject,
			Concept currentStateConcept, Concept targetStateConcept) throws JAXRException {
		Collection<?> classifications = registryObject.getClassifications();
		for (Object classificationObj : classifications) {
			Classification classification = (Classification) classificationObj;
			
			Concept classificationCpt = classification.getConcept();
			
			if (currentStateConcept!= null && classificationCpt != null  &&
					classificationCpt.equals(targetStateConcept)) {
				classification.setConcept(currentStateConcept);
			} 
		}
	}
	

	/**
	 * A null status means no policy ran, so the transition is treated as successful.
	 */
	private boolean isSuccess(IPolicyStatus status) {
		
		boolean isSuccess = false;
		
		if(status == null){
			isSuccess = true;
		}else if(status.isSuccess()) {
				isSuccess = true;				
		}
		return isSuccess;
	}
	private boolean isPending(IPolicyStatus status) {
		boolean isPending = false;
		// A status that is still in progress counts as pending.
		if(status != null && status.isInProgress()){
			
			isPending = true;
		}

		return isPending;
	}
	private boolean isFailure(IPolicyStatus status) {
		boolean isFailure = false;
		if(status != null && status.isFailure()){
			isFailure = true;
		}
		return isFailure;
	}
}
