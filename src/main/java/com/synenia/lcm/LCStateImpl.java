/*
 * Represents one state of a lifecycle model as a JAXR Concept, and keeps its next states,
 * preferred next state, promotion nodes and access restrictions as typed associations on that
 * concept. The setters and add/remove methods change the concept's name, value, description and
 * associations. They also change local collections that readMemberCache fills lazily from those
 * associations the first time they are needed. isTransitionAllowed checks the current user against
 * the model owner, a permission looked up by fixed id, the owning organization and the
 * restricted-to users, groups and roles. It uses a resource access manager that is opened once per
 * instance.
 */
package com.synenia.lcm;

import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMNode;
import com.synenia.lcmapi.LCState;
import com.synenia.resourceaccess.factory.ResourceAccessManagerFactory;
import com.synenia.resourceaccess.managers.GroupManager;
import com.synenia.resourceaccess.managers.PermissionManager;
import com.synenia.resourceaccess.managers.ResourceAccessManager;
import com.synenia.resourceaccess.managers.UserManager;
import com.synenia.resourceaccess.resources.SyneNiaGroup;
import com.synenia.resourceaccess.resources.SyneNiaPermission;
import com.synenia.resourceaccess.resources.SyneNiaRole;
import com.synenia.resourceaccess.resources.SyneNiaUser;
import com.softwareag.synenia.commons.util.RegistryUtil;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.util.messages.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.LocalizedString;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.User;

import org.apache.log4j.Logger;

public class LCStateImpl implements LCState {

  /**
   * Shared class logger; most methods guard their debug output with isDebugEnabled so message
   * strings are only built when debug is on.
   */
  private static Logger s_logger = Logger.getLogger(LCStateImpl.class);
  /**
   * Captured once when the class loads, so a later change of log level does not affect the checks
   * that read this flag.
   */
  private static final boolean logDebug = s_logger.isDebugEnabled();

  protected LCMRegistryServiceImpl m_lcmRs = null;
  private BusinessLifeCycleManager m_blcm = null;
  /**
   * Next states rebuilt from next-state associations by readMemberCache; contains checks rely on
   * equals comparing state concepts.
   */
  private Collection<LCState> m_nextStates = new ArrayList<LCState>();
  private Collection<LCMNode> m_promotionNodes = new ArrayList<LCMNode>();
  /**
   * Set either by setPreferredNextState or, when reading the cache, from an association classified
   * with the preferred-next-state concept.
   */
  private LCState m_preferredNextState = null;
  private Concept m_stateConcept = null;
  private InternationalString m_description = null;
  private String m_name = null;
  /**
   * Users and registry entries this state is restricted to; an empty collection means anyone may
   * transition.
   */
  private Collection<RegistryObject> m_restrictedTo = new ArrayList<RegistryObject>();
  private Locale m_locale = null;
  /**
   * Becomes true once the associations have been read into the local collections, or right away
   * for a freshly created concept that has none.
   */
  private boolean m_memberCacheRead = false;
	/**
	 * Opened lazily by initializeRAM on the first restricted transition check and reused for the
	 * life of this instance.
	 */
	private ResourceAccessManager resourceManager;

  /**
   * Creates a new, empty state by delegating with a null concept.
   */
  LCStateImpl(LCMRegistryServiceImpl lcmRs) throws LCMException {
    this(lcmRs, null);
    if (s_logger.isDebugEnabled()){
    s_logger.debug("LCStateImpl(adminMgr)");
    }
  }

  /**
   * Copies locale and lifecycle manager from the registry service, then either creates a blank
   * concept or adopts the given one and reads its name and description. Association-backed members
   * are not read here but on first use.
   */
  LCStateImpl(LCMRegistryServiceImpl lcmRs, Concept stateConcept) throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl(adminMgr, stateConcept)");
    }
    m_lcmRs = lcmRs;
    m_locale = m_lcmRs.getLocale();
    m_blcm = m_lcmRs.getBusinessLifeCycleManager();

    try {

      if (stateConcept == null) {
        // A new concept has no stored associations, so the member cache is marked as read to skip
        // a lookup that would find nothing.
        m_stateConcept = m_blcm.createConcept(null, "", "");
        m_memberCacheRead = true;
      } else {
        m_stateConcept = stateConcept;
        try {
          // The name is cached as a plain string; the concept's name must be a
          // SyneNiaInternationalString or the cast fails.
          m_name = ((SyneNiaInternationalString) m_stateConcept.getName()).getLocalStringValue(null);
          m_description = m_stateConcept.getDescription();
        } catch (JAXRException e) {
          throw new LCMException(e);
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  @Override
  public String getName() throws LCMException {
    return m_name;
  }

  public InternationalString getDescription() throws LCMException {
    return m_description;
  }

  @Override
  public Collection<LCState> getNextStates() throws LCMException {
    readMemberCache();
    return m_nextStates;
  }

  @Override
  public LCState getPreferredNexState() throws LCMException {
    readMemberCache();
    return m_preferredNextState;
  }

  @Override
  public Collection<LCMNode> getPromotionNodes() throws LCMException {
    readMemberCache();
    return m_promotionNodes;
  }

  /**
   * The name is written both as the concept's international name and as its value. The local copy
   * is updated only after both calls succeed.
   */
  public void setName(String name) throws LCMException {

    try {
      m_stateConcept.setName(m_blcm.createInternationalString(name));
      m_stateConcept.setValue(name);
    } catch (JAXRException e) {
      throw new LCMException(e);
    }

    m_name = name;
  }

  public void setDescription(InternationalString description) throws LCMException {

    try {
      m_stateConcept.setDescription(description);
    } catch (JAXRException e) {
      throw new LCMException(e);
    }

    m_description = description;
  }

  /**
   * Each new next state must belong to the same classification scheme, that is the same model, as
   * this state. States handled before one that fails the check stay added.
   */
  public void addNextStates(Collection<LCState> nextStates) throws LCMException {
    if (s_logger.isDebugEnabled()){
    s_logger.debug("LCStateImpl.addNextStates(states)");
    }
    // Loading the cache first lets the contains check see associations already stored, so an
    // existing transition gets no second association.
    readMemberCache();
    try {
      Iterator<LCState> nextStatesItr = nextStates.iterator();
      while (nextStatesItr.hasNext()) {
        LCState state = nextStatesItr.next();
        Concept stateCpt = state.getStateConcept();

        // check if ClassificationScheme is the same
        if (!getStateConcept().getClassificationScheme().equals(stateCpt.getClassificationScheme())) {
          throw new LCMException(new ErrorMessage("INMLFE0036").getMessage(m_locale));
        }

        if (!m_nextStates.contains(state)) {

          Association nextStateAssoc = m_blcm.createAssociation(stateCpt, m_lcmRs.getNextStateAssociationType());
          m_stateConcept.addAssociation(nextStateAssoc);

          m_nextStates.add(state);
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  /**
   * Promotion nodes are only accepted on a state with no next states; the check runs before any
   * node is added.
   */
  public void addPromotionNodes(Collection<LCMNode> promotionNodes) throws LCMException {
    if (s_logger.isDebugEnabled()){
    s_logger.debug("LCStateImpl.addPromotionNodes(state)");
    }
    readMemberCache();
    if (!getNextStates().isEmpty()) {
      throw new LCMException(new ErrorMessage("INMLFE0019").getMessage(m_locale));
    }

    try {
      Iterator<LCMNode> promotionNodesItr = promotionNodes.iterator();
      while (promotionNodesItr.hasNext()) {
        LCMNode promotionNode = promotionNodesItr.next();
        // An association pointing at the node's registry entry is created only when the local add
        // reports a change.
        if (m_promotionNodes.add(promotionNode)) {
          Association promotionAssoc =
              m_blcm.createAssociation(promotionNode.getNodeRegistryEntry(),
                  m_lcmRs.getPromotionAssociationType());
          m_stateConcept.addAssociation(promotionAssoc);
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }

  }

  /**
   * Finds promotion-type associations whose target equals a given node's registry entry, removes
   * them in one batch, then drops the nodes from the local list.
   */
  public void removePromotionNodes(Collection<LCMNode> promotionNodes) throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl.removePromotionNodes(state)");
    }
    try {
      Collection<Association> associations = m_stateConcept.getAssociations();
      Collection<Association> associationsToRemove = new ArrayList<Association>(4);
      for (Association promotionAssoc : associations) {
        if (m_lcmRs.getPromotionAssociationType().equals(promotionAssoc.getAssociationType())) {

          for (LCMNode lcNode : promotionNodes) {
            if (lcNode.getNodeRegistryEntry().equals(promotionAssoc.getTargetObject())) {
              associationsToRemove.add(promotionAssoc);
            }
          }
        }
      }

      if (!associationsToRemove.isEmpty()) {
        m_stateConcept.removeAssociations(associationsToRemove);
      }

      m_promotionNodes.removeAll(promotionNodes);
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  /**
   * Does nothing unless the state is among the cached next states. When several next-state
   * associations point at the same concept, the last one found is removed.
   */
  public void removeNextState(LCState nextState) throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl.removeNextState(nextState)");
    }
    readMemberCache();
    try {

      if (m_nextStates.contains(nextState)) {
        Association associationToRemove = null;
        Collection stateCptAssocs = m_stateConcept.getAssociations();
        Iterator stateCptAssocsItr = stateCptAssocs.iterator();
        while (stateCptAssocsItr.hasNext()) {
          Association stateCptAssoc = (Association) stateCptAssocsItr.next();
          if (stateCptAssoc.getAssociationType().equals(m_lcmRs.getNextStateAssociationType())
              && stateCptAssoc.getTargetObject().equals(nextState.getStateConcept())) {
            associationToRemove = stateCptAssoc;
          }
        }

        // The local list changes only when a matching association was found, so the two stay in
        // step.
        if (associationToRemove != null) {
          m_stateConcept.removeAssociation(associationToRemove);
          m_nextStates.remove(nextState);
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  /**
   * Rejects a state that is not already a next state. Otherwise it classifies the matching
   * next-state association with the preferred-next-state concept, which readMemberCache later
   * recognises.
   */
  public void setPreferredNextState(LCState state) throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl.setPreferredNextState(state)");
    }
    if (!getNextStates().contains(state)) {
      throw new LCMException(new ErrorMessage("INMLFE0009", new Object[] { state }).getMessage(m_locale));
    }


    try {
      Iterator assocsItr = m_stateConcept.getAssociations().iterator();
      while (assocsItr.hasNext()) {
        Association nextStateAssoc = (Association) assocsItr.next();
        if (nextStateAssoc.getAssociationType().equals(m_lcmRs.getNextStateAssociationType())
            && state.getStateConcept().equals(nextStateAssoc.getTargetObject())) {
          Classification nextStateClassific =
              m_blcm.createClassification(m_lcmRs.getPreferredNextStateChangeConcept());
          nextStateAssoc.addClassification(nextStateClassific);

          m_preferredNextState = state;
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  /**
   * Replaces the whole restriction set. All restricted-to associations and their cached targets
   * are removed first, then each new object is checked and linked.
   */
  public void restrictTo(Collection<RegistryObject> restrictedFor) throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl.restrictTo(restrictedFor)");
    }
    try {

      // getRestrictedTo loads the cache first, so stored restrictions are known before they are
      // cleared.
      if (!getRestrictedTo().isEmpty()) {
        Collection<Association> associationsToRemove = new ArrayList<Association>();
        Iterator associationsItr = m_stateConcept.getAssociations().iterator();
        while (associationsItr.hasNext()) {
          Association association = (Association) associationsItr.next();
          if (association.getAssociationType().equals(m_lcmRs.getRestrictedToAssociationType())) {
            associationsToRemove.add(association);
            m_restrictedTo.remove(association.getTargetObject());
          }
        }

        if (!associationsToRemove.isEmpty()) {
          m_stateConcept.removeAssociations(associationsToRemove);
        }
      }

      Iterator<RegistryObject> restrictedForItr = restrictedFor.iterator();
      while (restrictedForItr.hasNext()) {
        RegistryObject restrictedForObj = restrictedForItr.next();

        boolean isUser = restrictedForObj instanceof User;
        boolean isGroup = false;
        boolean isRole = false;

        // Only registry entries are checked for classifications. A classification whose concept id
        // matches the first fixed literal sets isGroup; one matching the second sets isRole.
        if (restrictedForObj instanceof RegistryEntry) {
          Collection classifications = restrictedForObj.getClassifications();
          Iterator classificationsItr = classifications.iterator();
          while (classificationsItr.hasNext()) {
            Classification classification = (Classification) classificationsItr.next();
            Concept classificationCpt = classification.getConcept();
            if (classificationCpt != null) {
              if (classificationCpt.getKey().getId().equals("uddi:dc3b2fbd-d9fa-11dc-a5ed-b83c2c94f25d")) {
                isGroup = true;
              } else if (classificationCpt.getKey().getId().equals("uddi:c9a67cbf-dac7-11dc-b730-f5e1ee12bb38")) {
                isRole = true;
              }
            }
          }
        }

        // Example: a registry entry without either classification that is not a User leaves all
        // three flags false and aborts here. Objects already processed in this call stay linked.
        if (!isUser && !isGroup && !isRole) {
          throw new LCMException(new ErrorMessage("INMLFE0021").getMessage(m_locale));
        }

        Association restrictedToAssoc =
            m_blcm.createAssociation(restrictedForObj, m_lcmRs.getRestrictedToAssociationType());
        m_stateConcept.addAssociation(restrictedToAssoc);

        m_restrictedTo.add(restrictedForObj);
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    }
  }

  public Collection getRestrictedTo() throws LCMException {
    readMemberCache();
    return m_restrictedTo;
  }

  /**
   * An empty restriction set allows the transition. Otherwise it allows the model taxonomy's owner
   * and holders of a model-specific permission, and for non-global models users with that
   * permission in the model's organization, by returning early. Failing those, it scans the
   * restrictions; any single match sets the result and it is never reset.
   */
  @Override
  public boolean isTransitionAllowed() throws LCMException {
    if (logDebug) {
      s_logger.debug("LCStateImpl.isTransitionAllowed(): " + m_name + ", #restricted: " + m_restrictedTo.size());
    }
    readMemberCache();
    boolean isTransitionAllowed = false;
    try {
      if (m_restrictedTo.isEmpty()) {
        isTransitionAllowed = true;
      } else {
				initializeRAM();
				
				// The current user comes from the resource access manager, while the plain User
				// restriction below compares with the registry service's logged-in user.
				SyneNiaUser currentUser = resourceManager.getCurrentUser();
				
				GroupManager groupManager=resourceManager.getGroupManager();
				UserManager userManager=resourceManager.getUserManager();
				PermissionManager permissionManager=resourceManager.getPermissionManager();
				
        LCModelImpl enclosedModel = getEnclosedModel();
				
				SyneNiaRegistryObject modelTaxonomy = (SyneNiaRegistryObject)enclosedModel.getModelClassificationScheme();
	      User owner=modelTaxonomy.getOwner(); 
				SyneNiaUser user=userManager.getUser(owner);	
				
        if (logDebug) {
          s_logger.debug("LCStateImpl.isTransitionAllowed() currentUser:\n" + currentUser + ", loggedInUser: "
              + m_lcmRs.getLoggedInUser());
        }
				// The owner of the model's classification scheme always passes, before any
				// restriction is looked at.
				if (currentUser.getId().equals(user.getId())) {
					return true;
				} 
		
				SyneNiaPermission permission;
				
				// Global and non-global models are checked against different permissions, each
				// looked up by its fixed id.
				if(enclosedModel.isGlobal()){
					permission=permissionManager.getPermission("uddi:3ea38e20-83f3-11dd-8bae-9e63ff98955b");
					if(currentUser.hasPermission(permission)){
						return true;
					}
				}else{
					permission=permissionManager.getPermission("uddi:3e0fd9a0-83f3-11dd-8bae-ef6bc06e5137");
					if(currentUser.hasPermission(permission)){
						return true;
					}
					Organization organization=enclosedModel.getOrganization();
					// For a non-global model, the user's organizations for that permission are
					// compared by key id with the organization that owns the model.
					Collection<Organization> organizations=userManager.getOrganizations(currentUser, permission);
					if(organizations!=null && RegistryUtil.isNotEmpty(RegistryUtil.getAsCollection(organizations)))
					{
						for(Iterator itr=organizations.iterator();itr.hasNext();)
						{
							Organization iExtOrg=(Organization)itr.next();
							if(organization.getKey().getId().equals(iExtOrg.getKey().getId())){
								return true;
							}
						}
					}
				}

        for (RegistryObject restrictedToObj : m_restrictedTo) {
          if (logDebug) {
            s_logger.debug("LCStateImpl.isTransitionAllowed() restrictedToObj: " + restrictedToObj);
          }
          // A user restriction matches only when it equals the logged-in user of the registry
          // service.
          if (restrictedToObj instanceof User && restrictedToObj.equals(m_lcmRs.getLoggedInUser())) {
            isTransitionAllowed = true;
          } else if (restrictedToObj instanceof RegistryEntry) {
            Collection classifications = restrictedToObj.getClassifications();
            Iterator classificationsItr = classifications.iterator();
            while (classificationsItr.hasNext()) {
              Classification classification = (Classification) classificationsItr.next();
              Concept classificationCpt = classification.getConcept();
              if (classificationCpt != null) {

                // Group restrictions are matched against every group of the current user.
                // Registered groups match by display name through isExternalGroupMatch, others by
                // id equal to the restricted entry's key id.
                if (classificationCpt.getKey().getId().equals("uddi:dc3b2fbd-d9fa-11dc-a5ed-b83c2c94f25d")) {

									Collection<SyneNiaGroup> groups = groupManager.getGroups(currentUser);
                  if (logDebug) {
                    s_logger.debug("LCStateImpl.isTransitionAllowed: #groupsOfUser: " + groups.size());
                  }


                  for (Iterator<SyneNiaGroup> it = groups.iterator(); it.hasNext();) {
										SyneNiaGroup group = it.next();
                    if (logDebug) {
                      s_logger.debug("LCStateImpl.isTransitionAllowed: group of user:\n" + group);
                    }
                    if (group.isRegistered()) {
                      if (isExternalGroupMatch(restrictedToObj, group)) {
                        isTransitionAllowed = true;
                      }
                    } else {
                      if (group.getId().equals(restrictedToObj.getKey().getId())) {
                        isTransitionAllowed = true;
                      }
                    }
                  }
                  if ("uddi:5d08d00a-84d2-11dd-83b4-a493553d01e6".equals(restrictedToObj.getKey().getId())) {
                    // this group admits every user, regardless of membership
                    isTransitionAllowed = true;
                  }
                } else if (classificationCpt.getKey().getId().equals("uddi:c9a67cbf-dac7-11dc-b730-f5e1ee12bb38")) {

									Collection<SyneNiaRole> roles = currentUser.getRoles();
                  if (logDebug) {
                    s_logger.debug("LCStateImpl.isTransitionAllowed: #rolesOfUser: " + roles.size());
                  }

                  for (Iterator<SyneNiaRole> it = roles.iterator(); it.hasNext();) {
										SyneNiaRole role = it.next();
                    if (logDebug) {
                      s_logger.debug("LCStateImpl.isTransitionAllowed: role of user:\n" + role);
                    }
                    if (role.getId().equals(restrictedToObj.getKey().getId())) {
                      isTransitionAllowed = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (JAXRException e) {
      throw new LCMException(e);
    } catch (Exception e) {
      throw new LCMException(e);
    }

    if (logDebug) {
      s_logger.debug("LCStateImpl.isTransitionAllowed() end with: " + isTransitionAllowed);
    }
    return isTransitionAllowed;
  }

  /**
   * Returns true if the restricted object's name contains any of the group's localized
   * display-name values. Every value is checked, with no early exit.
   */
  private boolean isExternalGroupMatch(RegistryObject restrictedToObj, SyneNiaGroup externalGroup)
      throws JAXRException {
    boolean nameMatch = false;

    SyneNiaInternationalString restrictedObjName = (SyneNiaInternationalString) restrictedToObj.getName();

    Collection<LocalizedString> localizedGroupNames = externalGroup.getDisplayName().getLocalizedStrings();
    for (LocalizedString localizedGroupName : localizedGroupNames) {
      String groupName = localizedGroupName.getValue();
      if (logDebug) {
        s_logger.debug("LCStateImpl.isExternalGroupMatch: external group [" + groupName + "]");
      }
      if (restrictedObjName.containsValue(groupName)) {
        nameMatch = true;
      }
    }
    if (logDebug) {
      s_logger.debug("LCStateImpl.isExternalGroupMatch: restricted group ["
          + restrictedObjName.getValue() + "]: " + nameMatch);
    }

    return nameMatch;
  }

  @Override
  public Concept getStateConcept() {
    return m_stateConcept;
  }

  // assumes that underlying concepts are equals therefore no need to compare the attributes
  // additionally
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof LCStateImpl) {
      return getStateConcept().equals(((LCStateImpl) other).getStateConcept());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getStateConcept().hashCode();
  }

  @Override
  public String toString() {
    return getStateConcept().toString();
  }

  /**
   * Runs once per instance. It walks the concept's associations and sorts them by type into next
   * states, promotion nodes and restrictions.
   */
  private void readMemberCache() throws LCMException {
    if (s_logger.isDebugEnabled()){
    	s_logger.debug("LCStateImpl.readMemberCache()");
    }
    if (!m_memberCacheRead) {
      try {
        Iterator assocsItr = m_stateConcept.getAssociations().iterator();
        while (assocsItr.hasNext()) {
          Association stateAssoc = (Association) assocsItr.next();
          Concept stateAssocType = stateAssoc.getAssociationType();

          if (stateAssocType.equals(m_lcmRs.getNextStateAssociationType())) {

            // Each next state gets its own LCStateImpl built from the target concept; its own
            // associations are read only when it is asked.
            LCStateImpl state = new LCStateImpl(m_lcmRs, (Concept) stateAssoc.getTargetObject());
            m_nextStates.add(state);

            Collection nextStateAssocClassifications = stateAssoc.getClassifications();
            Iterator nextStatesAssocClassificationsItr = nextStateAssocClassifications.iterator();
            while (nextStatesAssocClassificationsItr.hasNext()) {
              Classification nextStateClassific =
                  (Classification) nextStatesAssocClassificationsItr.next();
              Concept nextStateClassificCpt = nextStateClassific.getConcept();
              // The classification marks this association's target as the preferred next state; if
              // several are marked, the last one read wins.
              if (nextStateClassificCpt != null
                  && nextStateClassificCpt.equals(m_lcmRs.getPreferredNextStateChangeConcept())) {
                m_preferredNextState = state;
              }
            }
          }

          if (stateAssocType.equals(m_lcmRs.getPromotionAssociationType())) {
            m_promotionNodes.add(new LCMNodeImpl(m_lcmRs, (RegistryEntry) stateAssoc.getTargetObject()));
          }

          if (stateAssocType.equals(m_lcmRs.getRestrictedToAssociationType())) {
            m_restrictedTo.add(stateAssoc.getTargetObject());
          }

        }
      } catch (JAXRException e) {
        throw new LCMException(e);
      }

      // The flag is set only after the whole loop succeeds, so a failed read is not marked as
      // done.
      m_memberCacheRead = true;
    }
  }

  /**
   * Builds a new model wrapper on the state concept's classification scheme on each call.
   */
  LCModelImpl getEnclosedModel() throws LCMException {
    try {
      return new LCModelImpl(m_lcmRs, m_stateConcept.getClassificationScheme());
    } catch (JAXRException e) {
      throw new LCMException(e);
    }

  }
	/**
	 * Creates and opens the resource access manager from the registry connection only on first
	 * use; any creation or open failure is rethrown as a PolicyException.
	 */
	private void initializeRAM() throws JAXRException,PolicyException
	{
		if (resourceManager != null) {
			return;
		}
		HashSet info = new HashSet();
		info.add(m_lcmRs.getConnection());
		try {
			ResourceAccessManagerFactory factory = ResourceAccessManagerFactory.newInstance();
			resourceManager = factory.createResourceManager(info);
			resourceManager.open();
		} catch (Exception ex) {
			throw new PolicyException(ex);
		}
	}
}
