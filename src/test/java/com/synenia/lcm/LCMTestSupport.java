/*
 * Shared helpers for the LCM tests: open wires one connection to the admin, runtime and JAXR
 * managers; model and savedModel build linear models whose first state is initial; and the other
 * helpers look up types, states, keys and the caller's organization or create classified
 * instances. Each test object gets its own registry URL.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.launcher.Launcher;
import com.synenia.lcmapi.LCMAdminManager;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMRegistryService;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.jupiter.api.function.Executable;

/** Opens a fresh in-memory registry for each test and reaches it through LCMFactoryImpl, as the host does. */
abstract class LCMTestSupport {
	/**
	 * Namespace prefix in braces, placed before schema type names both in concept paths and in the
	 * type names given to findLCModel.
	 */
	static final String SCHEMA = "{http://namespaces.SyneNia.com/Schema}";
	/**
	 * Key of the taxonomy that holds object types; it heads each path that type() builds.
	 */
	static final String OBJECT_TYPE_TAXONOMY = "uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350";

	/**
	 * JUnit creates a new instance for each test method, so each test opens a registry under its
	 * own random path.
	 */
	String m_url = "http://localhost:53307/" + UUID.randomUUID();
	Connection m_connection;
	LCMAdminManager m_admin;
	LCMRuntimeManager m_runtime;
	BusinessQueryManager m_bqm;
	BusinessLifeCycleManager m_blcm;

	/** Opens a connection as the user, in the full edition or not. */
	void open(String user, boolean fullEdition) throws Exception {
		m_connection = Launcher.openConnection(m_url, user, fullEdition);
		// The factory is created with new rather than taken from a running framework.
		LCMRegistryService service = new LCMFactoryImpl().createLCMRegistryService(m_connection);
		m_admin = service.getLCMAdminManager();
		m_runtime = service.getLCMRuntimeManager();
		RegistryService registryService = m_connection.getRegistryService();
		m_bqm = registryService.getBusinessQueryManager();
		m_blcm = registryService.getBusinessLifeCycleManager();
	}

	Concept type(String name) throws JAXRException {
		// Path form: a slash, the taxonomy key, a slash, then SCHEMA and the name, so the path for
		// Service ends in SCHEMA followed by Service.
		return m_bqm.findConceptByPath("/" + OBJECT_TYPE_TAXONOMY + "/" + SCHEMA + name);
	}

	Organization defaultOrganization() throws JAXRException {
		// The caller's own organization, read from the registry service after a cast to the
		// connection's concrete service type.
		return ((com.synenia.jaxr.SyneNiaRegistryService) m_connection.getRegistryService()).getCaller().getOrganization();
	}

	/** An unsaved model of the states, the first one initial, each state's next the one after it. */
	LCModel model(String name, Concept type, String... stateNames) throws Exception {
		LCModel model = m_admin.createLCModel();
		model.setDisplayName(m_blcm.createInternationalString(name));
		List<LCState> states = new ArrayList<LCState>();
		for (String stateName : stateNames) {
			LCState state = m_admin.createLCState();
			state.setName(stateName);
			states.add(state);
		}
		model.addStates(states);
		// Links each state to the next one, so names A, B, C give A to B to C, and C has no next
		// state.
		for (int i = 1; i < states.size(); i++) {
			states.get(i - 1).addNextStates(Collections.singletonList(states.get(i)));
		}
		// With no state names, states.get(0) throws IndexOutOfBoundsException.
		model.setInitialState(states.get(0));
		// false keeps the model local to the caller's organization rather than global.
		model.setOrganization(defaultOrganization(), false);
		// A null type leaves the model with no enabled types.
		if (type != null) {
			model.addEnabledTypes(Collections.singletonList(type));
		}
		return model;
	}

	LCModel savedModel(String name, Concept type, String... stateNames) throws Exception {
		LCModel model = model(name, type, stateNames);
		m_admin.saveLCModel(model);
		// Returns a fresh read by scheme key, not the object it saved, so callers work with stored
		// data.
		return m_runtime.getLCModel(model.getModelClassificationScheme().getKey().getId());
	}

	static LCState state(LCModel model, String name) throws LCMException {
		for (LCState state : model.getStates()) {
			if (name.equals(state.getName())) {
				return state;
			}
		}
		// A missing state fails the test at once instead of returning null.
		throw new AssertionError("no state " + name);
	}

	static List<String> names(Collection<? extends LCState> states) throws LCMException {
		List<String> names = new ArrayList<String>();
		for (LCState state : states) {
			names.add(state.getName());
		}
		return names;
	}

	/** A saved instance of the type: a registry entry classified with the type's concept. */
	RegistryEntry instance(Concept type, String name) throws JAXRException {
		RegistryEntry entry = (RegistryEntry) m_blcm.createObject("RegistryEntry");
		entry.setName(m_blcm.createInternationalString(name));
		entry.addClassification(m_blcm.createClassification(type));
		m_blcm.saveObjects(Collections.singletonList(entry));
		return entry;
	}

	static void assertRefused(String code, Executable executable) {
		LCMException e = assertThrows(LCMException.class, executable);
		// The code need only appear somewhere in the message, which also serves as the failure
		// text.
		assertTrue(e.getMessage().contains(code), e.getMessage());
	}

	static String key(RegistryObject object) throws JAXRException {
		return object.getKey().getId();
	}
}
