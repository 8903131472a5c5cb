package com.synenia.lcm;

import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMNode;
import com.softwareag.util.messages.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import org.apache.log4j.Logger;

/**
 * Wraps a RegistryEntry that represents an LCM node and keeps its name, description, configuration
 * URL and registered types in fields that mirror the entry.
 */
public class LCMNodeImpl implements LCMNode
{
    private static Logger s_logger = 
        Logger.getLogger(LCMNodeImpl.class);

    //instance envelop
    private LCMRegistryServiceImpl m_lcmRs = null;
    
    //blcm used by this instance
    private BusinessLifeCycleManager m_blcm = null;
    
    //node display name
    private InternationalString m_displayName = null;
    
    //node description
    private InternationalString m_description = null;
    
    //jaxr object representing the node
    private RegistryEntry m_registryNode = null;
    
    //configuration url of node
    private String m_configurationUrl = null;
    
    //types registered in the node
    private Collection<Concept> m_registryTypes = 
                                    new ArrayList<Concept>();

    /**
     * constructor for an instance representing a new node
     * @param lcmRs
     * @throws LCMException
     */
    LCMNodeImpl(LCMRegistryServiceImpl lcmRs) throws LCMException
    {
        //both these constructors need to be visible to the package only
        this(lcmRs, null);
        
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl()");
        }
    }
    
    /**
     * constructor for instance used to load properites of exixting node in registry
     * @param lcmRs
     * @param nodeRegistryObject
     * @throws LCMException
     */
    LCMNodeImpl(LCMRegistryServiceImpl lcmRs, RegistryEntry nodeRegistryObject) 
                                        throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl(lcmRs, nodeRegistryObject)");
        }

        //save reference to the envelop and the blcm for later use
        m_lcmRs = lcmRs;
        // lcmRs must not be null. The blcm is taken once here and is used for every later
        // classification and slot this node creates.
        m_blcm = m_lcmRs.getBusinessLifeCycleManager();
        
        try
        {
            // A null entry means a new node. Its name, description and configuration URL stay null
            // until the setters are called.
            if(nodeRegistryObject == null)
            {
                //no existing node given, build a new registry node

                //jaxr object required for building the registry node
                Concept syneniaRegistry = 
                        m_lcmRs.getSyneNiaRegistry();
                
                //create the registry node
                m_registryNode = 
                        (RegistryEntry) m_blcm.createObject("RegistryEntry");
    
                // A new node carries two classifications. The one with the LCM types concept is
                // where setConfigurationUrl attaches the URL slot, so without it the URL is kept
                // only in the field.
                Classification syneNiaRegistryClassification = 
                        m_blcm.createClassification(syneniaRegistry);
                
                //classify registry node with the synenia-registry concept
                m_registryNode.addClassification(syneNiaRegistryClassification);
                
                Classification  lcmSyneNiaTypeClassification = 
                m_blcm.createClassification
(m_lcmRs.getSyneNiaRegistryTypesLCM());
                
                //classify registry node with the syneNiaTypeLCM concept
                m_registryNode.addClassification(lcmSyneNiaTypeClassification);                
            }
            else
            {
                //load details of an existing node into this wrapper
                
                m_registryNode = nodeRegistryObject;
                //load node display name and description
                m_displayName = m_registryNode.getName();
                m_description = m_registryNode.getDescription();
                
                // load other properties from classifications
                Iterator classificationsItr =
                        m_registryNode.getClassifications().iterator();
                while(classificationsItr.hasNext())
                {
                    final Classification classification = 
                            (Classification) classificationsItr.next();
                    final Concept classificationCpt = classification.getConcept();
                    if (classificationCpt != null)
                    {
                        // The LCM types classification holds the configuration URL slot. Any other
                        // concept whose object type key equals the fixed registry type key is
                        // counted as a registered type. If several classifications carry the slot,
                        // the last one read wins.
                        if(classificationCpt.equals
                                (m_lcmRs.getSyneNiaRegistryTypesLCM()))
                        {
                            //load configuration url specific to LCMNode
                            final Slot configurationUrlSlot = 
                                classification.getSlot
("{http://namespaces.SyneNia.com/Schema}configurationURL");
                            if(configurationUrlSlot != null)
                            {
                                final Iterator valuesItr = 
                                            configurationUrlSlot.getValues().iterator();
                                if(valuesItr.hasNext())
                                {
                                    // Only the first slot value is read, and it must be a String
                                    // or the cast throws ClassCastException.
                                    m_configurationUrl = (String) valuesItr.next();
                                }
                            }
                        }
                        else if(classificationCpt.getObjectType().getKey().getId().equals
("uddi:62435794-ef68-11dc-a886-d2a558d0e88e"))
                        {
                            //load the registry types configured in the node
                            m_registryTypes.add(classificationCpt);
                        }
                    }
                }
            }
        }
        catch(JAXRException e)
        {
            // Every JAXR failure surfaces as an LCMException. Fields assigned before the failure
            // keep their values.
            throw new LCMException(e);
        }
    }

    /**
     * return the display name of the node
     */
    public InternationalString getDisplayName() throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.getDisplayName()");
        }
        
        return m_displayName;
    }

    /**
     * return the description of the node
     */
    public InternationalString getDescription() throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.getDescription()");
        }
        
        return m_description;
    }    

    /**
     * return the types registered in the node
     */
    public Collection<Concept> getRegistryTypes() throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.getRegistryTypes()");
        }
        
        // This is the internal list itself, so changes a caller makes to it also change this
        // node's state.
        return m_registryTypes;
    }

    /**
     * return the configuration Url of the node
     */
    @Override
    public String getConfigurationUrl() throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.getConfigurationUrl()");
        }
        
        return m_configurationUrl;
    }

    /**
     * set the configuration url of the node
     */
    public void setConfigurationUrl(String configurationUrl) 
                                                throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.setConfigurationUrl()");
        }
        try
        {
            // save node configuration url to node
            Iterator classificationsItr =
                    m_registryNode.getClassifications().iterator();
            while(classificationsItr.hasNext())
            {
                final Classification classification = 
                        (Classification) classificationsItr.next();
                final Concept classificationCpt = classification.getConcept();
                if (classificationCpt != null)
                {
                    if(classificationCpt.equals
                            (m_lcmRs.getSyneNiaRegistryTypesLCM()))
                    {
                        // The slot goes onto every classification with the LCM types concept. The
                        // field is updated only after the loop finishes, so if a JAXRException is
                        // thrown it keeps its old value.
                        final Slot configurationUrlSlot = 
m_blcm.createSlot("{http://namespaces.SyneNia.com/Schema}configurationURL", 
                                                                  configurationUrl, 
                                                                  null);
                        classification.addSlot(configurationUrlSlot);
                    }
                }
            }
        }
        catch(JAXRException e)
        {
            throw new LCMException(e);
        }

        //save state of configuration url in envelop object
        m_configurationUrl = configurationUrl;
    }

    /**
     * set the description of the node
     */
    public void setDescription(InternationalString description) 
                                                    throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.setDescription()");
        }
        try
        {
            // save node description to node
            m_registryNode.setDescription(description);
        }
        catch(JAXRException e)
        {
            throw new LCMException(e);
        }

        //save state of description in envelop object
        m_description = description;
    }

    /**
     * set the display name of the node
     */
    public void setDisplayName(InternationalString displayName) 
                                            throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.setDisplayName()");
        }
        try
        {
            // save node display name to node
            m_registryNode.setName(displayName);
        }
        catch(JAXRException e)
        {
            throw new LCMException(e);
        }

        //save state of displayName in envelop object
        m_displayName = displayName;
    }

    /**
     * add a inventory of registry types to to the node
     */
    public void addRegistryTypes(Collection<Concept> registryTypes) 
                                                throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.addRegistryTypes(registryTypes)");
        }
        try
        {
            for(Concept registryType : registryTypes)
            {
                String registryTypeKey = registryType.getObjectType().getKey().getId();
                // Every concept must have the fixed registry type key, otherwise an INMLFE0012
                // error naming the concept's key is thrown. Concepts processed before the failing
                // one stay added to both the entry and the list.
                if(!registryTypeKey.equals
("uddi:62435794-ef68-11dc-a886-d2a558d0e88e"))
                {
                    ErrorMessage errorMsg = 
new ErrorMessage("INMLFE0012", new Object[]{registryType.getKey()});                
                    
                    // The error text is localized with the locale of the owning service.
                    throw new LCMException(errorMsg.getMessage(m_lcmRs.getLocale()));
                }

                // configure types in the node
                Classification classification = m_blcm.createClassification(registryType);
                m_registryNode.addClassification(classification);

                //save state of registryType in envelop object
                m_registryTypes.add(registryType);
            }
        }
        catch(JAXRException e)
        {
            throw new LCMException(e);
        }
    }

    /**
     * remove the registry type with the given name from the node
     */
    public void removeRegistryType(String registryTypeName) 
                                                throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMNodeImpl.removeRegistryType()");
        }
        try
        {
            //local var to store Concept instance to be removed
            RegistryObject typeToRemove = null;
            // Types are matched on the name value that getLocalStringValue(null) returns, and each
            // name must be a SyneNiaInternationalString or the cast fails. If several types match,
            // the last one is removed. An unknown name changes nothing.
            for(Concept enabledType : m_registryTypes)
            {
                SyneNiaInternationalString name = 
                        (SyneNiaInternationalString) enabledType.getName();
                String defaultLocalStringValue = name.getLocalStringValue(null);
                if((defaultLocalStringValue != null) && 
                        (defaultLocalStringValue.equals(registryTypeName)))
                {
                    //type matches the one that is to be removed
                    typeToRemove = enabledType;
                }
            }
            
            if(typeToRemove != null)
            {
                //registry type to be removed does exists
                //local var to store Classification instance to be removed
                Classification toRemoveClassific = null;
                
                // remove configured type from the node
                Iterator classificationsItr =
                        m_registryNode.getClassifications().iterator();
                while(classificationsItr.hasNext())
                {
                    final Classification classification = 
                            (Classification) classificationsItr.next();
                final Concept classificationCpt = classification.getConcept();
                    if (classificationCpt != null)
                    {
                        if(classificationCpt.equals
                                (typeToRemove))
                        {
                            //classification matches the one that is to be removed
                            toRemoveClassific = classification;
                        }
                    }
                }
                // Only one classification is removed, the last one that matches. The type is
                // dropped from the list even if no matching classification was found on the entry.
                if(toRemoveClassific != null)
                {
                    m_registryNode.removeClassification(toRemoveClassific);
                }
                
                //remove the enabled type from the list in envelop object
                m_registryTypes.remove(typeToRemove);
            }
        }
        catch(JAXRException e)
        {
            throw new LCMException(e);
        }
    }

    @Override
    public RegistryEntry getNodeRegistryEntry() 
    {
        return m_registryNode;
    }
    
    @Override
    public boolean equals(Object other)
    {
        // Equality and hashCode both delegate to the wrapped entry, so two wrappers around the
        // same entry count as equal and hash alike.
        if(this == other)
		{
			return true;
		}
		else if(other instanceof LCMNodeImpl)
		{
			return m_registryNode.equals(((LCMNodeImpl)other).getNodeRegistryEntry());
		}
		else
		{
			return false;
		}
	}
  
	@Override
	public int hashCode()
	{
		return m_registryNode.hashCode();
	}
}
