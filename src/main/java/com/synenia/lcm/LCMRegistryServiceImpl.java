/*
 * Lifecycle-management service built over one JAXR connection. The constructor takes the registry
 * service, query manager and lifecycle manager from that connection. It then creates the admin and
 * runtime managers and passes this instance to both. Package-private getters expose the
 * connection, managers, locale and a set of registry concepts. Each concept is fetched by a fixed
 * key on first request and kept for the life of the instance, and the caller's user and
 * organization are cached the same way. Permission checks open a resource access manager over the
 * same connection and reuse it afterwards.
 */
package com.synenia.lcm;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.lcmapi.LCMAdminManager;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMRegistryService;
import com.synenia.lcmapi.LCMRuntimeManager;
import com.synenia.resourceaccess.factory.ResourceAccessManagerFactory;
import com.synenia.resourceaccess.managers.ResourceAccessManager;
import com.softwareag.util.messages.ErrorMessage;

import java.util.HashSet;
import java.util.Locale;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.User;

import org.apache.log4j.Logger;

/**
 * The service interface for accessing a LCModel.
 */
public class LCMRegistryServiceImpl implements LCMRegistryService {

	/**
	 * Each method logs its own name only when debug is enabled, so the string is not built
	 * otherwise.
	 */
	private static Logger s_logger = Logger.getLogger(LCMRegistryServiceImpl.class);
	
	/**
	 * Set once in the constructor; the registry service and both business managers below are taken
	 * from it, so all of them act on the same session.
	 */
	private Connection m_connection = null;
	private SyneNiaRegistryService m_rs = null;
	private BusinessQueryManager m_bqm = null;
	private BusinessLifeCycleManager m_blcm = null;
	private LCMAdminManager m_adminMgr = null;
	private LCMRuntimeManager m_runtimeMgr = null;
	/**
	 * Locale for localized error text, taken from the connection; the permission and organization
	 * checks use it to render their LCMException messages.
	 */
	private Locale m_locale = null;
	
	/**
	 * These cached registry objects stay null until their getter first loads them. If a lookup
	 * returns null the field stays null, so the next call looks it up again.
	 */
	private ClassificationScheme m_lcmTaxonomy = null;
	private Concept m_lcModelCpt = null;
	private Concept m_lcStateCpt = null;
	private Concept m_lcmEnabled = null;
	private Concept m_nextState = null;
	private Concept m_initialState = null;
	private Concept m_relatedTo = null;
	private Concept m_supersedes = null;
	private Concept m_promotion = null;
	private Concept m_byWorkFlow = null;
	private Concept m_restrictedTo = null;
	private Concept m_preferredNextStateChangeCpt = null;
	private Concept m_activePredefinedStateCpt = null;
	private Concept m_inActivePredefinedStateCpt = null;
	private Concept m_supersededPredefinedStateCpt = null;
	private Concept m_retiredPredefinedStateCpt = null;
	private Concept m_assetType = null;	
	private Concept m_policyInstance = null;
	private Concept m_syneNiaRegistryType = null;
	private Concept m_syneNiaTypesLCM = null;
	/**
	 * Filled on first use by getLoggedInUser and getOrganizationOfLoggedInUser and then reused, so
	 * they reflect the caller at that first call.
	 */
	private User m_user = null;
	private Organization m_organization = null;
	/**
	 * Created and opened by the first hasPermission call, then kept for every later permission
	 * check.
	 */
	private ResourceAccessManager m_resourceManager = null;
	
	/**
	 * Package-private, so instances are created inside this package. The connection must be a
	 * SyneNiaConnection whose registry service is a SyneNiaRegistryService, because both are cast.
	 */
	LCMRegistryServiceImpl (Connection connection) throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl()");
		}
		// This cast runs before the try block, so a connection of another type raises
		// ClassCastException rather than LCMException.
		m_locale = ((SyneNiaConnection)connection).getErrorMessageLocale();
		try {
			m_connection = connection;
			// The narrower registry service type is needed later for getCaller in getLoggedInUser.
			m_rs = (SyneNiaRegistryService) m_connection.getRegistryService();
			m_bqm = m_rs.getBusinessQueryManager();
			m_blcm = m_rs.getBusinessLifeCycleManager();
			// Both managers receive this instance before the constructor returns; the connection
			// and business managers are already set by then, and the concept fields load lazily
			// when first asked for.
			m_adminMgr = new LCMAdminManagerImpl(this);
			m_runtimeMgr = new LCMRuntimeManagerImpl(this);
		} catch (JAXRException e) {
			// Only JAXRException from the registry service or manager lookups is wrapped; the
			// caller gets no half-usable instance.
			throw new LCMException(e);
		}
	}

	/**
	 * Returns the single admin manager made in the constructor, the same object on every call.
	 */
	public LCMAdminManager getLCMAdminManager() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLCMAdminManager()");
		}
		
		return m_adminMgr;
	}
	
	/**
	 * Returns the single runtime manager made in the constructor, the same object on every call.
	 */
	public LCMRuntimeManager getLCMRuntimeManager() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLCMRuntimeManager()");
		}
		
		return m_runtimeMgr;	
	}
	
	Connection getConnection() {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getConnection()");
		}
		
		return m_connection;
	}

	BusinessQueryManager getBusinessQueryManager() {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getBusinessQueryManager()");
		}
		
		return m_bqm;
	}

	BusinessLifeCycleManager getBusinessLifeCycleManager() {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getBusinessLifeCycleManager()");
		}
		
		return m_blcm;
	}

	Locale getLocale() {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLocale()");
		}
		return m_locale;
	}
	
	/**
	 * The lookup result is cast to ClassificationScheme, so an object of another type under this
	 * key raises ClassCastException on the first call.
	 */
	ClassificationScheme getLifecycleManagementTaxonomy () throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLifecycleManagementTaxonomy()");
		}
		
		if (m_lcmTaxonomy == null) {
			m_lcmTaxonomy = (ClassificationScheme)m_bqm.getRegistryObject("uddi:623c2ba4-ef68-11dc-a886-80444a5bb4df");
		}
		
		return m_lcmTaxonomy;
	}
	
	/**
	 * Same load-once pattern as the taxonomy getter, with a cast to Concept; each concept getter
	 * below differs only in its key and field.
	 */
	Concept getLifecycleModelConcept () throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLifecycleModelConcept()");
		}
		
		if (m_lcModelCpt == null) {
			m_lcModelCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-d365d156c97a");
		}
		
		return m_lcModelCpt;
	}

	Concept getLifecycleStateConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLifecycleStateConcept()");
		}
		
		if (m_lcStateCpt == null) {
			m_lcStateCpt = (Concept)m_bqm.getRegistryObject("uddi:054b1e91-0160-11dd-a6f1-98ffe58bead2");
		}
		
		return m_lcStateCpt;
	}
	
	Concept getSyneNiaRegistry () throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getSyneNiaRegistry()");
		}
		
		if (m_syneNiaRegistryType == null) {
			m_syneNiaRegistryType = (Concept)m_bqm.getRegistryObject("uddi:cb26528c-effe-11dc-838d-e58fba370ff7");
		}
		
		return m_syneNiaRegistryType;
	}
	
	Concept getPreferredNextStateChangeConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getPreferredNextStateChangeConcept()");
		}
		
		if (m_preferredNextStateChangeCpt == null) {
			m_preferredNextStateChangeCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-c01831c25592");
		}
		
		return m_preferredNextStateChangeCpt;
	}
	
	Concept getActivePredefinedStateConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getActivePredefinedStateConcept()");
		}
		
		if (m_activePredefinedStateCpt == null) {
			m_activePredefinedStateCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-8d8e456028eb");
		}
		
		return m_activePredefinedStateCpt;
	}

	Concept getInactivePredefinedStateConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getInactivePredefinedStateConcept()");
		}
		
		if (m_inActivePredefinedStateCpt == null) {
			m_inActivePredefinedStateCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-d8ef7ad7bbe0");
		}
		
		return m_inActivePredefinedStateCpt;
	}
	
	Concept getSupersededPredefinedStateConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getSupersededPredefinedStateConcept()");
		}
		
		if (m_supersededPredefinedStateCpt == null) {
			m_supersededPredefinedStateCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-d41fc1b5f732");
		}
		
		return m_supersededPredefinedStateCpt;
	}
	
	Concept getRetiredPredefinedStateConcept() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getRetiredPredefinedStateConcept()");
		}
		
		if (m_retiredPredefinedStateCpt == null) {
			m_retiredPredefinedStateCpt = (Concept)m_bqm.getRegistryObject("uddi:62410da4-ef68-11dc-a886-f5386022f3ac");
		}
		
		return m_retiredPredefinedStateCpt;
	}
	
	/**
	 * The association-type getters from here on also follow the load-once pattern, each with its
	 * own fixed key.
	 */
	Concept getLCMEnabledAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLCMEnabledAssociationType()");
		}
		
		if (m_lcmEnabled == null) {
			
			m_lcmEnabled = (Concept)m_bqm.getRegistryObject("uddi:627a4614-ef68-11dc-a886-ee1c7497d91d");
		}
		
		return m_lcmEnabled;
	}
	
	Concept getNextStateAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getNextStateAssociationType()");
		}
		
		if (m_nextState == null) {
			
			m_nextState = (Concept)m_bqm.getRegistryObject("uddi:627a4614-ef68-11dc-a886-a4dc04799e3e");
		}
		
		return m_nextState;
	}
	
	Concept getInitialStateAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getInitialStateAssociationType()");
		}
		
		if (m_initialState == null) {
			
			m_initialState = (Concept)m_bqm.getRegistryObject("uddi:627a4614-ef68-11dc-a886-8460be8bf745");
		}
		
		return m_initialState;
	}
	
	Concept getRelatedToAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getRelatedToAssociationType()");
		}
		
		if (m_relatedTo == null) {
			
			m_relatedTo = (Concept)m_bqm.getRegistryObject("uddi:c3558cb9-574b-352b-77ca-de4390edd2e8");
		}
		
		return m_relatedTo;
	}
	
	Concept getSupersededAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getSupersededAssociationType()");
		}
		
		if (m_supersedes == null) {
			
			m_supersedes = (Concept)m_bqm.getRegistryObject("uddi:c8434162-34db-b010-0e54-49c24f28f862");
		}
		
		return m_supersedes;
	}
	
	Concept getPromotionAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getPromotionAssociationType()");
		}
		
		if (m_promotion == null) {
			
			m_promotion = (Concept)m_bqm.getRegistryObject("uddi:7ee3c03f-fa8d-11dc-bd54-e76e27e1e0a8");
		}
		
		return m_promotion;
	}
	
	Concept getByWorkFlowAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getByWorkFlowAssociationType()");
		}
		
		if (m_byWorkFlow == null) {
			
			m_byWorkFlow = (Concept)m_bqm.getRegistryObject("uddi:627a4614-ef68-11dc-a886-9d444d08155c");
		}
		
		return m_byWorkFlow;
	}
	
	Concept getRestrictedToAssociationType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getRestrictedToAssociationType()");
		}
		
		if (m_restrictedTo == null) {
			
			m_restrictedTo = (Concept)m_bqm.getRegistryObject("uddi:750a686a-015f-11dd-9919-bdfe2f7c72a1");
		}
		
		return m_restrictedTo;
	}
	
	
	Concept getSyneNiaRegistryTypesLCM() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getSyneNiaRegistryTypesLCM()");
		}
		
		if(m_syneNiaTypesLCM == null){
			m_syneNiaTypesLCM = (Concept)m_bqm.getRegistryObject("uddi:62435794-ef68-11dc-a886-f9288d6cbb71");
		}
		
		return m_syneNiaTypesLCM;
	}
	
	Concept getPolicyInstance() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getPolicyInstance()");
		}
		
		if(m_policyInstance == null){
			m_policyInstance = (Concept)m_bqm.getRegistryObject("uddi:50573c17-6f6f-11dd-9440-82f677867411");
		}
		
		return m_policyInstance;
	}
	
	Concept getAssetType() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getAssetType()");
		}
		
		if(m_assetType == null){
			m_assetType = (Concept)m_bqm.getRegistryObject("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb");
		}
		
		return m_assetType;
	}	

	/**
	 * Asks the registry service for the caller once; later calls return the cached User even if
	 * the lookup ran long ago.
	 */
	User getLoggedInUser() throws JAXRException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getLoggedInUser()");
		}
		
		if(m_user == null){
			m_user = m_rs.getCaller();
		}
		
		return m_user;
	}	
	
	/**
	 * Resolves the organization through the cached user. A user without an organization causes an
	 * LCMException here, and because the field stays null the lookup is repeated on each later
	 * call.
	 */
	Organization getOrganizationOfLoggedInUser() throws JAXRException, LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.getOrganizationOfLoggedInUser()");
		}
				
		if(m_organization == null){
			m_organization = getLoggedInUser().getOrganization();
		}
		
		if(m_organization == null){
			// The message arguments are the user's local name and the id of the user's key, both
			// read through the cached user.
			throw new LCMException(new ErrorMessage("INMLFE0028", new Object[]{((SyneNiaInternationalString)getLoggedInUser().getName()).getLocalStringValue(null), getLoggedInUser().getKey().getId()}).getMessage(m_locale));
		}
		
		return m_organization;
	}		
	
	/**
	 * Not cached; every call asks the connection again, so a change in the connection's answer
	 * shows at once.
	 */
	boolean isSyneNiaGEVersion() throws JAXRException {
		return ((SyneNiaConnection)m_connection).isActiveSoaEdition();
	}

	// Throws unless the logged-in user may manage the lifecycle models of an organization, or the system-wide ones.
	void checkIfCanManageLifecycleModels() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.checkIfCanManageLifecycleModels()");
		}
		// Passes if either permission is held. The second key is the same one the system-wide
		// check needs, so a holder of the system-wide permission passes both checks, while a
		// holder of only the first passes just this one.
		if (!hasPermission("uddi:3e0fd9a0-83f3-11dd-8bae-ef6bc06e5137") && !hasPermission("uddi:3ea38e20-83f3-11dd-8bae-9e63ff98955b")) {
			throw new LCMException(new ErrorMessage("INMLFE0001").getMessage(m_locale));
		}
	}	

	// Throws unless the logged-in user may manage the system-wide lifecycle models.
	void checkIfCanManageSystemWideLifecycleModels() throws LCMException {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("LCMRegistryServiceImpl.checkIfCanManageSystemWideLifecycleModels()");
		}
		// Requires only the system-wide key, so this check is stricter than
		// checkIfCanManageLifecycleModels.
		if (!hasPermission("uddi:3ea38e20-83f3-11dd-8bae-9e63ff98955b")) {
			throw new LCMException(new ErrorMessage("INMLFE0002").getMessage(m_locale));
		}
	}	

	// Whether a role of the logged-in user grants it the permission, for any organization.
	private boolean hasPermission(String permissionKey) throws LCMException {
		try {
			// The factory receives a set whose single element is this connection. The manager is
			// opened once here and then reused, so the check runs under the same session as the
			// rest of the service.
			if (m_resourceManager == null) {
				HashSet info = new HashSet();
				info.add(m_connection);
				m_resourceManager = ResourceAccessManagerFactory.newInstance().createResourceManager(info);
				m_resourceManager.open();
			}
			// Asks for the organizations in which the current user has the permission and tests
			// only whether any came back; for example, the permission in one organization gives a
			// set of size 1 and so true.
			return !m_resourceManager.getUserManager().getOrganizations(m_resourceManager.getCurrentUser(),
					m_resourceManager.getPermissionManager().getPermission(permissionKey)).isEmpty();
		} catch (JAXRException e) {
			// Only JAXRException is wrapped, which turns a lookup failure into the same
			// LCMException type the callers already declare.
			throw new LCMException(e);
		}
	}
}
