/*
 * Drives registry objects through the states of a saved model. It checks how policies bound to the
 * target state decide each change: OK, PENDING until approved or rejected, or REJECTED. Every test
 * calls setUp with an edition flag, which builds Draft -> Review -> Approved plus an edge back
 * from Review to Draft, and puts m_service in Draft. Each policy's behaviour comes from its action
 * slot. Pending requests are looked up in the approval service next to the registry. The last test
 * shows a state set with setLCStateEx taking effect when the object is saved.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.synenia.lcmapi.LCStateChangeStatus;
import com.synenia.policy.PolicyUtil;
import com.synenia.util.ApprovalServiceClientUtil;

import java.util.Arrays;
import java.util.Collections;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.Slot;

import org.junit.jupiter.api.Test;

/** States of registry objects, policy-governed changes and approvals, the change on save. */
class LCStateChangeTest extends LCMTestSupport {
	private LCModel m_model;
	private RegistryEntry m_service;

	/** Draft -> Review -> Approved, Review may go back to Draft; a Service in Draft. */
	private void setUp(boolean fullEdition) throws Exception {
		open("admin", fullEdition);
		m_model = model("Service Lifecycle", type("Service"), "Draft", "Review", "Approved");
		// The chain built by model() already links Review to Approved. After this call Review has
		// two next states, which the first test reads in the order Approved, Draft.
		state(m_model, "Review").addNextStates(Collections.singletonList(state(m_model, "Draft")));
		state(m_model, "Review").setPreferredNextState(state(m_model, "Approved"));
		m_admin.saveLCModel(m_model);
		m_service = instance(type("Service"), "Orders");
		m_runtime.setInitialLCState(Collections.singletonList(m_service), m_model.getInitialState());
	}

	/** An active policy bound before (or after) a change into the state; its action as the stand-in engine reads it. */
	private RegistryEntry policy(String name, String action, String stateName, boolean before) throws Exception {
		RegistryEntry policy = instance(type("Policy"), name);
		// "Review log" passes null, so it has no action slot and only records that it ran.
		if (action != null) {
			policy.addSlot(m_blcm.createSlot(SCHEMA + "action", action, null));
		}
		// The first key is the one LCModelVersionTest names PRE_STATE_CHANGE, binding the policy
		// before the change. The second binds it after the change.
		Concept associationType = (Concept) m_bqm.getRegistryObject(before ? "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9"
				: "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24");
		policy.addAssociation(m_blcm.createAssociation(state(m_model, stateName).getStateConcept(), associationType));
		m_blcm.saveObjects(Collections.singletonList(policy));
		m_runtime.setInitialLCState(Collections.singletonList(policy), m_runtime.findLCModel(policy).getInitialState());
		return policy;
	}

	private String approvalEndpoint() throws Exception {
		// The endpoint is derived from the session URL through PolicyUtil. The tests query pending
		// requests and approval comments there.
		return PolicyUtil.getTomcatURL(m_url) + "/wsstack/services/ApprovalService";
	}

	@Test
	void objectsMoveThroughTheStatesOfTheirModel() throws Exception {
		setUp(true);
		// With no policy bound, a move along a model transition returns OK. The current state then
		// lists its own next states and the preferred one, and nothing is pending.
		assertEquals(LCStateChangeStatus.OK, m_runtime.setLCState(m_service, state(m_model, "Review")));
		LCRegistryObjectState current = m_runtime.getLCState(m_service);
		assertEquals("Review", current.getName());
		assertEquals(Arrays.asList("Approved", "Draft"), names(current.getNextStates()));
		assertEquals("Approved", current.getPreferredNexState().getName());
		assertFalse(current.isPendingStateChange());

		RegistryEntry other = instance(type("Service"), "Billing");
		m_runtime.setInitialLCState(Collections.singletonList(other), m_model.getInitialState());
		// Going from Draft straight to Approved skips Review, so the move is refused for the
		// second Service.
		assertRefused("INMLFE0016", () -> m_runtime.setLCState(other, state(m_model, "Approved")));
		// m_service is put back into Draft first so that both objects start from the same state.
		// The list form then returns one status per object, in input order.
		m_runtime.setLCState(m_service, state(m_model, "Draft"));
		assertEquals(Arrays.asList(LCStateChangeStatus.OK, LCStateChangeStatus.OK),
				m_runtime.setLCState(Arrays.asList(m_service, other), state(m_model, "Review")));
		assertEquals("Review", m_runtime.getLCState(other).getName());
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
	}

	@Test
	void approvalPolicyKeepsTheChangePendingUntilApproved() throws Exception {
		setUp(true);
		policy("Review approval", "Approval", "Review", true);
		// The pre-change approval answers PENDING. The object stays in Draft with Review recorded
		// as pending, and asking for next states while the change is pending is refused.
		assertEquals(LCStateChangeStatus.PENDING, m_runtime.setLCState(m_service, state(m_model, "Review")));
		LCRegistryObjectState current = m_runtime.getLCState(m_service);
		assertEquals("Draft", current.getName());
		assertTrue(current.isPendingStateChange());
		assertEquals("Review", current.getPendingState().getName());
		assertRefused("INMLFE0020", () -> current.getNextStates());
		// The approval service must hold an open request under the Service's key.
		assertTrue(ApprovalServiceClientUtil.getPendingApprovalIdForObject("admin", "admin", approvalEndpoint(), key(m_service), null) != null);

		// Approving completes the move. A second approval, with nothing pending, is refused.
		m_runtime.approveStateChange(m_service);
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
		assertFalse(m_runtime.getLCState(m_service).isPendingStateChange());
		assertRefused("INMLFE0017", () -> m_runtime.approveStateChange(m_service));
	}

	@Test
	void policyOutcomes() throws Exception {
		setUp(true);
		RegistryEntry approval = policy("Approved approval", "Approval", "Approved", true);
		policy("Review log", null, "Review", false);
		m_runtime.setLCState(m_service, state(m_model, "Review"));
		// Only the policies bound to the target Review ran. The post-change one is the only one
		// that writes its name into executedPolicies.
		Slot executed = m_service.getSlot(SCHEMA + "executedPolicies");
		assertEquals(Collections.singletonList("Review log"), executed.getValues());

		// rejected by the approver: the object stays, or moves to the reject state
		m_runtime.setLCState(m_service, state(m_model, "Approved"));
		m_runtime.rejectStateChange(m_service);
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
		assertFalse(m_runtime.getLCState(m_service).isPendingStateChange());
		m_runtime.setLCState(m_service, state(m_model, "Approved"));
		m_runtime.rejectStateChange(m_service, state(m_model, "Draft"));
		assertEquals("Draft", m_runtime.getLCState(m_service).getName());

		// an automatic approval is approved by the state change itself, after the object's earlier, manually approved change too
		RegistryEntry review = policy("Review approval", "Approval", "Review", true);
		assertEquals(LCStateChangeStatus.PENDING, m_runtime.setLCState(m_service, state(m_model, "Review")));
		// This clears the pending Review change by approving it, so the object sits in Review
		// before the move on to Approved.
		m_runtime.approveStateChange(m_service);
		// The Approved policy's slot now says AutoApproval. The move still answers PENDING, but
		// its request is approved at once, so no pending id remains and the service holds the
		// automatic comment.
		approval.getSlot(SCHEMA + "action").setValues(Collections.singletonList("AutoApproval"));
		String endpoint = approvalEndpoint();
		assertEquals(LCStateChangeStatus.PENDING, m_runtime.setLCState(m_service, state(m_model, "Approved")));
		assertNull(ApprovalServiceClientUtil.getPendingApprovalIdForObject("admin", "admin", endpoint, key(m_service), null));
		assertEquals("Approved automatically.", ApprovalServiceClientUtil.getApprovalComment(endpoint, key(m_service)));

		// a rejecting policy refuses the change
		review.getSlot(SCHEMA + "action").setValues(Collections.singletonList("Reject"));
		// A fresh Service in Draft is used for the move into Review, which the review policy now
		// rejects.
		RegistryEntry other = instance(type("Service"), "Billing");
		m_runtime.setInitialLCState(Collections.singletonList(other), m_model.getInitialState());
		assertEquals(LCStateChangeStatus.REJECTED, m_runtime.setLCState(other, state(m_model, "Review")));
		assertEquals("Draft", m_runtime.getLCState(other).getName());
	}

	@Test
	void outsideTheFullEditionNoPolicyRuns() throws Exception {
		setUp(false);
		RegistryEntry approval = policy("Review approval", "Approval", "Review", true);
		// Without the full edition, isActiveSoaEdition is false and the bound approval policy is
		// skipped. The move answers OK at once, and the policy itself stays in its initial state,
		// New.
		assertFalse(((SyneNiaConnection) m_connection).isActiveSoaEdition());
		assertEquals(LCStateChangeStatus.OK, m_runtime.setLCState(m_service, state(m_model, "Review")));
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
		assertEquals("New", m_runtime.getLCState(approval).getName());
	}

	@Test
	void stateChangeIsAppliedOnSave() throws Exception {
		setUp(true);
		LCState draft = m_model.getInitialState();
		// The state requested with setLCStateEx is only checked after saving. The audit trail then
		// holds an entry of the form "oldKey -> newKey", built from the keys of the two state
		// concepts.
		m_runtime.setLCStateEx(m_service, state(m_model, "Review"));
		m_blcm.saveObjects(Collections.singletonList(m_service));
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
		assertTrue(m_service.getAuditTrail().contains(key(draft.getStateConcept()) + " -> " + key(state(m_model, "Review").getStateConcept())));

		// With an approval bound to Approved, the save leaves the object in Review with Approved
		// as its pending state.
		policy("Approval", "Approval", "Approved", true);
		m_runtime.setLCStateEx(m_service, state(m_model, "Approved"));
		m_blcm.saveObjects(Collections.singletonList(m_service));
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
		assertEquals("Approved", m_runtime.getLCState(m_service).getPendingState().getName());

		// The pending change is rejected first, then a move back to Draft is requested. The Veto
		// policy bound to Draft answers Reject, so after saving the object is still in Review.
		policy("Veto", "Reject", "Draft", true);
		m_runtime.rejectStateChange(m_service);
		m_runtime.setLCStateEx(m_service, draft);
		m_blcm.saveObjects(Collections.singletonList(m_service));
		assertEquals("Review", m_runtime.getLCState(m_service).getName());
	}
}
