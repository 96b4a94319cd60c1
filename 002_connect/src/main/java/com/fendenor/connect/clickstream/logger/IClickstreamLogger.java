package com.fendenor.connect.clickstream.logger;

import com.fendenor.connect.clickstream.config.IInitConfig;
import com.fendenor.connect.clickstream.data.ClickstreamData;

/**
 * The clickstream data loggers implement this class and define how to log the data produced by the {@link ICollectorTask}
 * instances.
 * 
 */
public interface IClickstreamLogger
{
    /**
     * Each clickstream data logger may have its own initialisation parameters which are provided by the implementations of this class to complete their initialisation.
     * 
     * @param p_configs Implementations of the {@link IInitConfig} class to provide access to the config provided by the {@link ClickstreamLoader} or web deployment descriptors, etc.
     * @return true if the data logging stream successfully initialised.
     */
    boolean init(IInitConfig... p_configs);
    
    /**
     * Each clickstream data logger may require destroying when the ClickstreamLoader is unloading.
     */
    void destroy();
    
    /**
     * Log to whatever facility the {@link IClickstreamLogger} implements to process the Clickstream data. In order to know where to log the data to,
     * each implementation of this class to passed an init config which allows the initialisation to determine where and how to log the data.
     * 
     * @param p_data The clickstream event data.
     */
    void logClickstreamData(ClickstreamData p_data);
}
