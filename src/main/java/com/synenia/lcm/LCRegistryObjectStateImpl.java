/*
 * Represents a lifecycle state bound to one registry object and adds detection of a pending
 * workflow transition. isPendingStateChange scans the object's classifications for one whose
 * concept equals this state's concept. It then follows that classification's associations of the
 * workflow association type to a target concept, which it caches in m_pendingState.
 * getPendingState wraps that concept as a plain state, and getNextStates refuses to answer while a
 * transition is pending.
 */
package com.synenia.lcm;

import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCRegistryObjectState;
import com.synenia.lcmapi.LCState;
import com.softwareag.util.messages.ErrorMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

public class LCRegistryObjectStateImpl extends LCStateImpl implements LCRegistryObjectState {
	private static Logger s_logger = Logger.getLogger(LCRegistryObjectStateImpl.class);

	private RegistryObject m_ro = null;
	/**
	 * Cached target of the workflow association; once found it is never rescanned, while null
	 * makes every isPendingStateChange call scan again.
	 */
	private Concept m_pendingState = null;
	private Locale m_locale = null;

	LCRegistryObjectStateImpl(LCMRegistryServiceImpl lcmRs, RegistryObject registryObject, Concept stateConcept)
			throws LCMException {
		super(lcmRs, stateConcept);
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCRegistryObjectStateImpl(state)");
		}
		// The locale is captured once here so the error thrown by getNextStates is localized.
		m_locale = lcmRs.getLocale();
		m_ro = registryObject;
	}

	/**
	 * pending state Concept
	 * 
	 * @return pending state LCState instance, or null if no state change is pending
	 */
	public LCState getPendingState() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCRegistryObjectStateImpl.getPendingState()");
		}
		if (isPendingStateChange()) {
			// Each call builds a new LCStateImpl around the cached concept.
			return new LCStateImpl(m_lcmRs, m_pendingState);
		}
		return null;
	}

	/**
	 * Check is transitioning pending state
	 * 
	 * @return true if in pending state, otherwise false
	 */
	@Override
	public boolean isPendingStateChange() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCRegistryObjectStateImpl.isPendingStateChange()");
		}
		if (m_pendingState == null) {
			try {
				Collection classifications = m_ro.getClassifications();
				Iterator classificationsItr = classifications.iterator();
				while (classificationsItr.hasNext()) {
					Classification classification = (Classification) classificationsItr.next();
					Concept classificationCpt = classification.getConcept();
					if (classificationCpt != null && classificationCpt.equals(getStateConcept())) {
						Collection associations = classification.getAssociations();
						Iterator associationsItr = associations.iterator();
						while (associationsItr.hasNext()) {
							Association association = (Association) associationsItr.next();

							// get target concept
							if (association.getAssociationType().equals(m_lcmRs.getByWorkFlowAssociationType())) {
								// If several matching associations exist, the last one in
								// iteration order is kept.
								m_pendingState = (Concept) association.getTargetObject();
							}
						}
					}
				}
			} catch (JAXRException e) {
				// Registry access failures surface as LCMException, so callers handle one
				// exception type.
				throw new LCMException(e);
			}
		}
		return (m_pendingState != null);
	}

	/**
	 * Get the next states. Fails while a state change is pending.
	 * 
	 * @return a list of LifecycleStates
	 */
	@Override
	public Collection<LCState> getNextStates() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCRegistryObjectStateImpl.getNextStates()");
		}
		if (isPendingStateChange()) {
			throw new LCMException(new ErrorMessage("INMLFE0020").getMessage(m_locale));
		}
		return super.getNextStates();
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hashing defer entirely to LCStateImpl, so the bound registry object and
		// pending state play no part.
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
