/*
 * Tests models end to end on a fresh registry opened as admin in the full edition: saving a full
 * model and reading each field back, the codes that save and the setters refuse with, model lookup
 * by name, type, organization and object, the priority of global models, the allowed model state
 * moves, and removal of states and enabled types. The registry already holds a Policy Lifecycle
 * model, which the find tests expect alongside the one they save.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCModelState;
import com.synenia.lcmapi.LCState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Define and save lifecycle models, find them, and their model states and enabled types. */
class LCModelTest extends LCMTestSupport {

	@BeforeEach
	void open() throws Exception {
		open("admin", true);
	}

	@Test
	void definedModelIsSavedActiveAndReadBack() throws Exception {
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Review", "Approved");
		model.setDescription(m_blcm.createInternationalString("services"));
		LCState draft = state(model, "Draft");
		LCState review = state(model, "Review");
		LCState approved = state(model, "Approved");
		// Review gets a second next state back to Draft, and Approved as its preferred next state,
		// so the read below has a branching state to check.
		review.addNextStates(Collections.singletonList(draft));
		review.setPreferredNextState(approved);
		m_admin.saveLCModel(model);
		// Saving changes the object in hand, not just the stored copy, to active.
		assertTrue(model.isActive());

		LCModel read = m_runtime.getLCModel(key(model.getModelClassificationScheme()));
		assertEquals("Service Lifecycle", read.getDisplayName().getValue());
		assertEquals("services", read.getDescription().getValue());
		// States come back in the order they were added.
		assertEquals(Arrays.asList("Draft", "Review", "Approved"), names(read.getStates()));
		assertEquals("Draft", read.getInitialState().getName());
		assertEquals("Approved", state(read, "Review").getPreferredNexState().getName());
		assertEquals(defaultOrganization(), read.getOrganization());
		assertEquals(Collections.singletonList(type("Service")), read.getEnabledTypes());
		assertTrue(read.isActive() && !read.isGlobal());
	}

	@Test
	void validationRefusesIncompleteModels() throws Exception {
		LCModel model = m_admin.createLCModel();
		LCState lone = m_admin.createLCState();
		// A state of another model that is never saved, used to test links across models.
		LCState other = model("Other", null, "X").getStates().iterator().next();
		model.addStates(Collections.singletonList(lone));
		// Next state, preferred next state and initial state must all come from the model itself;
		// each setter refuses the foreign state with its own code.
		assertRefused("INMLFE0036", () -> lone.addNextStates(Collections.singletonList(other)));
		assertRefused("INMLFE0009", () -> lone.setPreferredNextState(other));
		assertRefused("INMLFE0008", () -> model.setInitialState(other));
		// The Organization object type cannot be enabled for a model.
		assertRefused("INMLFE0007", () -> model.addEnabledTypes(Collections.singletonList(organizationType())));
		// The model, still without an initial state, organization or enabled type, is refused on
		// save.
		assertRefused("INMLFE0004", () -> m_admin.saveLCModel(model));

		LCModel unreachable = model("Unreachable", type("Service"), "A", "B");
		// Adds a third state that no state leads to.
		unreachable.addStates(Collections.singletonList(m_admin.createLCState()));
		assertRefused("INMLFE0005", () -> m_admin.saveLCModel(unreachable));

		LCModel noEnd = model("Cycle", type("Service"), "A", "B");
		// B leads back to A, so no state is left without a next state.
		state(noEnd, "B").addNextStates(Collections.singletonList(state(noEnd, "A")));
		assertRefused("INMLFE0006", () -> m_admin.saveLCModel(noEnd));

		LCModel noOrganization = m_admin.createLCModel();
		LCState only = m_admin.createLCState();
		// One state, set as initial, but no organization.
		noOrganization.addStates(Collections.singletonList(only));
		noOrganization.setInitialState(only);
		assertRefused("INMLFE0010", () -> m_admin.saveLCModel(noOrganization));

		LCModel saved = model("Saved", type("Service"), "A");
		m_admin.saveLCModel(saved);
		// A model that is already saved cannot be saved again as it is.
		assertRefused("INMLFE0030", () -> m_admin.saveLCModel(saved));
		// Same type Service and same organization as the saved model, refused with its own code.
		assertRefused("INMLFE0018", () -> m_admin.saveLCModel(model("Second", type("Service"), "A")));
	}

	@Test
	void findsModelsByNameTypeOrganizationAndObject() throws Exception {
		Concept service = type("Service");
		Concept policy = type("Policy");
		Organization organization = defaultOrganization();
		// A concept from a second taxonomy, looked up by that taxonomy's key.
		Concept restService = m_bqm.findConceptByPath("/uddi:9de0173b-5117-11de-8cf9-da0192ff3739/" + SCHEMA + "RESTService");
		assertTrue(m_runtime.findAllLCModels(restService, organization).isEmpty());
		LCModel model = savedModel("Service Lifecycle", service, "Draft", "Done");

		// Lists every model in the registry, including the Policy Lifecycle model that this test
		// does not create.
		assertEquals(Arrays.asList("Policy Lifecycle", "Service Lifecycle"), displayNames(m_runtime.findAllModels()));
		assertEquals(model, m_runtime.findLCModel(SCHEMA + "Service"));
		assertRefused("INMLFE0014", () -> m_runtime.findLCModel("NoSuchType"));
		assertEquals(model, m_runtime.findLCModel(service, organization));
		assertRefused("INMLFE0029", () -> m_runtime.findLCModel(service, null));
		// RESTService is never enabled itself, yet it gets the Service model.
		assertEquals(model, m_runtime.findLCModel(restService, organization));

		RegistryEntry instance = instance(service, "Orders");
		assertEquals(model, m_runtime.findLCModel(instance));
		assertEquals("Policy Lifecycle", m_runtime.findLCModel(policy, organization).getDisplayName().getValue());
		// One model for each type, Service and Policy, for the one organization.
		assertEquals(2, m_runtime.findLCModels(Arrays.asList(service, policy), Collections.singletonList(organization)).size());
		assertEquals(Collections.singletonList(model), m_runtime.findAllLCModels(service, organization));
		assertEquals(model, m_runtime.getApplicableLCModels(Arrays.asList(service, restService), organization).get(restService));
		// The Organization type has no entry in the map.
		assertNull(m_runtime.getApplicableLCModels(Collections.singletonList(organizationType()), organization).get(organizationType()));
		assertTrue(m_runtime.isLCModel(model.getModelClassificationScheme()));
		// The taxonomy of object types is not a model.
		assertFalse(m_runtime.isLCModel(service.getClassificationScheme()));
		// Types open to lifecycle models, in the order Service then Policy.
		assertEquals(Arrays.asList(service, policy), m_runtime.findAllTypesApplicableForLCM());
	}

	@Test
	void globalModelIsFoundBeforeTheOrganizations() throws Exception {
		Concept service = type("Service");
		LCModel own = savedModel("Own", service, "A");
		// Same type and organization as own but global, and this save is not refused.
		LCModel global = model("Global", service, "A");
		global.setOrganization(defaultOrganization(), true);
		m_admin.saveLCModel(global);
		// The global model is returned even though the organization has a model of its own.
		assertEquals(global, m_runtime.findLCModel(service, defaultOrganization()));
		// Both are listed, the organization's own model first.
		assertEquals(Arrays.asList(own, global), m_runtime.findAllLCModels(service, defaultOrganization()));
	}

	@Test
	void modelStatesFollowTheirRules() throws Exception {
		LCModel model = model("Lifecycle", type("Service"), "Draft", "Done");
		// A built but unsaved model starts inactive and can be moved neither to inactive nor to
		// superseded.
		assertTrue(model.isInactive());
		assertRefused("INMLFE0032", () -> model.setModelState(LCModelState.INACTIVE));
		assertRefused("INMLFE0032", () -> model.setModelState(LCModelState.SUPERSEDED));
		m_admin.saveLCModel(model);
		assertTrue(model.isActive() && !model.isInactive());
		// From active to superseded, then to retired; going back to active is refused.
		model.setModelState(LCModelState.SUPERSEDED);
		assertTrue(model.isSuperseded() && !model.isActive());
		model.setModelState(LCModelState.RETIRED);
		assertTrue(model.isRetired());
		assertRefused("INMLFE0032", () -> model.setModelState(LCModelState.ACTIVE));
	}

	@Test
	void removingStatesAndEnabledTypes() throws Exception {
		Concept service = type("Service");
		LCModel model = model("Lifecycle", service, "Draft", "Done", "Extra");
		// Extra is first unlinked from Done, the only state that leads to it.
		state(model, "Done").removeNextState(state(model, "Extra"));
		assertTrue(model.removeState(state(model, "Extra")));
		assertEquals(Arrays.asList("Draft", "Done"), names(model.getStates()));
		m_admin.saveLCModel(model);
		RegistryEntry instance = instance(service, "Orders");
		m_runtime.setInitialLCState(Collections.singletonList(instance), model.getInitialState());
		assertEquals("Draft", m_runtime.getLCState(instance).getName());
		// a state read from the registry knows its next states before it adds or removes one
		LCState done = state(model, "Done");
		m_runtime.getLCState(instance).addNextStates(Collections.singletonList(done));
		assertEquals(Collections.singletonList("Done"), names(m_runtime.getLCState(instance).getNextStates()));
		m_runtime.getLCState(instance).removeNextState(done);
		assertTrue(m_runtime.getLCState(instance).getNextStates().isEmpty());

		// The enabled type is dropped on a freshly read model without any save call, yet the
		// lookups below already see it gone.
		LCModel read = m_runtime.getLCModel(key(model.getModelClassificationScheme()));
		read.removeEnabledTypes(Collections.singletonList(service));
		assertTrue(read.getEnabledTypes().isEmpty());
		assertNull(m_runtime.findLCModel(service, defaultOrganization()));
		// With no model for its type, the instance has no lifecycle state either.
		assertNull(m_runtime.getLCState(instance));
	}

	private Concept organizationType() throws Exception {
		// The Organization type sits directly under the taxonomy key, with no SCHEMA prefix.
		return m_bqm.findConceptByPath("/" + OBJECT_TYPE_TAXONOMY + "/Organization");
	}

	private static List<String> displayNames(java.util.Collection<LCModel> models) throws Exception {
		List<String> names = new java.util.ArrayList<String>();
		for (LCModel model : models) {
			names.add(model.getDisplayName().getValue());
		}
		return names;
	}
}
