package com.fendenor.connect.clickstream.data;

import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

/**
 * HttpHeaders class holds details of the HTTP request's headers.
 *
 */
public class HttpHeaders
{
   private final Map<String, String> m_httpHeaders;

   private HttpHeaders(Map<String, String> p_httpHeaders)
   {
      m_httpHeaders = p_httpHeaders;
   }

   /**
    * Get HTTP request's headers.
    * @return   HTTP headers 
    */
   public Map<String, String> getHttpHeaders()
   {
      return m_httpHeaders;
   }

   /**
    * Get HTTP headers based on HTTP request and data filter.
    * The data filter is a regular expression of headers which should be excluded from the list of headers added to the clickstream data event
    * @param p_request     HTTP request
    * @param p_dataFilter     Data filter to exclude headers
    * @return   HttpHeaders object with HTTP headers
    */
   public static HttpHeaders getHttpHeaders(HttpServletRequest p_request, String p_dataFilter)
   {
      if (p_request != null)
      {
         Pattern dataFilter = null;
         // An empty filter leaves dataFilter null, so every header is recorded. A filter that
         // fails to compile records no headers.
         try
         {
            if (StringUtils.isNotEmpty(p_dataFilter))
            {
               dataFilter = Pattern.compile(p_dataFilter);
            }
         }
         catch (PatternSyntaxException pse)
         {
            return new HttpHeaders(new LinkedHashMap<String, String>());
         }

         // LinkedHashMap keeps headers in the order the container lists them.
         Map<String, String> httpHeaders = new LinkedHashMap<String, String>();

         Enumeration<String> headerNames = p_request.getHeaderNames();
         while(headerNames.hasMoreElements())
         {
            String headerName = headerNames.nextElement();
            if (dataFilter != null)
            {
               Matcher matcher = dataFilter.matcher(headerName);
               // find() matches anywhere in the name, so "Cookie" excludes both "Cookie" and
               // "X-Cookie-Id". Anchor with ^ and $ to match whole names only.
               if (matcher.find())
               {
                  continue;
               }
            }
            // getHeader gives only the first value when a header is repeated.
            String headerValue = p_request.getHeader(headerName);
            httpHeaders.put(headerName, headerValue);
         }

         return new HttpHeaders(httpHeaders);
      }

      // Without a request, null is returned, not an empty instance.
      return null;
   }

   /**
    * Add HTTP headers to serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      p_dataSerialiser.appendKeyValuePairs(p_buffer, "HttpHeaders", getHttpHeaders(), p_indent);
      return p_indent;
   }
}
