/*
 * A state within one model, linked to its next states, to one preferred next state and to the
 * nodes that objects are promoted to on reaching it; next, preferred and initial links are refused
 * for a state of another model.
 */
package com.synenia.lcmapi;

import java.util.Collection;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * A state of a lifecycle model: a concept of the model's taxonomy.
 */
public interface LCState {

	public String getName() throws LCMException;

	public InternationalString getDescription() throws LCMException;

	public Collection<LCState> getNextStates() throws LCMException;

	/**
	 * Reads what setPreferredNextState sets, under its own spelling.
	 */
	public LCState getPreferredNexState() throws LCMException;

	public Collection<LCMNode> getPromotionNodes() throws LCMException;

	public void setName(String name) throws LCMException;

	public void setDescription(InternationalString description) throws LCMException;

	public void addNextStates(Collection<LCState> nextStates) throws LCMException;

	public void addPromotionNodes(Collection<LCMNode> promotionNodes) throws LCMException;

	public void removePromotionNodes(Collection<LCMNode> promotionNodes) throws LCMException;

	public void removeNextState(LCState nextState) throws LCMException;

	public void setPreferredNextState(LCState state) throws LCMException;

	public void restrictTo(Collection<RegistryObject> restrictedFor) throws LCMException;

	public Collection getRestrictedTo() throws LCMException;

	public boolean isTransitionAllowed() throws LCMException;

	/**
	 * The concept in the model's taxonomy behind this state, as listed among the export objects.
	 */
	public Concept getStateConcept();
}
