/*
 * Exercises versioning and deletion of lifecycle models. Each test calls setUp itself with an
 * edition flag. setUp saves a Draft, Review, Approved model for Service and puts one Service into
 * its initial state. The policy helper binds a policy either to a state concept or to a target
 * entry. The tests can then check whether creating, activating and deleting versions rebinds,
 * keeps or suspends those bindings. The last test covers a model with an empty enabled-types list,
 * which then governs the models saved after it.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCState;

import java.util.Arrays;
import java.util.Collections;

import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryEntry;

import org.junit.jupiter.api.Test;

/** Versions and deletion of lifecycle models, the lifecycle model for lifecycle models. */
class LCModelVersionTest extends LCMTestSupport {
	private static final String PRE_STATE_CHANGE = "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9";
	private static final String USES = "uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87";

	private LCModel m_model;
	private RegistryEntry m_service;

	/**
	 * This is not a JUnit hook, because the edition is chosen when the session is opened. It
	 * leaves m_model saved with its states in the order Draft, Review, Approved, and m_service
	 * placed in the model's initial state.
	 */
	private void setUp(boolean fullEdition) throws Exception {
		open("admin", fullEdition);
		m_model = model("Service Lifecycle", type("Service"), "Draft", "Review", "Approved");
		m_admin.saveLCModel(m_model);
		m_service = instance(type("Service"), "Orders");
		m_runtime.setInitialLCState(Collections.singletonList(m_service), m_model.getInitialState());
	}

	/** An active policy associated with the target through an association of the type. */
	private RegistryEntry policy(String name, RegistryEntry target, Concept state, String associationTypeKey) throws Exception {
		RegistryEntry policy = instance(type("Policy"), name);
		// With no target, the association of the given type points at the state concept itself.
		// With a target, the state argument is ignored (the deletion test passes null there), and
		// the policy is linked to the target instead.
		Association association = m_blcm.createAssociation(target == null ? state : target, (Concept) m_bqm.getRegistryObject(associationTypeKey));
		if (target != null) {
			// The association to the target also carries a nested USES association to the same
			// target.
			association.addAssociation(m_blcm.createAssociation(target, (Concept) m_bqm.getRegistryObject(USES)));
		}
		policy.addAssociation(association);
		m_blcm.saveObjects(Collections.singletonList(policy));
		// This puts the policy into the initial state of whichever model governs it. The deletion
		// test expects that state to read as "New" for a policy left untouched.
		m_runtime.setInitialLCState(Collections.singletonList(policy), m_runtime.findLCModel(policy).getInitialState());
		return policy;
	}

	/**
	 * The first test shows that createVersion alone leaves the version inactive. Saving it with
	 * true is what activates it and binds existing policies to its states.
	 */
	private LCModel newVersion() throws Exception {
		LCModel newVersion = m_admin.createVersion(m_model);
		m_admin.saveLCModel(newVersion, true);
		return newVersion;
	}

	@Test
	void newVersionTakesOverStatesAndPolicies() throws Exception {
		setUp(false);
		SyneNiaRegistryObject policy = (SyneNiaRegistryObject) policy("Review check", null, state(m_model, "Review").getStateConcept(),
				PRE_STATE_CHANGE);
		// Creating the version already marks the old model superseded, while the new one stays
		// inactive until it is saved.
		LCModel newVersion = m_admin.createVersion(m_model);
		assertTrue(newVersion.isInactive() && m_model.isSuperseded());
		// The copy keeps the state names in order and keeps the transitions. Its initial state is
		// its own Draft, which leads to its own Review rather than to the old model's states.
		assertEquals(Arrays.asList("Draft", "Review", "Approved"), names(newVersion.getStates()));
		LCState newDraft = newVersion.getInitialState();
		assertEquals(state(newVersion, "Draft").getStateConcept(), newDraft.getStateConcept());
		assertEquals(state(newVersion, "Review"), newDraft.getNextStates().iterator().next());

		m_admin.saveLCModel(newVersion, true);
		assertTrue(newVersion.isActive());
		// After activation, the pre-state-change policy is also associated to the new Review
		// concept.
		assertTrue(policy.isAssociatedTo(key(state(newVersion, "Review").getStateConcept()), PRE_STATE_CHANGE));
		assertEquals(newVersion, m_runtime.getNewVersion(m_model));
		LCModel read = m_runtime.getLCModel(key(newVersion.getModelClassificationScheme()));
		assertEquals(m_model, read.getOldVersion());
		// The test expects these two at positions 1 and 2, newest version first, so some other
		// model sits at position 0 of findAllModels.
		assertEquals(Arrays.asList(newVersion, m_model), new java.util.ArrayList<LCModel>(m_runtime.findAllModels()).subList(1, 3));

		// an object in the old version moves into the matching state of the new one
		m_runtime.setLCState(m_service, state(m_model, "Review"));
		assertEquals(state(newVersion, "Review"), m_runtime.getLCState(m_service));
	}

	@Test
	void deletingAModelDeletesAllItsVersionsAndSuspendsItsPolicies() throws Exception {
		setUp(true);
		RegistryEntry boundPolicy = policy("Review check", null, state(m_model, "Review").getStateConcept(), PRE_STATE_CHANGE);
		// The parameter uses the Approved concept. The second policy reaches the model only
		// through that parameter, so deletion has to follow this indirect link to suspend it.
		RegistryEntry parameter = instance(type("PolicyParameter"), "Approved state");
		parameter.addAssociation(m_blcm.createAssociation(state(m_model, "Approved").getStateConcept(), (Concept) m_bqm.getRegistryObject(USES)));
		RegistryEntry parameterPolicy = policy("Approved check", parameter, null, USES);
		// This policy is bound to the Service type concept rather than to a state of the model, so
		// deleting the model leaves it in its initial state.
		RegistryEntry unrelated = policy("Other check", null, type("Service"), PRE_STATE_CHANGE);
		LCModel model = m_runtime.getLCModel(key(m_model.getModelClassificationScheme()));

		m_admin.deleteLCModel(model);
		assertNull(m_runtime.getLCModel(key(m_model.getModelClassificationScheme())));
		// Deletion also removes the state concepts, and it leaves the Service with no lifecycle
		// state at all.
		assertNull(m_bqm.getRegistryObject(key(state(m_model, "Draft").getStateConcept())));
		assertNull(m_runtime.getLCState(m_service));
		assertEquals("Suspended", m_runtime.getLCState(boundPolicy).getName());
		assertEquals("Suspended", m_runtime.getLCState(parameterPolicy).getName());
		assertEquals("New", m_runtime.getLCState(unrelated).getName());
	}

	@Test
	void deletingTheNewestVersionOnly() throws Exception {
		setUp(false);
		SyneNiaRegistryObject policy = (SyneNiaRegistryObject) policy("Review check", null, state(m_model, "Review").getStateConcept(),
				PRE_STATE_CHANGE);
		LCModel newVersion = newVersion();
		String newReview = key(state(newVersion, "Review").getStateConcept());
		// With false, only the given version is deleted. The old version stays readable under its
		// own key and keeps its policy binding, while the binding to the deleted Review concept is
		// gone.
		m_admin.deleteLCModel(newVersion, false);
		assertNull(m_runtime.getLCModel(key(newVersion.getModelClassificationScheme())));
		assertFalse(policy.isAssociatedTo(newReview, PRE_STATE_CHANGE));
		assertTrue(policy.isAssociatedTo(key(state(m_model, "Review").getStateConcept()), PRE_STATE_CHANGE));
		assertEquals(m_model, m_runtime.getLCModel(key(m_model.getModelClassificationScheme())));

		// With true, m_model drops out of findAllModels entirely.
		m_admin.deleteLCModel(m_model, true);
		assertTrue(m_runtime.findAllModels().stream().noneMatch(model -> model.equals(m_model)));
	}

	@Test
	void deletedModelRefusesUse() throws Exception {
		setUp(false);
		// The key is read before deleting, because the model refuses any use afterwards.
		String modelKey = key(m_model.getModelClassificationScheme());
		m_model.deleteModel();
		assertRefused("INMLFE0026", () -> m_model.getStates());
		assertNull(m_runtime.getLCModel(modelKey));
	}

	@Test
	void versionAndDeletionRefusals() throws Exception {
		setUp(false);
		LCModel newVersion = newVersion();
		// Deleting only the old version while a newer version exists is refused; the exception
		// carries a cause with its own code. The new version stays active.
		LCMException e = assertThrows(LCMException.class, () -> m_admin.deleteLCModel(m_model, false));
		assertTrue(e.getMessage().startsWith("INMLFE0031") && e.getCause().getMessage().startsWith("INMLFE0041"), e.getMessage());
		assertTrue(newVersion.isActive());

		// The second setUp opens a session on m_url with "/full" appended. In that session,
		// activating a new version is refused.
		m_url = m_url + "/full";
		setUp(true);
		assertRefused("INMLFE0034", () -> m_admin.saveLCModel(m_admin.createVersion(m_model), true));
		// In a session without the full edition, making a model govern models (an empty type list
		// with true) is refused.
		assertRefused("INMLFE0011", () -> {
			open("admin", false);
			m_admin.createLCModel().addEnabledTypes(Collections.<Concept>emptyList(), true);
		});
	}

	@Test
	void lifecycleModelForLifecycleModels() throws Exception {
		setUp(true);
		LCModel modelForModels = model("Model Approval", null, "Proposed", "Accepted");
		// An empty list with true turns this model into the one for lifecycle models, as
		// isLCMForLCM confirms even before it is saved.
		modelForModels.addEnabledTypes(Collections.<Concept>emptyList(), true);
		assertTrue(modelForModels.isLCMForLCM());
		m_admin.saveLCModel(modelForModels);
		assertEquals(modelForModels, m_runtime.findLCMForLCM());

		LCModel proposed = model("Policy Flow", type("Policy"), "A");
		m_admin.saveLCModel(proposed);
		// Once such a model exists, a newly saved model starts inactive and is governed by it.
		// findLCModel of the new model's scheme returns modelForModels.
		assertTrue(proposed.isInactive());
		assertEquals(Collections.singletonList(proposed), m_runtime.findInactiveModels());
		assertEquals(modelForModels, m_runtime.findLCModel(proposed.getModelClassificationScheme()));
		// Deleting the earlier Service model is then refused.
		assertRefused("INMLFE0035", () -> m_admin.deleteLCModel(m_model));

		// An empty list passed without the flag does not undo the role.
		modelForModels.addEnabledTypes(Collections.<Concept>emptyList());
		assertTrue(modelForModels.isLCMForLCM());
		assertEquals(modelForModels, m_runtime.findLCMForLCM());
	}
}
