package com.fendenor.connect.clickstream.logger;

import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.config.IInitConfig;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The KafkaZooKeeperLogProducer manages a long running Kafka producer which will publish all data to a single given topic.
 * Any initialisation parameters with the prefix {@link KafkaLogProducer#INIT_PARAM_PREFIX} are passed on to Kafka's library, stripped of the prefix.
 * The {@link KafkaZooKeeperLogProducer} requires a {@value #INIT_PARAM_ZOOKEEPER_HOST} used to read the list of known Kafka servers and
 * retrieves all data that is relevant to it by reading all known brokers from the /brokers/ids key. So init params such as {@value KafkaLogProducer#INIT_PARAM_KAKFA_BOOTSTRAP_SERVERS}
 * are ignored. This agent also requires a {@value KafkaLogProducer#INIT_PARAM_KAFKA_CLIENT_ID} and a {@value KafkaLogProducer#INIT_PARAM_KAFKA_TOPIC} just like the
 * {@link KafkaLogProducer}.
 * 
 */
public class KafkaZooKeeperLogProducer extends KafkaLogProducer implements IClickstreamLogger
{

    private static final Logger LOG = UxpLoggerFactory.getLogger(KafkaZooKeeperLogProducer.class);

    /**
     * This is an init parameter for the ZooKeeper hosts.
     */
    private static final String INIT_PARAM_ZOOKEEPER_HOST = "ZOOKEEPER_HOST";

    /**
     * Denotes the ZooKeeper connection timeout.
     */
    private static final String INIT_PARAM_KAKFA_ZOOKEEPER_CONN_TIMEOUT = "KAKFA_ZOOKEEPER_CONNECTION_TIMEOUT";

    /**
     * If the {@value #INIT_PARAM_KAKFA_ZOOKEEPER_CONN_TIMEOUT} is not set then this value will be used.
     */
    private static final int DEFAULT_ZOOKEEPER_CONN_TIMEOUT = 10000;

    /**
     * This ZooKeeper watcher does nothing.
     * 
     */
    private static class ZooWatcher implements Watcher
    {

        /**
         * Connection and state events are ignored. The reads below pass watch=false, so no node
         * watches are set either.
         */
        public void process(WatchedEvent p_event)
        {
        }
    }

    /**
     * There has to be at least one server and a client id.
     * 
     * @param p_configs pointer to the initialisation parameters for Clickstream collectors
     * @return true if the initialisation was successful
     */
    public boolean init(IInitConfig... p_configs)
    {
        String bootstrapServers;

        // The broker list always comes from ZooKeeper. A prefixed bootstrap.servers parameter is
        // ignored because configureKafkaProducer puts the discovered list first.
        String zookeeperHost = ClickstreamConfig.getInitParameter(INIT_PARAM_ZOOKEEPER_HOST, null, p_configs);
        if (StringUtils.isNullOrEmpty(zookeeperHost))
        {
            LOG.error("[KafkaZooKeeperLogProducer] Mandatory parameter: {} has not been supplied.",
                    INIT_PARAM_ZOOKEEPER_HOST);
            return false;
        }

        // The timeout is in milliseconds and is 10000 when not configured.
        int connTimeout = ConvertUtility.convertToInt(
                ClickstreamConfig.getInitParameter(INIT_PARAM_KAKFA_ZOOKEEPER_CONN_TIMEOUT, null, p_configs),
                DEFAULT_ZOOKEEPER_CONN_TIMEOUT);
        try
        {
            bootstrapServers = getKafkaBrokerListFromZooKeeper(zookeeperHost, connTimeout);
        }
        catch (IOException | KeeperException | InterruptedException e)
        {
            LOG.error("[KafkaZooKeeperLogProducer] Unable to get broker list from ZooKeeper: {}. Error: {}",
                    zookeeperHost, e.getMessage());
            return false;
        }

        if (StringUtils.isNullOrEmpty(bootstrapServers))
        {
            LOG.error("[KafkaZooKeeperLogProducer] No Kafka brokers found in ZooKeeper: {}.", zookeeperHost);
            return false;
        }

        // This calls the base configuration directly, skipping the base init and its check for the
        // bootstrap servers parameter.
        return super.configureKafkaProducer(bootstrapServers, p_configs);
    }

    /**
     * Query ZooKeeper at the supplied URL to get the list of bootstrap servers available and return them.
     * 
     * @param  p_zooKeeperHost the host url of the Zookeeper server to use
     * @param  p_connTimeout   timeout in milliseconds for the connection to timeout
     * @return                 A comma separated list of Kafka bootstrap servers available
     * @throws IOException
     * @throws KeeperException
     * @throws InterruptedException
     */
    private String getKafkaBrokerListFromZooKeeper(String p_zooKeeperHost, int p_connTimeout) throws IOException,
            KeeperException, InterruptedException
    {
        StringBuilder brokerList = new StringBuilder();
        ZooKeeper zooKeeper = null;

        try
        {
            zooKeeper = new ZooKeeper(p_zooKeeperHost, p_connTimeout, new ZooWatcher());
            // Each child of /brokers/ids is one registered broker id. With no children the result
            // is an empty string.
            List<String> ids = zooKeeper.getChildren("/brokers/ids", false);
            for (String id : ids)
            {
                // The bytes are decoded with the platform default charset.
                String brokerInfoString = new String(zooKeeper.getData("/brokers/ids/" + id, false, null));
                try
                {
                    JSONObject brokerInfo = new JSONObject(brokerInfoString);

                    // A missing host or port throws JSONException, so that broker is skipped while
                    // the others are still added.
                    String hostAddr = brokerInfo.getString("host");
                    //leave port as an object as the toString() will be called on the stringbuilder
                    Object hostPort = brokerInfo.get("port");

                    // Commas go only between entries, so brokers hostA:9092 and hostB:9093 give
                    // "hostA:9092,hostB:9093".
                    if (brokerList.length() > 0)
                    {
                        brokerList.append(",");
                    }
                    brokerList.append(hostAddr).append(":").append(hostPort);

                }
                catch (JSONException e)
                {
                    LOG.error(
                            "[KafkaZooKeeperLogProducer] Unable to parse broker info: {}, from ZooKeeper: {}. Error: {}",
                            brokerInfoString, p_zooKeeperHost, e.getMessage());
                }
            }
        }
        finally
        {
            // zooKeeper is null only if the constructor threw. Otherwise the session is closed
            // even when a read fails.
            if (zooKeeper != null)
            {
                zooKeeper.close();
            }
        }
        return brokerList.toString();
    }

}
