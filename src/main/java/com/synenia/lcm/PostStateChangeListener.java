/*
 * Handles the step after a registry object's lifecycle state change. If the change really took
 * effect, execute saves a state change audit log and then runs the post-state-change policy for
 * the old and target state concepts. Otherwise it skips the policy and approves the object's
 * pending approval request when the approval service marks that request as auto approval. Every
 * exception is rethrown as a JAXRException.
 */
package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaLifeCycleManager;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObjectListener;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.synenia.policy.PolicyUtil;
import com.synenia.util.ApprovalServiceClientUtil;
import com.softwareag.synenia.policy.PolicyClientFactory;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.synenia.policy.api.IPolicyStatus;
import com.softwareag.util.messages.I18NString;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Concept;

import org.apache.log4j.Logger;

public class PostStateChangeListener implements SyneNiaRegistryObjectListener {
	
	private static final Logger LOGGER = Logger.getLogger(PostStateChangeListener.class);
	
	/**
	 * Supplies the connection, the business lifecycle manager and the LCM runtime manager that
	 * every method here uses.
	 */
	private LCMRegistryServiceImpl lcmRs;
	/**
	 * Either state may be null; execute then passes a null concept to both the audit log and the
	 * policy.
	 */
	private LCState oldState;
	private LCState targetState;
	
	public PostStateChangeListener(LCMRegistryServiceImpl lcmRs, LCState oldState, LCState targetState) {
		
		this.lcmRs=lcmRs;
		this.targetState = targetState;
		this.oldState = oldState;
	}

	public void execute(SyneNiaRegistryObject registryObject) throws JAXRException {
		try {
			
			if(!isPendingOrStateNotChanged(registryObject)){
				
				IPolicyClient policyClient = PolicyClientFactory.getPolicyClient(lcmRs.getConnection());
				Concept oldStateConcept = oldState != null ? oldState.getStateConcept() : null; 
				Concept targetStateConcept = targetState != null ? targetState.getStateConcept() : null;
				
				// The audit log is written before the policy runs, so it stays saved even if
				// policy execution then throws.
				saveLCStateChangeAuditlog(registryObject, oldStateConcept, targetStateConcept);
				
				IPolicyStatus policyStatus = policyClient.executePostStateChange(registryObject,oldStateConcept, targetStateConcept);
				 
				LOGGER.info("PostStateChange Policy Execution Status:"+policyStatus.getName());
	
			}else {
				
				LOGGER.info("State of the Registry Object not changed, so not executing the post state policy");
				
				//Auto approval

				BusinessLifeCycleManager blcm = lcmRs.getBusinessLifeCycleManager();
			
				LOGGER.info("Handling the auto approval");
		
				SyneNiaRegistryService registryService = (SyneNiaRegistryService)blcm.getRegistryService();
				
				
				SyneNiaConnection connection = registryService.getConnection();
				String registryURLAsString = PolicyUtil.getTomcatURL(connection.getQueryManagerURL());
				URL registryURL = new URL(registryURLAsString);
				LOGGER.info("Registry Url:"+registryURL.toString());
				// Only the protocol, host and port of the registry URL are kept; its path is
				// replaced by the fixed approval service path.
				URL approvalServiceURL = new URL(registryURL.getProtocol(), registryURL.getHost(), registryURL.getPort(), "/wsstack/services/ApprovalService");
				
				LOGGER.info("Approval Url:"+approvalServiceURL.toString());
				
				String approvalServiceEndpoint = approvalServiceURL.toString();
				Collection<String> rafsToBeApprove = new ArrayList<String>();
				
				
				// These credentials of the logged-in user authenticate each approval service call
				// that follows.
				String userId = PolicyUtil.getLoggedInUserName(connection);
				String password = PolicyUtil.getLoggedInUserPassword(connection);
				
				// The lookup uses the object's key id; a null result means there is no pending
				// request, so nothing is approved.
				String rafId = ApprovalServiceClientUtil.getPendingApprovalIdForObject(userId, password, approvalServiceEndpoint, registryObject.getKey().getId(), registryService.getConnection().getSSLProperties());
				
				LOGGER.info("Pending Approval Id:"+rafId);
				
				
				// rafId is checked first, so isAutoApproval is never called with a null id.
				if(rafId != null && ApprovalServiceClientUtil.isAutoApproval(userId, password, approvalServiceEndpoint, rafId,  registryService.getConnection().getSSLProperties())){
					
					LOGGER.info("Approving the Auto Approval Policies");
					 
					// The message key is resolved in the user's account locale to form the
					// approval comment.
					I18NString autoApproveCommentAsI18N = new I18NString("INMAP_AUTO_APPROVED");	

					// approve takes a collection, so the single request id is wrapped in one.
					rafsToBeApprove.add(rafId);
					ApprovalServiceClientUtil.approve(userId, password, approvalServiceEndpoint, rafsToBeApprove, autoApproveCommentAsI18N.getMessage(registryService.getUserAccountLocale()), registryService.getConnection().getSSLProperties());
					
				}
				
			
			}

		} catch (PolicyException e) {
			// Policy failures and any other exception, such as a malformed URL, reach callers as
			// JAXRException.
			throw new JAXRException(e);
		}  catch (Exception e) {
			throw new JAXRException(e);
		}

	}
	
	/**
	 * Delegates to the business lifecycle manager, which must be a SyneNiaLifeCycleManager;
	 * otherwise the cast fails and execute wraps that error.
	 */
	private void saveLCStateChangeAuditlog(SyneNiaRegistryObject registryObject,Concept oldStateConcept, Concept targetStateConcept) throws JAXRException{

		SyneNiaLifeCycleManager lifeCycleManager = (SyneNiaLifeCycleManager)lcmRs.getBusinessLifeCycleManager();
			
		// function to handle State change Audit logs.
		lifeCycleManager.saveLCStateChangeAuditLog(registryObject, oldStateConcept, targetStateConcept);
		
		
	}
	
	
	
	/**
	 * Returns true when the runtime manager reports a pending state change, when its state equals
	 * the old state, or when it has no state at all; true sends execute to the auto-approval path
	 * instead of the policy.
	 */
	private boolean isPendingOrStateNotChanged(SyneNiaRegistryObject registryObject) throws LCMException {
		
		boolean isPendingOrStateNotChanged = false;

		LCMRuntimeManager lcmRm = lcmRs.getLCMRuntimeManager();
		LCRegistryObjectState lcmRegState = lcmRm.getLCState(registryObject);

		if(lcmRegState != null){
			LOGGER.info("Pending:"+lcmRegState.isPendingStateChange());
			if(lcmRegState.isPendingStateChange() || lcmRegState.equals(oldState)){
				isPendingOrStateNotChanged = true;
			}
		}else{
			isPendingOrStateNotChanged = true;
		}

		return isPendingOrStateNotChanged;
	}

}
