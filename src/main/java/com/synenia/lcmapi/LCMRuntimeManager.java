/*
 * Read and state-change side of the LCM API: the find and get methods locate saved models and
 * nodes by key, type name, object type with organization, or registry object, and the setLCState
 * methods move objects between a model's states, reporting each change as OK, pending or rejected.
 */
package com.synenia.lcmapi;

import com.synenia.resourceaccess.managers.ResourceAccessManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * Finds lifecycle models and LCM nodes, and moves registry objects through the states of their models.
 */
public interface LCMRuntimeManager {

	public Collection<LCModel> findAllModels(ResourceAccessManager resourceManager) throws LCMException;

	public Collection<LCModel> findAllModels() throws LCMException;

	public Collection<LCModel> findInactiveModels() throws LCMException;

	/**
	 * Takes a schema-qualified type name; an unknown name is refused with an exception, not
	 * answered with null.
	 */
	public LCModel findLCModel(String typeName) throws LCMException;

	public LCModel findLCModel(RegistryObject registryObject) throws LCMException;

	public LCModel findLCMForLCM() throws LCMException;

	public List<LCStateChangeStatus> setLCState(Collection<RegistryObject> registryObjects, LCState targetState) throws LCMException;

	public LCStateChangeStatus setLCState(RegistryObject registryObject, LCState targetState) throws LCMException;

	/**
	 * Null for an object whose type no model is enabled for any more.
	 */
	public LCRegistryObjectState getLCState(RegistryObject registryObject) throws LCMException;

	public void approveStateChange(RegistryObject registryObject) throws LCMException;

	public void rejectStateChange(RegistryObject registryObject) throws LCMException;

	public void rejectStateChange(RegistryObject registryObject, LCState rejectState) throws LCMException;

	/**
	 * The key is that of the model's classification scheme.
	 */
	public LCModel getLCModel(String lcModelKey) throws LCMException;

	public boolean isLCModel(ClassificationScheme taxonomy) throws LCMException;

	public Collection<Concept> findAllTypesApplicableForLCM() throws LCMException;

	public Collection<LCMNode> findAllLCMNodes() throws LCMException;

	public LCMNode getLCMNode(String nodeKey) throws LCMException;

	public Collection<LCModel> findLCModels(Collection<Concept> objectTypes, Collection<Organization> organizations) throws LCMException;

	/**
	 * A global model wins over the organization's own one; a null organization is refused, and a
	 * type that no model enables gives null.
	 */
	public LCModel findLCModel(Concept objectType, Organization organization) throws LCMException;

	/**
	 * Unlike findLCModel, lists the organization's own model and the global one alike.
	 */
	public Collection<LCModel> findAllLCModels(Concept objectType, Organization organization) throws LCMException;

	public void setInitialLCState(Collection<RegistryObject> registryObjects, LCState initialState) throws LCMException;

	public LCModel getNewVersion(LCModel oldVersionModel) throws LCMException;

	/**
	 * Maps each type to its model; a type without a model gets no entry.
	 */
	public Map<Concept, LCModel> getApplicableLCModels(Collection<Concept> objectTypes, Organization organization, boolean includeNativeType)
			throws LCMException;

	public Map<Concept, LCModel> getApplicableLCModels(Collection<Concept> objectTypes, Organization organization) throws LCMException;

	/**
	 * The model's taxonomy, then its state concepts in order, then the entries of its promotion
	 * nodes.
	 */
	public Collection<RegistryObject> getLcmRelatedExportObjects(RegistryObject objectToExport) throws LCMException;

	/**
	 * Configuration URLs of the promotion nodes of the object's current state; empty in a state
	 * that has none.
	 */
	public Collection<String> getLCMNodeURLsForImport(RegistryObject registryObject) throws LCMException;

	public void setLCStateEx(RegistryObject registryObject, LCState newState) throws LCMException;
}
