/*
 * Tests node storage and promotion against a fresh registry for each test: setup saves a taxonomy
 * with two node types, savedNode builds and stores a node that takes both, and the tests then read
 * nodes back by entry key, attach them to model states, and check the export objects and import
 * URLs for a promoted object.
 */
package com.synenia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synenia.lcmapi.LCMNode;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCState;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LCM nodes, and promotion to them. */
class LCMNodeTest extends LCMTestSupport {
	private Concept m_mediator;
	private Concept m_gateway;

	@BeforeEach
	void open() throws Exception {
		open("admin", true);
		// The scheme and both concepts are saved together in one saveObjects call, scheme first.
		ClassificationScheme nodeTypes = m_blcm.createClassificationScheme("Node Types", "");
		m_mediator = registryType(nodeTypes, "Mediator");
		m_gateway = registryType(nodeTypes, "Gateway");
		m_blcm.saveObjects(Arrays.asList(nodeTypes, m_mediator, m_gateway));
	}

	private Concept registryType(ClassificationScheme scheme, String name) throws Exception {
		Concept type = m_blcm.createConcept(scheme, name, name);
		// Each node type is classified with one fixed concept, looked up by key, before it is
		// saved.
		type.addClassification(m_blcm.createClassification((Concept) m_bqm.getRegistryObject("uddi:62435794-ef68-11dc-a886-d2a558d0e88e")));
		return type;
	}

	private LCMNode savedNode(String name, String url) throws Exception {
		LCMNode node = m_admin.createLCMNode();
		node.setDisplayName(m_blcm.createInternationalString(name));
		node.setDescription(m_blcm.createInternationalString(name + " node"));
		node.setConfigurationUrl(url);
		node.addRegistryTypes(Arrays.asList(m_mediator, m_gateway));
		m_admin.saveLCMNode(node);
		return node;
	}

	@Test
	void nodesAreSavedFoundAndDeleted() throws Exception {
		LCMNode node = savedNode("Production", "http://production.example/config");
		// Reads the node back through the runtime manager by its registry entry's key, so the
		// checks below run on stored data.
		LCMNode read = m_runtime.getLCMNode(key(node.getNodeRegistryEntry()));
		assertEquals(Collections.singletonList(read), m_runtime.findAllLCMNodes());
		assertEquals("Production", read.getDisplayName().getValue());
		assertEquals("Production node", read.getDescription().getValue());
		assertEquals("http://production.example/config", read.getConfigurationUrl());
		// Registry types come back in the order they were added.
		assertEquals(Arrays.asList(m_mediator, m_gateway), read.getRegistryTypes());

		// After removal by name and a save, a fresh read by key shows only Gateway.
		read.removeRegistryType("Mediator");
		m_admin.saveLCMNode(read);
		assertEquals(Collections.singletonList(m_gateway), m_runtime.getLCMNode(key(node.getNodeRegistryEntry())).getRegistryTypes());

		m_admin.deleteLCMNode(read);
		assertTrue(m_runtime.findAllLCMNodes().isEmpty());
		// After deletion the key lookup yields null, not an exception.
		assertNull(m_runtime.getLCMNode(key(node.getNodeRegistryEntry())));
	}

	@Test
	void objectsInEndStatesArePromotedToTheirNodes() throws Exception {
		LCMNode production = savedNode("Production", "http://production.example/config");
		LCMNode staging = savedNode("Staging", "http://staging.example/config");
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Approved");
		LCState approved = state(model, "Approved");
		approved.addPromotionNodes(Arrays.asList(production, staging));
		// Adding both nodes and removing Staging leaves Production as the only promotion node of
		// Approved.
		approved.removePromotionNodes(Collections.singletonList(staging));
		m_admin.saveLCModel(model);

		ClassificationScheme taxonomy = model.getModelClassificationScheme();
		// Checked on a model read back by key, so the promotion links were stored.
		assertEquals(Collections.singletonList(production), state(m_runtime.getLCModel(key(taxonomy)), "Approved").getPromotionNodes());
		Collection<RegistryObject> exported = m_runtime.getLcmRelatedExportObjects(taxonomy);
		// Export gives the taxonomy, then the state concepts in model order, then the node
		// entries; Staging's entry is absent because it was removed.
		assertEquals(Arrays.asList(taxonomy, state(model, "Draft").getStateConcept(), approved.getStateConcept(),
				production.getNodeRegistryEntry()), exported);

		RegistryEntry service = instance(type("Service"), "Orders");
		// The object starts in Draft, which has no promotion nodes, so there are no import URLs
		// yet.
		m_runtime.setInitialLCState(Collections.singletonList(service), model.getInitialState());
		assertTrue(m_runtime.getLCMNodeURLsForImport(service).isEmpty());
		// Draft leads straight to Approved; the returned status is not checked.
		m_runtime.setLCState(service, approved);
		assertEquals(Collections.singletonList("http://production.example/config"), m_runtime.getLCMNodeURLsForImport(service));
	}

	@Test
	void nodeRefusals() throws Exception {
		LCMNode node = m_admin.createLCMNode();
		assertRefused("INMLFE0012", () -> node.addRegistryTypes(Collections.singletonList(type("Service"))));
		LCModel model = model("Service Lifecycle", type("Service"), "Draft", "Approved");
		// The model is unsaved here too; the same bare node is refused as Draft's promotion node.
		assertRefused("INMLFE0019", () -> state(model, "Draft").addPromotionNodes(Collections.singletonList(node)));
	}
}
