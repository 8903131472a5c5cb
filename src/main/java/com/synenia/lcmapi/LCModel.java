/*
 * Editable view of one lifecycle model: states and enabled types are added and removed on it, the
 * model's own state goes from inactive to active on save and later to superseded and retired, and
 * getModelClassificationScheme gives the taxonomy by whose key the model is read back.
 */
package com.synenia.lcmapi;

import java.util.Collection;

import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Organization;

/**
 * A lifecycle model: a taxonomy whose concepts are its states.
 */
public interface LCModel {

	public InternationalString getDisplayName() throws LCMException;

	public InternationalString getDescription() throws LCMException;

	public Collection<Concept> getEnabledTypes() throws LCMException;

	public LCState getInitialState() throws LCMException;

	public Organization getOrganization() throws LCMException;

	public Collection<LCState> getStates() throws LCMException;

	public void setDisplayName(InternationalString displayName) throws LCMException;

	public void setDescription(InternationalString description) throws LCMException;

	/**
	 * With global true, the model is returned ahead of the organization's own model for the same
	 * type.
	 */
	public void setOrganization(Organization organization, boolean global) throws LCMException;

	public boolean addStates(Collection<LCState> states) throws LCMException;

	public boolean addEnabledTypes(Collection<Concept> registryTypes) throws LCMException;

	public boolean addEnabledTypes(Collection<Concept> registryTypes, boolean enableAsLCMforLCM) throws LCMException;

	/**
	 * The tests unlink a state from its predecessor before removing it.
	 */
	public boolean removeState(LCState state) throws LCMException;

	/**
	 * The state must already be one of this model's states.
	 */
	public void setInitialState(LCState state) throws LCMException;

	/**
	 * Refused for INACTIVE or SUPERSEDED while the model is inactive, and for ACTIVE once it is
	 * retired.
	 */
	public void setModelState(LCModelState lcModelState) throws LCMException;

	public boolean activable(LCModelState lcModelState) throws LCMException;

	public boolean removeEnabledTypes(Collection<Concept> registryTypes) throws LCMException;

	public boolean removeEnabledTypes(Collection<Concept> registryTypes, boolean disableAsLCMforLCM) throws LCMException;

	public boolean isGlobal() throws LCMException;

	public boolean isLCMForLCM() throws LCMException;

	public void validate() throws LCMException;

	public ClassificationScheme getModelClassificationScheme() throws LCMException;

	public LCModel getOldVersion() throws LCMException;

	public void deleteModel() throws LCMException;

	public boolean isActive();

	public boolean isInactive();

	public boolean isRetired();

	public boolean isSuperseded();
}
