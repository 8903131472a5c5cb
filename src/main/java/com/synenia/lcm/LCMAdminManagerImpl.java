/*
 * Creates, versions, saves and deletes lifecycle models, states and nodes as JAXR registry
 * objects, using the lifecycle and query managers of one shared LCMRegistryServiceImpl.
 * createVersion copies a model's classification scheme through the version manager, rebuilds the
 * copy's initial, next and preferred-next state links by matching state concept values, marks it
 * Inactive and remembers the old model. saveLCModel later stores that copy and, for a new version,
 * re-points the old version's pre- and post-state-change policy associations to the matching new
 * states. Deletions run as extension operations with remove-state validation waived, and their
 * failures are rethrown as localized message texts.
 */
package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaLifeCycleManager;
import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.ExtensionOperation;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.LifecycleExtensionPoint;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.lcmapi.LCMAdminManager;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMNode;
import com.synenia.lcmapi.LCModel;
import com.synenia.lcmapi.LCModelState;
import com.synenia.lcmapi.LCState;
import com.synenia.registry.versionmanagementservices.CopyRule;
import com.synenia.registry.versionmanagementservices.VersionCopyMode;
import com.synenia.registry.versionmanagementservices.VersionException;
import com.synenia.registry.versionmanagementservices.VersionManager;
import com.synenia.registry.versionmanagementservices.VersionManagerFactory;
import com.softwareag.synenia.policy.api.PolicyContextParameters;
import com.softwareag.util.messages.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

/**
 * LCMAdminManagerImpl class.
 * Adding / modifying / deleting Lifecycle Models and related operations
 */

public class LCMAdminManagerImpl implements LCMAdminManager {
	
	/** Logger to log messages */
    private static Logger s_logger = Logger.getLogger(LCMAdminManagerImpl.class);
    /** the LCM Connection */
    private LCMRegistryServiceImpl m_lcmRs = null;
    /** The BusinessLifeCycleManager */
    private BusinessLifeCycleManager m_blcm = null;
    /** The BusinessQueryManager */
    private BusinessQueryManager m_bqm = null;
    /** the connection locale */
    private Locale m_locale = null;


    /**
     * Constructor
     */
    LCMAdminManagerImpl(LCMRegistryServiceImpl lcmRs) {
        // The lifecycle manager, query manager and locale are read from the registry service once
        // here, and the other methods use these captured fields instead of asking the service
        // again.
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl()");
        m_lcmRs = lcmRs;
        m_blcm = m_lcmRs.getBusinessLifeCycleManager();
    	m_bqm = m_lcmRs.getBusinessQueryManager();
    	m_locale = m_lcmRs.getLocale();
    }


    /**
     * Creates an empty instance of the LCMNode interface.
     */
    public LCMNode createLCMNode() throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.createLCMNode()");

        // Unlike createLCModel, no model-management permission check is made before the node is
        // built.
        return new LCMNodeImpl(this.m_lcmRs);
    }


    /**
     * Creates an empty instance of the LCModel interface.
     */
    public LCModel createLCModel() throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.createLCModel()");
        
        // The permission check runs before anything is built; createVersion and saveLCModel begin
        // with the same check.
        m_lcmRs.checkIfCanManageLifecycleModels();

        return new LCModelImpl(this.m_lcmRs);
    }


    /**
     * Creates an new version of the specified lifecycle model.
     */
    public LCModel createVersion(LCModel lcModel) throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.createVersion("+lcModel+")");

        m_lcmRs.checkIfCanManageLifecycleModels();
        
        // Stays null until the whole rebuild succeeds; any JAXR or versioning failure leaves the
        // method through the catch blocks below, so null is never returned from a failed run.
        LCModel newVersion = null;
        try {
            ClassificationScheme lcModelTaxonomy =
                    lcModel.getModelClassificationScheme();
            
            // create a new version of the LC Model
        	JAXRAccessor registryAccessor = new JAXRAccessor((SyneNiaConnection)m_lcmRs.getConnection());
        	// The cast requires the registry service's connection to be the extended connection
        	// type; otherwise a ClassCastException is thrown before any copy is made.
        	VersionManager versionMgr = VersionManagerFactory.getInstance(registryAccessor);
        	
        	// override the copy rule of LcmEnabledType, to avoid copying the lifecycle objects associated with the old version of the Model
        	CopyRule lcmEnabledRule = new CopyRule("uddi:627a4614-ef68-11dc-a886-ee1c7497d91d",
        			VersionCopyMode.SHALLOW, VersionCopyMode.NONE);
        	// Installed on the version manager before the createVersion call below, so the copy
        	// made there is governed by this rule, which is keyed by the hard-coded concept key
        	// with SHALLOW and NONE as its copy modes.
        	versionMgr.overwriteCopyRule(lcmEnabledRule);
        	
        	ClassificationScheme newVersionLCModel = null;
            // createVersion hands back a collection of copied objects; the loop picks out the
            // ClassificationScheme among them, and if more than one is present the last one
            // iterated becomes the new model.
            Collection versionedObjects = versionMgr.createVersion(lcModelTaxonomy, VersionCopyMode.DEEP);            
        	Iterator versionedObjectsItr = versionedObjects.iterator();
        	while (versionedObjectsItr.hasNext() ) {
        		Object versionedObj = versionedObjectsItr.next();
        		if (versionedObj instanceof ClassificationScheme) {
        			newVersionLCModel = (ClassificationScheme)versionedObj;
        		}
        	}
            
            if (s_logger.isDebugEnabled() )
                s_logger.debug("LCMAdminManagerImpl.createVersion() newVersionLCModel: "+newVersionLCModel);

            // reset the user version
            newVersionLCModel.setUserVersion(null);

            // get the map of state->concept objects
            Map<String, Concept> newStateCptMap = new HashMap<String, Concept>();
            Concept childConcept = null;
            // Each child concept of the copied scheme is treated as a state and keyed by its
            // concept value, so a state called, say, Review in the old model is later found as the
            // new Review concept. Two children with the same value would leave only the later one
            // in the map.
            Iterator childConceptsItr = newVersionLCModel.getChildrenConcepts().iterator();
            while (childConceptsItr.hasNext() ) {
                childConcept = (Concept)childConceptsItr.next();

                // remove the predefined states classification of the state concept, if present
                removePredefinedClassificationForStateConcept(childConcept);

                // The predefined-state classification is stripped before the concept goes into the
                // map, so every state looked up later is already free of it.
                newStateCptMap.put(childConcept.getValue(), childConcept);
            }
            
            // remove initial state association, if present
            removeAssociations(newVersionLCModel, m_lcmRs.getInitialStateAssociationType());

            // initial state
            String initialStateName = lcModel.getInitialState().getStateConcept().getValue();
            // The old model's initial state is resolved by its value in the new map, so the
            // recreated association points at the copied concept, not the old one; it is added
            // only after the earlier removal, which keeps a single initial-state link.
            Association initialStateAssoc = m_blcm.createAssociation(newStateCptMap.get(initialStateName),
                    m_lcmRs.getInitialStateAssociationType() );
            newVersionLCModel.addAssociation(initialStateAssoc);
            
            // set all the associations for each state
            Iterator<LCState> lcModelStatesItr = lcModel.getStates().iterator();
            LCState thisState = null;
            // For each state the next-state links must be rebuilt before its preferred link is
            // marked, because addPreferredNextStateAssociationToNewState searches the new
            // concept's associations that addNextStateAssociationsToNewState has just created.
            while (lcModelStatesItr.hasNext() ) {
                thisState = lcModelStatesItr.next();
                
                // add Next State Associations
                addNextStateAssociationsToNewState(thisState, newStateCptMap);

                // add Preferred Next State association
                addPreferredNextStateAssociationToNewState(thisState, newStateCptMap);
            }

            // set the state of the old version of the model
        	if (!m_lcmRs.isSyneNiaGEVersion()) {
        		// The old model is set SUPERSEDED only when the GE-version check returns false;
        		// otherwise this method leaves its state unchanged.
        		lcModel.setModelState(LCModelState.SUPERSEDED);
        	}
        	
        	// Remove the classifications of the new version of LCModel
        	// that are predefined state classifications or lifecycle state classifications
            Collection<Classification> classificsToRemove = new ArrayList<Classification>();
            Concept classificationCpt;
            Collection classifics;
            Classification classific;
            Concept classificCpt;
            // A classification is dropped when its concept is the Active predefined-state concept
            // or carries one of two hard-coded keys; otherwise it is dropped when any
            // classification nested on it uses the lifecycle-state concept. Matches are collected
            // and removed in one call after the loop, so the collection is not changed while it is
            // being iterated.
            Iterator classificationsItr = newVersionLCModel.getClassifications().iterator();
            while (classificationsItr.hasNext() ) {
            	Classification classification = (Classification)classificationsItr.next();
            	classificationCpt = classification.getConcept();
            	// A classification without a concept skips the first test and falls through to the
            	// nested check.
            	if (classificationCpt != null &&
            			(classificationCpt.equals(m_lcmRs.getActivePredefinedStateConcept()) ||
            					"uddi:cefe47f0-77d6-11dc-96bc-ba1a9fac94f5".equals(classificationCpt.getKey().getId()) ||
            					"uddi:ff2bfeb3-8fa2-11dd-8f14-e240af90e20d".equals(classificationCpt.getKey().getId())) ) {
            		classificsToRemove.add(classification);
            	}
            	else {
            		classifics = classification.getClassifications();
            		Iterator classificsItr = classifics.iterator();
            		while (classificsItr.hasNext() ) {
            			classific = (Classification)classificsItr.next() ;
            			classificCpt = classific.getConcept();
            			if (classificCpt != null &&
            					classificCpt.equals(m_lcmRs.getLifecycleStateConcept())) {
            				classificsToRemove.add(classification);
            			}
            		}
            	}
            }
        	if (!classificsToRemove.isEmpty() ) {
        		newVersionLCModel.removeClassifications(classificsToRemove);
        	}

        	// set the state of the new version of the LCModel to Inactive
        	Classification inactiveClassific = m_blcm.createClassification(m_lcmRs.getInactivePredefinedStateConcept());
        	// Added after the removal pass, so this fresh Inactive classification can never be
        	// among the ones removed above.
        	newVersionLCModel.addClassification(inactiveClassific);

            // The copy is wrapped as a model that remembers lcModel as its old version;
            // saveLCModel relies on that link to carry the old version's policies over when called
            // with isNewVersion true.
            newVersion = new LCModelImpl(m_lcmRs, newVersionLCModel);
            ((LCModelImpl)newVersion).setOldVersion(lcModel);
        }
        catch (JAXRException e) {
          // Registry and versioning failures are both rethrown as LCMException with the original
          // exception as cause.
          throw new LCMException(e);
        }

        catch (VersionException e) {
        	throw new LCMException(e);
        }
        
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.createVersion() newVersion: "+newVersion);
        
        return newVersion;
    }
    

    /**
     * Add the next state associations to the new version of the object
     * 
     */
    private void addNextStateAssociationsToNewState(LCState oldState, Map<String, Concept> newStateCptMap)
    throws LCMException, JAXRException {
        // Both the state itself and each of its next states are resolved through the value-keyed
        // map, so every rebuilt link joins two new-version concepts. For example, if old Draft
        // lists Review and Retired as next states, new Draft gets two fresh next-state
        // associations targeting new Review and new Retired.
        Concept newVersionStateConcept = newStateCptMap.get(oldState.getStateConcept().getValue());
        
        // remove next state association, if present
        removeAssociations(newVersionStateConcept, m_lcmRs.getNextStateAssociationType());
        
        // Any next-state associations already on the new concept were removed just above, so after
        // this loop the concept holds exactly the links listed by the old state.
        Collection<LCState> oldStateNextStates = oldState.getNextStates();
        Iterator<LCState> nextStatesItr = oldStateNextStates.iterator();
        LCState nextState;
        Concept nextStateCpt;
        Association nextStateAssoc;
        while (nextStatesItr.hasNext() ) {
            nextState = nextStatesItr.next();
            nextStateCpt = newStateCptMap.get(nextState.getStateConcept().getValue());

            nextStateAssoc = m_blcm.createAssociation(nextStateCpt,
                    m_lcmRs.getNextStateAssociationType());
            newVersionStateConcept.addAssociation(nextStateAssoc);
        }
    }


    /**
     * Add the Preferred Next State association to the new version of the object
     * 
     */
    private void addPreferredNextStateAssociationToNewState(LCState oldState, Map<String, Concept> newStateCptMap)
    throws LCMException, JAXRException {
        Concept newVersionStateConcept = newStateCptMap.get(oldState.getStateConcept().getValue());

        // Nothing is marked when the old state has no preferred next state.
        LCState preferredNextState = oldState.getPreferredNexState();
        if (preferredNextState != null ) {
            Concept newPreferredNextStateConcept = newStateCptMap.get(preferredNextState.getStateConcept().getValue());
            Iterator assocsItr = newVersionStateConcept.getAssociations().iterator();
            Association nextStateAssoc;
            Classification nextStateClassific;
            while (assocsItr.hasNext() ) {
            	
                // Each next-state association on the new concept whose target equals the new
                // preferred concept gets a classification with the preferred-next-state-change
                // concept; if no association matches, nothing is marked.
                nextStateAssoc = (Association)assocsItr.next();
                if (nextStateAssoc.getAssociationType().equals(m_lcmRs.getNextStateAssociationType()) &&
                        newPreferredNextStateConcept.equals(nextStateAssoc.getTargetObject())) {
                    nextStateClassific = m_blcm.createClassification(
                            m_lcmRs.getPreferredNextStateChangeConcept());
                    nextStateAssoc.addClassification(nextStateClassific);
                }
            }
        }
    }


    /**
     * Remove the predefined states classification of the state concept in the new version
     */
    private void removePredefinedClassificationForStateConcept(Concept childConcept)
    throws JAXRException {
        // Only the first classification whose concept has the hard-coded key is removed, because
        // the loop stops at the first match; the same key is one of those stripped from the
        // scheme's own classifications in createVersion.
        Collection classifications = childConcept.getClassifications();
        Classification classification;
        Concept concept;
        Classification classificationToRemove = null;
        Iterator iter = classifications.iterator();
        while (iter.hasNext()) {
            classification = (Classification)iter.next();
            concept = classification.getConcept();
            if ((concept != null
                    && ("uddi:cefe47f0-77d6-11dc-96bc-ba1a9fac94f5".equals(concept.getKey().getId())))) {
                classificationToRemove = classification;
                break;
            }
        }
        // Removal happens after the loop, outside the iteration, and not at all when no
        // classification matched.
        if (classificationToRemove != null) {
            childConcept.removeClassification(classificationToRemove);
        }
    }

    /**
     * Creates an empty instance of the LCState interface.
     */
    public LCState createLCState() throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.createLCState()");

        // As with createLCMNode, no permission check is made here.
        return new LCStateImpl(m_lcmRs);
    }


    /**
     * Deletes the specified LCMNode instance.
     */
    public void deleteLCMNode(LCMNode lcmNode) throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.deleteLCMNode("+lcmNode+")");

        try {
            Collection<Key> objectsToDelete = new ArrayList<Key>();
            // Only the key of the node's registry entry is passed, in a one-element batch.
            objectsToDelete.add(lcmNode.getNodeRegistryEntry().getKey());

            m_blcm.deleteObjects(objectsToDelete);            
        }
         catch (JAXRException e) {
            // A JAXR failure during deletion is rethrown as LCMException with the original as
            // cause.
            throw new LCMException(e);
        }
    }


    /**
     * Deletes the specified LCModel instance from the registry.
     */
    public void deleteLCModel(LCModel lcModel) throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.deleteLCModel("+lcModel+")");

        LifecycleExtensionPoint extensionPoint;
		try {
			// The extension point comes from the lifecycle manager's createObject; this cast, like
			// the one that adds the policy parameter, requires the lifecycle manager to be the
			// extended type.
			extensionPoint = (LifecycleExtensionPoint) m_blcm.createObject("ExtensionPoint");
	        // let the policy processing skip the remove-state validation
	        PolicyContextParameters policyParameter = new PolicyContextParameters();
	        // The parameter is registered on the lifecycle manager before run is called, so the
	        // delete executed by run is processed with remove-state validation allowed to be
	        // skipped.
	        policyParameter.setCanSkipRemoveStateValidation(true);
	        ((SyneNiaLifeCycleManager)m_blcm).addPolicyParameter("policyContextParameters", policyParameter);
	        // This overload always deletes through LCMDeleteOperation, the same operation the
	        // two-argument overload chooses when purge is true.
	        ExtensionOperation deleteOperation = new LCMDeleteOperation(m_lcmRs, lcModel);
	        extensionPoint.setOperation(deleteOperation);
	        extensionPoint.run();
		} catch (LCMException e) {

			String message = e.getMessage();
			
			// An LCMException whose message contains the string INMLFE0030 (the key saveLCModel
			// uses when refusing an Active model) is replaced by the localized INMLFE0035 text
			// without a cause; any other LCMException becomes the INMLFE0031 text with the
			// original kept as cause.
			if (message != null
					&& message.contains("INMLFE0030")) {
				String messageText = new ErrorMessage("INMLFE0035").getMessage(m_locale);
				throw new LCMException(messageText);
			} else {
				String messageText = new ErrorMessage("INMLFE0031").getMessage(m_locale);
				throw new LCMException(messageText, e);
			}
		} catch (Exception e) {
			// Any other exception, including the failed cast or createObject errors, is wrapped as
			// an LCMException unchanged.
			throw new LCMException(e);
		}

        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.deleteLCModel() end");
    }


    /**
     * Deletes the specified LCModel instance from the registry.
     * @param purge A flag denoting whether to delete the complete LC Model
     *  and all its versions, or just the selected LC Model
     */
    public void deleteLCModel(LCModel lcModel, boolean purge ) throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.deleteLCModel("+lcModel+", "+purge+")");

        LifecycleExtensionPoint extensionPoint;
		try {
			extensionPoint = (LifecycleExtensionPoint)m_blcm.createObject("ExtensionPoint");
	        ExtensionOperation extOperation = null;
	        // purge true uses LCMDeleteOperation as in the one-argument overload; false uses
	        // LatestLCMDeleteOperation with the same arguments.
	        if (purge) {
	            extOperation = new LCMDeleteOperation(m_lcmRs, lcModel);
	        }
	        else {
	            extOperation = new LatestLCMDeleteOperation(m_lcmRs, lcModel);
	        }
	
	        // let the policy processing skip the remove-state validation
	        PolicyContextParameters policyParameter = new PolicyContextParameters();
	        // Set after the operation is chosen but still before run, which is the order that
	        // matters for the operation to see it.
	        policyParameter.setCanSkipRemoveStateValidation(true);
	        ((SyneNiaLifeCycleManager)m_blcm).addPolicyParameter("policyContextParameters", policyParameter);
	
	        extensionPoint.setOperation(extOperation);
	        extensionPoint.run();
		} catch (LCMException e) {
			
			String message = e.getMessage();
			
			// Error translation here is identical to the one-argument overload.
			if (message != null
					&& message.contains("INMLFE0030")) {
				String messageText = new ErrorMessage("INMLFE0035").getMessage(m_locale);
				throw new LCMException(messageText);
			} else {
				String messageText = new ErrorMessage("INMLFE0031").getMessage(m_locale);
				throw new LCMException(messageText, e);
			}
			
		} catch (Exception e) {
			throw new LCMException(e);
		}
		
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.deleteLCModel() end");
    }


    /**
     * Saves the specified LCMNode instance to the registry.
     */
    public void saveLCMNode(LCMNode lcmNode) throws LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.saveLCMNode("+lcmNode+"), getNodeRegistryEntry: "+lcmNode.getNodeRegistryEntry());

        try {
        	// Only the node's registry entry is saved, in a one-element batch passed to
        	// saveObjects.
        	RegistryEntry lcmNodeEntry = lcmNode.getNodeRegistryEntry();
        	Collection<RegistryObject> objectsToSave = new ArrayList<RegistryObject>();
        	objectsToSave.add(lcmNodeEntry);

        	m_blcm.saveObjects(objectsToSave);    
        }
        catch (JAXRException e) {
            throw new LCMException(e);
        }
    }

    
    /**
     * Saves the specified LCModel to the registry.
     * @param isNewVersion A flag identifying if this a new version of the model being saved.
     * If TRUE, the policies of the old version are associated to the new version.
     */
    public void saveLCModel(LCModel lcModel, boolean isNewVersion) throws LCMException {
        
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.saveLCModel("+lcModel+", "+isNewVersion+")");

        // The order matters: permission checks come first, with the extra system-wide check only
        // for global models, then an Active model is refused with the INMLFE0030 message, and only
        // after that is validate called, so an invalid Active model is reported as Active rather
        // than invalid.
        m_lcmRs.checkIfCanManageLifecycleModels();
        
        if (lcModel.isGlobal() ) {
        	m_lcmRs.checkIfCanManageSystemWideLifecycleModels();
        }

        // check if the model is in the Active state, and in such case, throw an exception
        if (lcModel.isActive() ) {
            String messageText = new ErrorMessage("INMLFE0030", LCMConstants.PREDEFINED_STATE_ACTIVE_CONCEPT_VALUE).getMessage(m_locale);
            throw new LCMException(messageText);
        }

        lcModel.validate();
        
        Collection<RegistryObject> objectsToSave = new ArrayList<RegistryObject>();
        try {
            // The cast requires the model to be an LCModelImpl, such as the ones returned by
            // createLCModel and createVersion.
            LCModelImpl model = (LCModelImpl)lcModel;
            ClassificationScheme lcModelTaxonomy =
                    lcModel.getModelClassificationScheme();

            // associate the policies of the old version to the new version of the model
            if ( model.hasOldVersion() && isNewVersion ) {
                LCModel oldVersion = model.getOldVersion();
                objectsToSave.addAll(addPoliciesToNewModel(oldVersion, lcModel));
            }

            // set the state of the model to "active" only if there is no "Lifecycle Model for Lifecycle Models Approval Process"
        	// created for LCModels
            boolean isGe = m_lcmRs.isSyneNiaGEVersion();
            // findLCMForLCM is called only when isGe is true, because of the short-circuit; when
            // isGe is false the model is always set ACTIVE, and when it is true the model becomes
            // ACTIVE only if that lookup returns null.
            boolean hasLcmForLcm = isGe && m_lcmRs.getLCMRuntimeManager().findLCMForLCM()!= null;
            if ( !hasLcmForLcm ) {
           		model.setModelState(LCModelState.ACTIVE);
            }
            
            
            // get all the state concepts
            Collection<LCState> states = lcModel.getStates();
            // The single batch holds, in this order, any re-associated policies, the concept of
            // every state and then the model's classification scheme.
            Collection<Concept> stateConcepts = new ArrayList<Concept>();
            Iterator iterator = states.iterator();
            while(iterator.hasNext()) {
            	LCState lcState = (LCState) iterator.next();
            	stateConcepts.add(lcState.getStateConcept());
            }
            
            objectsToSave.addAll(stateConcepts);
            objectsToSave.add(lcModelTaxonomy);
                

            if (s_logger.isDebugEnabled() )
                s_logger.debug("LCMAdminManagerImpl.saveLCModel() objectsToSave: "+objectsToSave);

            m_blcm.saveObjects(objectsToSave);
        }
        catch (JAXRException e) {
            // A JAXR failure while saving is rethrown as LCMException with the original as cause.
            throw new LCMException(e);
        }

    }


    /**
     * Saves the specified LCModel to the registry.
     */
    public void saveLCModel(LCModel lcModel) throws LCMException {
    	// Delegates with isNewVersion false, so this overload never carries policies over from an
    	// old version.
    	saveLCModel(lcModel, false);
    }


    /**
     * When we version the LCModel, the associations to the policies are not versioned.
     * This will find all the polciies defined in the old version and associate
     * them to the new version.
     */
    private Collection<SyneNiaRegistryObject> addPoliciesToNewModel(LCModel oldVersion, LCModel newVersion)
    throws JAXRException, LCMException {
        if (s_logger.isDebugEnabled() )
            s_logger.debug("LCMAdminManagerImpl.addPoliciesToNewModel("+oldVersion + ", " + newVersion+")");

        // A HashSet is used because the same policy object is added each time it gains a link,
        // possibly for several states, and it should appear in the save batch once.
        Collection<SyneNiaRegistryObject> objectsToSave = new HashSet<SyneNiaRegistryObject>();
        //Find the policy instances associated with the states in the old version
        Collection<String> findQualifiers = new ArrayList<String>();
        findQualifiers.add("noImplicitSortByDate");
        findQualifiers.add("noImplicitSortByName");
        
        Collection<RegistryObject> associationTypes = new ArrayList<RegistryObject>();
        // The two concepts fetched by hard-coded key serve as the association types both for the
        // query and for the new associations; the same two keys are repeated as strings in the
        // isAssociatedTo checks below.
        Concept preStateChangeAssoc = (Concept) m_bqm.getRegistryObject("uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9", "Concept");
        Concept postStateChangeAssoc = (Concept) m_bqm.getRegistryObject("uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24", "Concept");
        associationTypes.add(preStateChangeAssoc);
        associationTypes.add(postStateChangeAssoc);
        
        Collection<LCState> lcStates = oldVersion.getStates();
        for(LCState state: lcStates) {
            if (s_logger.isDebugEnabled() ) {
                s_logger.debug("LCMAdminManagerImpl.addPoliciesToNewModel() next state: "+state);
            }
            // Queries, by the old state concept's key and the two association types, for objects
            // of the Policy type, one query per old state.
            Collection policyInstances = ((SyneNiaQueryManager)m_bqm).findObjectsByAssociation(
                    findQualifiers, "{http://namespaces.SyneNia.com/Schema}Policy",
                    state.getStateConcept().getKey().getId(), associationTypes ).getCollection();
            //Associate the policies to corresponding states in the new version of the LCM
            LCState newVersionState = null;
            //Find that corresponding new version state
            Collection<LCState> newVersionStates = newVersion.getStates();
            Iterator<LCState> newVersionStatesItr = newVersionStates.iterator();
            // The matching new state is the one with an equal concept value; if several match, the
            // last one iterated is used.
            while (newVersionStatesItr.hasNext() ) {
                LCState thisState = newVersionStatesItr.next();
                if (thisState.getStateConcept().getValue().equals(state.getStateConcept().getValue() ) ) {
                	newVersionState = thisState;
                }
            }
            SyneNiaRegistryObject policyInstance;
            Collection associations;
            Iterator policyInstancesItr = policyInstances.iterator();
            while(policyInstancesItr.hasNext()) {
                policyInstance = (SyneNiaRegistryObject) policyInstancesItr.next();
                if (s_logger.isDebugEnabled() ) {
                    s_logger.debug("LCMAdminManagerImpl.addPoliciesToNewModel() next policy: "+policyInstance);
                }
                associations = policyInstance.getAssociations();
                Iterator associationsItr = associations.iterator();
                while (associationsItr.hasNext() ) {
                    Association association = (Association)associationsItr.next();
                    if (s_logger.isDebugEnabled() ) {
                        s_logger.debug("LCMAdminManagerImpl.addPoliciesToNewModel() policy association: "+association.getTargetObject() );
                    }
                    // Only associations targeting this old state concept count; for each, the
                    // policy gains the same association type to the new state concept unless
                    // isAssociatedTo already reports such a link, so repeated runs add no second
                    // link. For example, a policy with a pre-state-change link to old Review gets
                    // one more pre-state-change link to new Review, and the old link stays.
                    if (state.getStateConcept().equals(association.getTargetObject())) {
                        Concept stateConcept = newVersionState.getStateConcept();
                        if (association.getAssociationType().equals(preStateChangeAssoc)) {
                            // If no association exists, create one
                            if (policyInstance.isAssociatedTo(stateConcept.getKey().getId(),
                                    "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9" ) == false) {
                                Association preStateAssociation = m_blcm.createAssociation(stateConcept, preStateChangeAssoc);
                                policyInstance.addAssociation(preStateAssociation);
                                objectsToSave.add(policyInstance);
                            }
                        }
                        else if (association.getAssociationType().equals(postStateChangeAssoc)) {
                            // If no association exists, create one
                            if (policyInstance.isAssociatedTo(stateConcept.getKey().getId(),
                                    "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24") == false) {
                                Association postStateAssociation = m_blcm.createAssociation(stateConcept, postStateChangeAssoc);
                                policyInstance.addAssociation(postStateAssociation);
                                objectsToSave.add(policyInstance);
                            }
                        }
                    }
                }
            }
        }

         // Only policies that actually received a new association are returned; an empty set means
         // nothing needs saving.
         return objectsToSave;
    }


    /**
     * Removes associations from the object
     * 
     */
    private void removeAssociations(RegistryObject ro, Concept associationType) throws JAXRException {
  	  
  	  // Matching associations are gathered first and removed in one call, so the association
  	  // collection is not changed while it is iterated; when none match, removeAssociations is not
  	  // called at all.
  	  if (s_logger.isDebugEnabled() )
  		  s_logger.debug("LCMAdminManagerImpl.removeAssociations("+ro+", "+associationType+")");

        Collection<Association> assocsToRemove = new ArrayList<Association>();
        Association roAssoc;
        Collection roAssocs = ro.getAssociations();
        Iterator roAssocsItr = roAssocs.iterator();
        while (roAssocsItr.hasNext() ) {
            roAssoc = (Association)roAssocsItr.next();
            // Matching uses equals on the association type concept.
            if ( roAssoc.getAssociationType().equals(associationType) ) {
                assocsToRemove.add(roAssoc);
            }
        }

        if ( !assocsToRemove.isEmpty() ) {
            ro.removeAssociations(assocsToRemove);
        }
    }
}
