/*
 * Lazily creates one shared IRISHttpClient and returns that same instance to every later caller.
 * getInstance checks the volatile field, locks, and checks again before calling initClient.
 * initClient builds either the base client or a configured subclass by reflection.
 */
package com.fendenor.connect.integration.iris.utils;

import com.acquire.util.ClassUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.FendenorOptions;

/**
 * Factory class to manage creation/retrieval of HTTP client (extension) class instances.
 *
 * Thread safe.
 *
 */
public class IRISHttpClientFactory
{
    private static final String IRIS_HTTP_CLIENT_CLASS = FendenorOptions.irisHttpClientClass();
    private static volatile IRISHttpClient s_client = null;

    /**
     * Only the call that creates the client uses its timeout; later calls return the existing
     * instance whatever timeout they pass.
     */
    public static IRISHttpClient getInstance(int p_timeout)
    {
        if (s_client == null)
        {
            synchronized (IRISHttpClient.class)
            {
                if (s_client == null)
                {
                    initClient(p_timeout);
                }
            }
        }

        return s_client;
    }

    private static void initClient(int p_timeout)
    {
        try
        {
            if (StringUtils.isEmpty(IRIS_HTTP_CLIENT_CLASS))
            {
                s_client = new IRISHttpClient(p_timeout);
            }
            else
            {
                Class<?>[] paramTypes = new Class<?>[] { int.class };
                Object[] params = new Object[] { p_timeout };

                // The configured class needs a constructor taking a single int, and it must be an
                // IRISHttpClient or the cast fails.
                s_client = (IRISHttpClient) ClassUtility.getInstanceWithArgs(IRIS_HTTP_CLIENT_CLASS, paramTypes, params);
            }
        }
        catch (Exception e)
        {
            // After a failure s_client stays null, so the next getInstance call tries again.
            throw new RuntimeException(e);
        }
    }
}
