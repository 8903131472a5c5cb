/*
 * Checks who may move an object into a state restricted to users, groups or roles, and who may
 * create and save lifecycle models. The @BeforeEach hook opens an admin session with the full
 * edition and saves a Partner organization. The helpers create named users in an organization,
 * group or role entries linked to their members, and a Draft -> Approved model with Approved
 * restricted. approvedAs reopens the session as the named user and reads Approved from the saved
 * model through m_modelKey, so a model must be saved and its key stored first.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCState;

import java.util.Arrays;
import java.util.Collections;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.User;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** States restricted to users, groups and roles, and who may move objects into them; who may manage lifecycle models. */
class LCStateRestrictionTest extends LCMTestSupport {
	/**
	 * These keys are written into a role's permissions slot. The last test shows that only the
	 * system-wide one lets a manager save a model tied to an organization.
	 */
	private static final String MANAGE_LIFECYCLE_MODELS = "uddi:3e0fd9a0-83f3-11dd-8bae-ef6bc06e5137";
	private static final String MANAGE_SYSTEM_WIDE_LIFECYCLE_MODELS = "uddi:3ea38e20-83f3-11dd-8bae-9e63ff98955b";

	/**
	 * This is set by restrictedModel, or directly by the first test, and read by approvedAs.
	 */
	private String m_modelKey;
	private Organization m_partner;

	@BeforeEach
	void open() throws Exception {
		open("admin", true);
		m_partner = m_blcm.createOrganization("Partner");
		m_blcm.saveObjects(Collections.singletonList(m_partner));
	}

	/**
	 * The tests later open sessions under these same names, so each name must be unique within a
	 * test.
	 */
	private User user(String name, Organization organization) throws Exception {
		User user = (User) m_blcm.createObject("User");
		user.setName(m_blcm.createInternationalString(name));
		organization.addUser(user);
		m_blcm.saveObjects(Collections.singletonList(user));
		return user;
	}

	/** A group (or role) entry that the members belong to. */
	private RegistryEntry entry(String typeName, String name, User... members) throws Exception {
		RegistryEntry entry = instance(type(typeName), name);
		for (User member : members) {
			// This adds one association per member. An entry given no members, such as Architects
			// in whoIsLetIn, gets no associations.
			entry.addAssociation(m_blcm.createAssociation(member, (Concept) m_bqm.getRegistryObject("uddi:c3558cb9-574b-352b-77ca-de4390edd2e8")));
		}
		return entry;
	}

	/** Saves Draft -> Approved, Approved restricted to the objects. */
	private LCModel restrictedModel(RegistryObject... restrictedTo) throws Exception {
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Approved");
		// restrictTo replaces the earlier restriction rather than adding to it, as the first test
		// shows.
		state(model, "Approved").restrictTo(Arrays.asList(restrictedTo));
		m_admin.saveLCModel(model);
		m_modelKey = key(model.getModelClassificationScheme());
		return model;
	}

	private LCState approvedAs(String user) throws Exception {
		open(user, true);
		return state(m_runtime.getLCModel(m_modelKey), "Approved");
	}

	@Test
	void restrictedStateIsEnteredOnlyByThoseItIsRestrictedTo() throws Exception {
		User alice = user("alice", defaultOrganization());
		user("bob", defaultOrganization());
		RegistryEntry group = entry("Group", "Reviewers");
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Approved");
		LCState approved = state(model, "Approved");
		approved.restrictTo(Collections.singletonList(group));
		// The second call replaces the group, leaving only alice.
		approved.restrictTo(Collections.singletonList(alice));
		assertEquals(Collections.singletonList(alice), approved.getRestrictedTo());
		// Restricting to a plain Service entry is refused.
		assertRefused("INMLFE0021", () -> approved.restrictTo(Collections.singletonList(instance(type("Service"), "Orders"))));
		// Repeating the same restriction is accepted and leaves the list as it was.
		approved.restrictTo(Collections.singletonList(alice));
		m_admin.saveLCModel(model);
		m_modelKey = key(model.getModelClassificationScheme());
		RegistryEntry service = instance(type("Service"), "Orders");
		m_runtime.setInitialLCState(Collections.singletonList(service), model.getInitialState());

		// bob reads the same restriction but is refused the move. alice, its only member,
		// succeeds.
		LCState approvedForBob = approvedAs("bob");
		assertEquals(Collections.singletonList(alice), approvedForBob.getRestrictedTo());
		assertRefused("INMLFE0022", () -> m_runtime.setLCState(service, approvedForBob));
		LCState approvedForAlice = approvedAs("alice");
		m_runtime.setLCState(service, approvedForAlice);
		assertEquals("Approved", m_runtime.getLCState(service).getName());
	}

	@Test
	void whoIsLetIn() throws Exception {
		User member = user("member", defaultOrganization());
		User roleHolder = user("roleHolder", defaultOrganization());
		User manager = user("manager", defaultOrganization());
		User partnerManager = user("partnerManager", m_partner);
		User external = user("external", defaultOrganization());
		// external belongs to no entry but names Architects in its externalGroups slot. Architects
		// is an empty group among the restrictions, so the test expects that slot alone to let
		// external in.
		external.addSlot(m_blcm.createSlot(SCHEMA + "externalGroups", "Architects", null));
		user("outsider", m_partner);
		// The Lifecycle managers role is not among the restrictions, yet the loop expects its
		// permission to admit manager and partnerManager. That includes partnerManager, who is in
		// Partner.
		RegistryEntry managers = entry("Role", "Lifecycle managers", manager, partnerManager);
		managers.addSlot(m_blcm.createSlot(SCHEMA + "permissions", MANAGE_LIFECYCLE_MODELS, null));
		restrictedModel(entry("Group", "Reviewers", member), entry("Role", "Approvers", roleHolder), entry("Group", "Architects"));

		for (String user : Arrays.asList("admin", "member", "roleHolder", "manager", "partnerManager", "external")) {
			assertTrue(approvedAs(user).isTransitionAllowed(), user);
		}
		// outsider, in Partner and in no entry, is the only one refused.
		assertFalse(approvedAs("outsider").isTransitionAllowed());

		// With "/everyone" appended to m_url, a new admin session restricts Approved to the
		// registry object under that key. That restriction lets outsider in.
		m_url = m_url + "/everyone";
		open();
		user("outsider", m_partner);
		restrictedModel(m_bqm.getRegistryObject("uddi:5d08d00a-84d2-11dd-83b4-a493553d01e6"));
		assertTrue(approvedAs("outsider").isTransitionAllowed());
	}

	@Test
	void onlyTheirManagersDefineLifecycleModels() throws Exception {
		user("bob", defaultOrganization());
		User manager = user("manager", defaultOrganization());
		User globalManager = user("globalManager", m_partner);
		entry("Role", "Lifecycle managers", manager).addSlot(m_blcm.createSlot(SCHEMA + "permissions", MANAGE_LIFECYCLE_MODELS, null));
		entry("Role", "System-wide lifecycle managers", globalManager).addSlot(
				m_blcm.createSlot(SCHEMA + "permissions", MANAGE_SYSTEM_WIDE_LIFECYCLE_MODELS, null));
		open("bob", true);
		// bob holds no permission, so even creating a model is refused.
		assertRefused("INMLFE0001", () -> m_admin.createLCModel());

		open("manager", true);
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Approved");
		// A model tied to the default organization with true cannot be saved by the ordinary
		// manager. The system-wide manager, who is in Partner, saves it, and it is then active.
		model.setOrganization(defaultOrganization(), true);
		assertRefused("INMLFE0002", () -> m_admin.saveLCModel(model));
		open("globalManager", true);
		m_admin.saveLCModel(model);
		assertTrue(model.isActive());
	}
}
