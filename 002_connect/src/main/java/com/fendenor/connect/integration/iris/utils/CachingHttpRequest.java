package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.presentation.ExceptionWithCode;

import org.apache.http.client.methods.CloseableHttpResponse;

public interface CachingHttpRequest
{
    /** Returns the URL this request is being sent to.
     *
     * @return Returns URL as String.
     */
    String getUrl();

    /**
     * Errors are reported only as ExceptionWithCode, the one checked exception this contract
     * allows.
     */
    CloseableHttpResponse executeAndCacheResponse() throws ExceptionWithCode;

    void abort();
}
