/*
 * Stand-in for the registry's policy engine (host package, not part of this bundle). It runs the active policies
 * (Policy registry entries) bound to the target state by a pre- or post-state-change association. The slot
 * {http://namespaces.SyneNia.com/Schema}action of a policy says what it does:
 *   Approval     - opens a request in the approval service and answers in progress,
 *   AutoApproval - the same, the request approved automatically,
 *   Reject       - answers failure,
 * any other policy succeeds. Each policy run after a state change is written to the object's slot
 * {http://namespaces.SyneNia.com/Schema}executedPolicies.
 */
package com.softwareag.synenia.policy;

import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.synenia.policy.api.IPolicyStatus;
import com.softwareag.synenia.policy.api.Policy;
import com.softwareag.synenia.policy.api.PolicyQueryManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.policy.PolicyUtil;
import com.synenia.util.ApprovalServiceClientUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import org.apache.log4j.Logger;

class PolicyClient implements IPolicyClient {
	private static Logger s_logger = Logger.getLogger(PolicyClient.class);

	static final String ACTION_SLOT = "{http://namespaces.SyneNia.com/Schema}action";
	static final String EXECUTED_POLICIES_SLOT = "{http://namespaces.SyneNia.com/Schema}executedPolicies";
	private static final String PRE_STATE_CHANGE = "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9";
	private static final String POST_STATE_CHANGE = "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24";

	private final SyneNiaConnection m_connection;
	private final JAXRAccessor m_accessor;
	private final Map<String, Collection<Policy>> m_policyCache = new HashMap<String, Collection<Policy>>();

	PolicyClient(SyneNiaConnection connection) {
		m_connection = connection;
		m_accessor = new JAXRAccessor(connection);
	}

	public IPolicyStatus executePreStateChange(RegistryObject registryObject, Concept oldState, Concept newState) throws PolicyException {
		PolicyStatus status = PolicyStatus.SUCCESS;
		try {
			for (Policy policy : findActivePolicies(PRE_STATE_CHANGE, newState)) {
				String action = getAction(policy.getJAXRObject());
				if ("Reject".equals(action)) {
					status = PolicyStatus.FAILURE;
				} else if ("Approval".equals(action) || "AutoApproval".equals(action)) {
					ApprovalServiceClientUtil.openRequest(getApprovalServiceEndpoint(),
							registryObject.getKey().getId(), "AutoApproval".equals(action));
					status = status == PolicyStatus.FAILURE ? status : PolicyStatus.IN_PROGRESS;
				}
			}
		} catch (Exception e) {
			throw new PolicyException(e);
		}
		if (s_logger.isDebugEnabled())
			s_logger.debug("PolicyClient.executePreStateChange() " + registryObject + " -> " + newState + ": " + status);
		return status;
	}

	public IPolicyStatus executePostStateChange(RegistryObject registryObject, Concept oldState, Concept newState) throws PolicyException {
		try {
			for (Policy policy : findActivePolicies(POST_STATE_CHANGE, newState)) {
				Slot executed = registryObject.getSlot(EXECUTED_POLICIES_SLOT);
				Collection<Object> names = new ArrayList<Object>(executed == null ? Collections.emptyList() : executed.getValues());
				names.add(policy.getJAXRObject().getName().getValue());
				registryObject.addSlot(m_accessor.getLifeCycleManager().createSlot(EXECUTED_POLICIES_SLOT, names, null));
			}
		} catch (JAXRException e) {
			throw new PolicyException(e);
		}
		return PolicyStatus.SUCCESS;
	}

	public void clearPolicyCache() {
		m_policyCache.clear();
	}

	private Collection<Policy> findActivePolicies(String associationTypeKey, Concept state) throws JAXRException {
		String cacheKey = associationTypeKey + state.getKey().getId();
		if (!m_policyCache.containsKey(cacheKey)) {
			PolicyQueryManager policyQueryManager = new PolicyQueryManager(m_accessor);
			Collection<Policy> policies = new ArrayList<Policy>();
			for (Object policyObject : m_accessor.getQueryManager().findObjectsByAssociation(null, PolicyQueryManager.POLICY_TYPE,
					state.getKey().getId(), Collections.singletonList(m_accessor.getQueryManager().getRegistryObject(associationTypeKey)))
					.getCollection()) {
				Policy policy = policyQueryManager.getPolicy(((RegistryObject) policyObject).getKey().getId());
				if (policy.isActive()) {
					policies.add(policy);
				}
			}
			m_policyCache.put(cacheKey, policies);
		}
		return m_policyCache.get(cacheKey);
	}

	private static String getAction(RegistryObject policy) throws JAXRException {
		Slot action = policy.getSlot(ACTION_SLOT);
		return action == null ? null : (String) action.getValues().iterator().next();
	}

	/** The approval service beside the registry of the connection. */
	private String getApprovalServiceEndpoint() throws Exception {
		URL registryURL = new URL(PolicyUtil.getTomcatURL(m_connection.getQueryManagerURL()));
		return new URL(registryURL.getProtocol(), registryURL.getHost(), registryURL.getPort(), "/wsstack/services/ApprovalService").toString();
	}
}
