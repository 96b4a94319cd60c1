package com.fendenor.connect.clickstream.logger;

import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.config.IInitConfig;
import com.fendenor.connect.clickstream.data.ClickstreamData;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;

/**
 * The KafkaLogProducer manages a long running Kafka producer which will publish all data to a single given topic. Any
 * initialisation parameters with the prefix {@link #INIT_PARAM_PREFIX} are passed on to Kafka's library, stripped of the prefix.
 * The KafkaLogProducer requires a {@value #INIT_PARAM_KAFKA_BOOTSTRAP_SERVERS} and {@value #INIT_PARAM_KAFKA_CLIENT_ID} and a {@value #INIT_PARAM_KAFKA_TOPIC}.
 * 
 */
public class KafkaLogProducer implements IClickstreamLogger
{
    
    private static final Logger LOG = UxpLoggerFactory.getLogger(KafkaLogProducer.class);
    
    /**
     * All init parameters with this prefix are passed onto Kafka's library, stripped of the prefix.
     */
    private static final String INIT_PARAM_PREFIX = "KAFKA_PRODUCER_CONFIG_";
    
    /**
     * Denotes the list of known Kafka servers.
     */
    private static final String INIT_PARAM_KAFKA_BOOTSTRAP_SERVERS = INIT_PARAM_PREFIX + "bootstrap.servers";
    
    /**
     * Denotes the id of the Kafka client (producer).
     */
    private static final String INIT_PARAM_KAFKA_CLIENT_ID = INIT_PARAM_PREFIX + "client.id";

    /**
     * Denotes the single topic to send all log messages to.
     */
    private static final String INIT_PARAM_KAFKA_TOPIC = "KAFKA_TOPIC";
    
    /**
     * The single producer for all clickstream data.
     */
    private KafkaProducer<String, String> m_kafkaProducer = null;
    
    /**
     * The single topic to send all messages to.
     */
    private String m_topicName = null;
    
    /**
     * There has to be at least one server and a client id.
     */
    public boolean init(IInitConfig... p_configs)
    {
        // Only the base init reads the server list from parameters. configureKafkaProducer takes
        // it as an argument so a subclass can supply it from elsewhere.
        String bootstrapServers = ClickstreamConfig.getInitParameter(INIT_PARAM_KAFKA_BOOTSTRAP_SERVERS, null, p_configs);
        if(StringUtils.isNullOrEmpty(bootstrapServers))
        {
            LOG.error("[KafkaLogProducer] Mandatory parameter: {} has not been supplied.", INIT_PARAM_KAFKA_BOOTSTRAP_SERVERS);
            return false;
        }
        
        return configureKafkaProducer(bootstrapServers, p_configs);
    }
    
    /**
     * This is called from the {@link #init(IInitConfig...)} method and may be over-ridden by subclasses.
     * 
     * @param p_bootstrapServers List of bootstrap servers
     * @param p_configs Configuration parameters
     * @return true if successful
     */
    protected boolean configureKafkaProducer(String p_bootstrapServers, IInitConfig... p_configs)
    {
        
        Properties props = new Properties();
        // These entries are set before the prefixed parameters are copied, and existing keys are
        // never overwritten. The passed server list and the String serializers therefore always
        // win over same-named prefixed parameters.
        props.put("bootstrap.servers", p_bootstrapServers);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());

        //client id should be the node name or unique identifier of the cluster, nodes or host
        String clientId = ClickstreamConfig.getInitParameter(INIT_PARAM_KAFKA_CLIENT_ID, null, p_configs);
        if(StringUtils.isNullOrEmpty(clientId))
        {
            LOG.error("[KafkaLogProducer] Mandatory parameter: {} has not been supplied.", INIT_PARAM_KAFKA_CLIENT_ID);
            return false;
        }
        // Client id is mandatory, and returning above leaves m_kafkaProducer null.
        props.put("client.id", clientId);
        
        // This must follow the explicit puts above, because moving it earlier would let prefixed
        // parameters override them.
        addPrefixedInitParamsToProps(INIT_PARAM_PREFIX, props, p_configs);

        m_topicName = ClickstreamConfig.getInitParameter(INIT_PARAM_KAFKA_TOPIC, null, p_configs);
        // A missing topic also returns false before the producer is built, so logClickstreamData
        // stays a no-op.
        if(StringUtils.isNullOrEmpty(m_topicName))
        {
            LOG.error("[KafkaLogProducer] Mandatory parameter: {} has not been supplied.", INIT_PARAM_KAFKA_TOPIC);
            return false;
        }

        m_kafkaProducer = new KafkaProducer<String, String>(props);

        return true;
    }
    
    /**
     * Convenience method to find all the init parameters which begin with the provided prefix and strip the prefix
     * before adding the parameter to the {@link java.util.Properties} passed as an argument.
     * 
     * @param p_paramPrefix The prefix to check for and strip off the parameter names before adding them.
     * @param p_props {@link java.util.Properties} to add the parameters (stripped of the prefix) to.
     * @param p_configs Initialisation parameters providers.
     */
    public static void addPrefixedInitParamsToProps(String p_paramPrefix, Properties p_props, IInitConfig... p_configs)
    {
        //add any remaining config properties that begin with the prefix
        Enumeration<String> initParameters;
        // A null config array adds nothing.
        if(p_configs != null)
        {
            // Configs are read in array order and the first one supplying a name wins. For
            // example, acks=1 in the first and acks=all in the second yields acks=1.
            for(int i=0; i < p_configs.length; i++)
            {
                initParameters = p_configs[i].getInitParameters();
                if(initParameters != null)
                {
                    while(initParameters.hasMoreElements())
                    {
                        String paramName = initParameters.nextElement();
                        String paramValue = p_configs[i].getInitParameter(paramName);
                        //only add the property if it hasn't been added already
                        if(StringUtils.isNotEmpty(paramValue) && paramName.startsWith(p_paramPrefix))
                        {
                            // For example, KAFKA_PRODUCER_CONFIG_linger.ms becomes linger.ms.
                            paramName = paramName.substring(p_paramPrefix.length());
                            if(!p_props.containsKey(paramName))
                            {
                                p_props.setProperty(paramName, paramValue);
                            }
                        }
                    }
                }
            }
        }
    }

    public void destroy()
    {
        // Nulling the producer makes a second destroy harmless and turns later logClickstreamData
        // calls into no-ops.
        if(m_kafkaProducer != null)
        {
            m_kafkaProducer.close();
            m_kafkaProducer = null;
        }
    }

    public void logClickstreamData(ClickstreamData p_data)
    {
        if(m_kafkaProducer != null)
        {
            String logMsg = p_data.getClickstreamDataAsString();
            // Records carry no key, so the producer's partitioner chooses the partition.
            ProducerRecord<String, String> producerRecord = new ProducerRecord<String, String>(m_topicName, logMsg);
            // send is asynchronous and the returned Future is not inspected, so delivery failures
            // are not reported to the caller.
            m_kafkaProducer.send(producerRecord);
        }
    }

}
