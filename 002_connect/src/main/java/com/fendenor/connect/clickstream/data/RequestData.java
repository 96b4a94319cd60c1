package com.fendenor.connect.clickstream.data;

import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletRequest;

/**
 * RequestData class holds details of the request data.
 *
 */
public class RequestData
{
   private final Map<String, String> m_allRequestData;

   private RequestData(Map<String, String> p_allRequestData)
   {
      m_allRequestData = p_allRequestData;
   }

   /**
    * Get All Request Data list.
    * @return   Request data 
    */
   public Map<String, String> getAllRequestData()
   {
      return m_allRequestData;
   }

   /**
    * Records one parameter unless its name matches the filter. p_paramValue is a scratch buffer
    * shared by all calls from getRequestData.
    */
   private static void addRequestParameterIfRequired(ServletRequest p_request, Pattern p_dataFilter, Map<String, String> p_allRequestData, String p_paramName, StringBuilder p_paramValue)
   {
      if (p_dataFilter != null)
      {
         Matcher matcher = p_dataFilter.matcher(p_paramName);
         // find() matches any part of the name, the same rule as for HTTP headers.
         if (matcher.find())
         {
            return;
         }
      }

      String[] propertyValues = p_request.getParameterValues(p_paramName);
      // Clearing is needed because the buffer still holds the previous parameter's value.
      p_paramValue.setLength(0);

      // Concatinating all values of request data properties using pipe(|).
      for (int i = 0; i < propertyValues.length; i++)
      {
         // Null and empty values are dropped and the rest are joined with "|". Values {"a", "",
         // "b"} give "a|b". A parameter whose values are all empty is still recorded, as "".
         if (propertyValues[i] != null && propertyValues[i].length() > 0)
         {
            if (p_paramValue.length() > 0)
            {
               p_paramValue.append("|");
            }
            p_paramValue.append(propertyValues[i]);
         }
      }
      p_allRequestData.put(p_paramName, p_paramValue.toString());
   }

   /**
    * Get Request data based on HTTP request and data filter.
    * The data filter is a regular expression of parameters which should be excluded from the list of parameters added to the clickstream data event
    * @param p_request     HTTP request
    * @param p_dataFilter     Data filter to exclude parameters from the list
    * @return   AllRequestData object with list of parameters
    */
   public static RequestData getRequestData(ServletRequest p_request, String p_dataFilter)
   {
      if (p_request != null)
      {
         Pattern dataFilter = null;
         // An empty filter leaves dataFilter null, and then no parameter is excluded. An
         // uncompilable filter records no parameters.
         try
         {
            if (StringUtils.isNotEmpty(p_dataFilter))
            {
               dataFilter = Pattern.compile(p_dataFilter);
            }
         }
         catch (PatternSyntaxException pse)
         {
            return new RequestData(new LinkedHashMap<String, String>());
         }

         // Insertion order follows the container's parameter name order.
         Map<String, String> allRequestData = new LinkedHashMap<String, String>();
         // One builder serves every parameter; addRequestParameterIfRequired resets it before each
         // use.
         StringBuilder propertyValue = new StringBuilder();

         Enumeration<String> names = p_request.getParameterNames();

         while (names.hasMoreElements())
         {
            addRequestParameterIfRequired(p_request, dataFilter, allRequestData, names.nextElement(), propertyValue);
         }

         return new RequestData(allRequestData);
      }

      return null;
   }

   /**
    * Add request data to serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      p_dataSerialiser.appendKeyValuePairs(p_buffer, "RequestData", getAllRequestData(), p_indent);
      return p_indent;
   }
}
