package com.fendenor.connect.clickstream.logger;

import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ConvertUtility;
import com.acquire.util.CustomDefaultThreadFactory;
import com.acquire.util.DebugLog;
import com.acquire.util.FileUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.config.IInitConfig;
import com.fendenor.connect.clickstream.data.ClickstreamData;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

/**
 * BasicLogStream uses the concurrent library's LinkedBlockingQueue as the centralised store to collect messages to be
 * logged and uses the a {@link LoggerThread} which logs the messages to a log file using the DebugLog class.
 * 
 */
public class BasicLogStream implements IClickstreamLogger
{

    private static final Logger LOG = UxpLoggerFactory.getLogger(BasicLogStream.class);

    private static final String SYSPROP_TEMP_DIR = "java.io.tmpdir";

    /**
     * The system's temporary directory.
     */
    private static final String SYSTEM_TEMPORARY_DIRECTORY = System.getProperty(SYSPROP_TEMP_DIR);

    /**
     * This is the context init param pointing to the full path of the log file. To log relative to the system's
     * temporary directory use {@value SYSPROP_TEMP_DIR} as part of the path.
     */
    private static final String INIT_PARAM_LOG_FILE = "LOG_FILE";

    /**
     * This is the init param for {@link #INIT_PARAM_LOG_FILE} which defines the maximum size, in KB, for the log file. Once
     * the log file exceeds this size, it will rotate.
     */
    private static final String INIT_PARAM_LOG_ROTATION_SIZE = "LOG_ROTATION_SIZE";

    /**
     * Default size of log which warrants rotation set to 512 KB. {@link #INIT_PARAM_LOG_ROTATION_SIZE} takes in
     * value in kilobytes.
     */
    private static final int DEFAULT_LOG_ROTATION_SIZE = 512;

    /**
     * This is the message store for all messages that need to be logged.
     */
    private LinkedBlockingQueue<String> m_messageQueue = null;
    
    private ExecutorService m_processorService = null;
    
    /**
     * {@inheritDoc}
     */
    public boolean init(IInitConfig... p_configs)
    {
        
        // LOG_FILE has no default, so init fails and no worker thread is started when it is absent
        // or empty.
        String logName = ClickstreamConfig.getInitParameter(INIT_PARAM_LOG_FILE, null, p_configs);
        if(StringUtils.isNullOrEmpty(logName))
        {
            LOG.error("[BasicLogStream] Mandatory parameter: {} has not been supplied.", INIT_PARAM_LOG_FILE);
            return false;
        }

        //substitute the leading java.io.tmpdir with the system temp path
        if(logName.startsWith(SYSPROP_TEMP_DIR))
        {
            // Only a leading occurrence is replaced and the rest is kept verbatim: with the temp
            // directory at /tmp, "java.io.tmpdir/cs/click.log" becomes "/tmp/cs/click.log".
            logName = SYSTEM_TEMPORARY_DIRECTORY + logName.substring(SYSPROP_TEMP_DIR.length());
        }

        //create the log directory if it does not exist.
        File logFile = FileUtility.newFile(logName);
        // A bare file name has no parent, so nothing is created and java.io.File resolves the name
        // against the working directory.
        if(logFile.getParentFile() != null && !logFile.getParentFile().exists())
        {
            logFile.getParentFile().mkdirs();
        }
        
        //get the rotation size
        int logRotationSize = ConvertUtility.convertToInt(
                ClickstreamConfig.getInitParameter(INIT_PARAM_LOG_ROTATION_SIZE, 
                null, p_configs), DEFAULT_LOG_ROTATION_SIZE);

        try
        {
            //Set up the LinkedBlockingQueue and LoggerThread
            m_messageQueue = new LinkedBlockingQueue<String>();
            // A single worker thread is the only reader of the queue and the only user of the
            // DebugLog, so lines are written in the order they were queued.
            m_processorService = Executors.newSingleThreadExecutor(new CustomDefaultThreadFactory("Clickstream-BasicLogStream"));
            m_processorService.submit(new LoggerThread(logName, logRotationSize, m_messageQueue));
            
        } catch (Exception e)
        {
            LOG.error("[BasicLogStream] Error setting up logging: {}, error: {}", logName, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * The LoggerThread will run until interrupted, logging items of the LinkedBlockingQueue.
     */
    public static class LoggerThread implements Runnable
    {
        /**
         * Use the DebugLog class to perform the logging.
         */
        private final DebugLog m_logger = new DebugLog();
        /**
         * To get the messages from.
         */
        private final LinkedBlockingQueue<String> m_messageQueue;

        /**
         * Configures the DebugLog and sets the class's member variables.
         * @param p_logName The full path of the log.
         * @param p_rotationSize The rotation size of the log in kilobytes.
         * @param p_messageQueue The message queue to get messages from
         * @throws Exception errors during the DebugLog setup.
         */
        public LoggerThread(String p_logName, int p_rotationSize, 
                LinkedBlockingQueue<String> p_messageQueue) throws Exception
        {
            m_logger.setOutputDateInLog(false);
            // The rotation size goes to DebugLog as text in kilobytes, so the default 512 is
            // passed as "512".
            m_logger.setup(p_logName, p_rotationSize + "", "", 1, 1);
            m_messageQueue = p_messageQueue;
        }

        /**
         * Takes each item of the queue interpreted as a message string and prints it out to the log.
         */
        public void run()
        {
            while(!Thread.currentThread().isInterrupted())
            {
                String msgData;
                try {
                    msgData = m_messageQueue.take();
                    m_logger.println(msgData);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag is what ends the loop. take() clears the flag
                    // when it throws, and without this the thread would block on take() again.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Stops the LoggerThread by shutting down its executor.
     */
    public void destroy()
    {
        // shutdownNow interrupts the worker blocked in take(), and messages still queued at that
        // moment are not written.
        m_processorService.shutdownNow();
    }

    /**
     * Adds the clickstream data to the LinkedBlockingQueue as a string for it to be logged. The string is achieved by calling {@link ClickstreamData#getClickstreamDataAsString()}.
     * 
     * @param p_data The clickstream event data.
     */
    public void logClickstreamData(ClickstreamData p_data)
    {
        // The queue is unbounded, so add never blocks the calling thread on file output. Writing
        // happens later on the worker thread.
        m_messageQueue.add(p_data.getClickstreamDataAsString());
    }

}
