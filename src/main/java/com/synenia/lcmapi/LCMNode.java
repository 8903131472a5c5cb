/*
 * Node view over one registry entry, which getNodeRegistryEntry exposes and whose key the runtime
 * manager's getLCMNode takes; the setters change the view and admin saveLCMNode stores it.
 */
package com.synenia.lcmapi;

import java.util.Collection;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.RegistryEntry;

/**
 * A registry node that objects are promoted to.
 */
public interface LCMNode {

	public InternationalString getDisplayName() throws LCMException;

	public InternationalString getDescription() throws LCMException;

	public Collection<Concept> getRegistryTypes() throws LCMException;

	/**
	 * The URL that getLCMNodeURLsForImport lists for objects in a state that promotes to this
	 * node.
	 */
	public String getConfigurationUrl() throws LCMException;

	public void setConfigurationUrl(String configurationUrl) throws LCMException;

	public void setDescription(InternationalString description) throws LCMException;

	public void setDisplayName(InternationalString displayName) throws LCMException;

	public void addRegistryTypes(Collection<Concept> registryTypes) throws LCMException;

	/**
	 * Takes the type's name, such as Mediator, not its concept.
	 */
	public void removeRegistryType(String registryTypeName) throws LCMException;

	public RegistryEntry getNodeRegistryEntry();
}
