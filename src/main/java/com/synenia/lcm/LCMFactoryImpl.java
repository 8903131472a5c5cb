/*
 * Hands out one registry service per JAXR connection, building it the first time a connection is
 * seen and caching it so later requests share it. Each factory instance keeps its own cache, so
 * two factories give separate services for the same connection.
 */
package com.synenia.lcm;

import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCMFactory;
import com.synenia.lcmapi.LCMRegistryService;

import java.util.HashMap;
import java.util.Map;

import javax.xml.registry.Connection;

import org.apache.log4j.Logger;

public class LCMFactoryImpl extends LCMFactory
{
    private static Logger s_logger = 
        Logger.getLogger(LCMFactoryImpl.class);

    //Map of connections and associated LCMRegistryServiceImpl instances
    private Map<Connection, LCMRegistryService> m_connectionServiceMap = 
                                                new HashMap<Connection, LCMRegistryService>();

    public LCMFactoryImpl()
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMFactoryImpl()");
        }
    }

    /**
     * Create an instance of LCMRegistryService
     * @param connection The connection to the registry node
     * @return instance of LCMRegistryService
     * @throws LCMException
     */
    public LCMRegistryService createLCMRegistryService
                                                (Connection connection) 
                                                throws LCMException
    {
        if(s_logger.isDebugEnabled())
        {
            s_logger.debug("LCMFactoryImpl.createLCMRegistryService()");
        }
        
        // Lookup goes through the connection's equals and hashCode, so connections that compare
        // equal share one service.
        LCMRegistryService lcmRegistryService = m_connectionServiceMap.get(connection);
        if(lcmRegistryService == null)
        {
            lcmRegistryService = new LCMRegistryServiceImpl(connection);
            
            // Caching here is what lets a second call with the same connection return this same
            // instance instead of a new one.
            m_connectionServiceMap.put(connection, lcmRegistryService);
        }
        
        return lcmRegistryService;
    }
}
