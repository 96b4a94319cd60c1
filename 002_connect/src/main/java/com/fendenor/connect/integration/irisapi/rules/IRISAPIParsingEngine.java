/*
 * Adds custom date and time formats and array-length tracking to the JSON engine it extends. On
 * initialisation it takes a map from data store path to element count out of the main session's
 * system variables, using the target URL as the variable name, so every engine in that session
 * with the same URL shares one map. readJSONArray records how many elements each array held, and
 * writeJSONArray writes at least that many instances back. Date conversion tries
 * T24DateTimeTransformer first, then the superclass transformers, then a secondary-name retry, and
 * finally default conversion.
 */
package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.AcquireCalendar;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.entities.swagger.SwaggerParsingEngine;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;

public class IRISAPIParsingEngine extends SwaggerParsingEngine implements JSONEngineInterface
{
	/**
	 * Null until initialiseEngine runs, so initialiseEngine must be called before readJSONArray or
	 * writeJSONArray, which both dereference it.
	 */
	private HashMap<String, Integer> m_groupToLastInstanceLookup = null;
	@Override
	public void initialiseEngine(FormSession p_formSession, JSONDataSource p_jsonSource, JSONRule p_jsonRule, String p_targetURL) {
		super.initialiseEngine(p_formSession, p_jsonSource, p_jsonRule, p_targetURL);
		// The target URL is the variable name, so each URL keeps its own counts within the
		// session.
		setInstanceLookup(p_formSession, p_targetURL);
	}

	@SuppressWarnings("unchecked")
	protected void setInstanceLookup(FormSession p_formSession, String p_varName)
	{
		/*
		 * Reads the lookup straight from the session variables, so that it is returned
		 * unconverted (unlike getVariable)
		 */
		m_groupToLastInstanceLookup = (HashMap<String, Integer>)p_formSession.getMainSession().getSystemVariableFromSessionOnly(p_varName);
		// If the session has no map yet, a new empty one is created and stored under the same
		// name, so the next engine for this URL finds it.
		if (m_groupToLastInstanceLookup == null)
		{
			m_groupToLastInstanceLookup = new HashMap<String, Integer>();
			p_formSession.getMainSession().setSystemVariable(p_varName, m_groupToLastInstanceLookup);
		}
	}

	// Transmission objects for dates available within T24
	public static enum T24DateTimeTransformer implements IDateTimeTransformer
	{
		/**
		 * Writes two-digit year, month, day, hour and minute with no separators, ten characters in
		 * all. The second argument is the standard date-time type name, which lets the secondary
		 * lookup map that standard type to this constant.
		 */
		T24_DATE_TIME("T24DateTime", DateTimeTransformer.DATE_TIME.dataTypeName(), "T24 date time")
		{
			// SimpleDateFormat is not thread-safe, so each thread gets its own formatter instead
			// of sharing one per constant.
			final transient ThreadLocal<SimpleDateFormat> m_t24DateTimeFormatter = ThreadLocal.<SimpleDateFormat>withInitial(() -> new SimpleDateFormat("yyMMddHHmm"));

			public String transformToJSON(AcquireCalendar p_value)
			{
				return m_t24DateTimeFormatter.get().format(p_value.getTime());
			}

			public AcquireCalendar transformFromJSON(String p_value) throws Exception
			{
				return getCalendarFromDate(m_t24DateTimeFormatter.get().parse(p_value));
			}
		},
		/**
		 * Eight digits: four-digit year, month, day.
		 */
		T24_DATE("T24Date", DateTimeTransformer.DATE.dataTypeName(), "T24 date")
		{
			final transient ThreadLocal<SimpleDateFormat> m_t24DateFormatter = ThreadLocal.<SimpleDateFormat>withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

			public String transformToJSON(AcquireCalendar p_value)
			{
				return m_t24DateFormatter.get().format(p_value.getTime());
			}

			public AcquireCalendar transformFromJSON(String p_value) throws Exception
			{
				return getCalendarFromDate(m_t24DateFormatter.get().parse(p_value));
			}
		},
		/**
		 * Six digits: hour, minute, second; no date part is written or read.
		 */
		T24_TIME("T24Time", DateTimeTransformer.TIME.dataTypeName(), "T24 time")
		{
			final transient ThreadLocal<SimpleDateFormat> m_t24TimeFormatter = ThreadLocal.<SimpleDateFormat>withInitial(() -> new SimpleDateFormat("HHmmss"));

			public String transformToJSON(AcquireCalendar p_value)
			{
				return m_t24TimeFormatter.get().format(p_value.getTime());
			}

			public AcquireCalendar transformFromJSON(String p_value) throws Exception
			{
				return getCalendarFromDate(m_t24TimeFormatter.get().parse(p_value));
			}
		};

		// Lookup table
		private static Map<String, T24DateTimeTransformer> s_transformerByDataTypeName = new HashMap<String, T24DateTimeTransformer>();
		/**
		 * Holds the primary names plus any non-empty secondary names, while the map above holds
		 * primary names only.
		 */
		private static Map<String, T24DateTimeTransformer> s_transformerByDataTypeAndSecondary = new HashMap<String, T24DateTimeTransformer>();
		static
		{
			for (T24DateTimeTransformer transformer : T24DateTimeTransformer.values())
			{
				s_transformerByDataTypeName.put(transformer.dataTypeName(), transformer);
				s_transformerByDataTypeAndSecondary.put(transformer.dataTypeName(), transformer);
				String secondaryTypeName = transformer.secondaryDataTypeName();
				// A secondary name is skipped when empty, and a later put overwrites an earlier
				// entry that has the same key.
				if (StringUtils.isNotEmpty(secondaryTypeName))
					s_transformerByDataTypeAndSecondary.put(secondaryTypeName, transformer);
			}
		}
		// Constructor
		T24DateTimeTransformer(String p_dataTypeName, String p_secondaryDataTypeName, String p_description)
		{
			m_dataTypeName = p_dataTypeName;
			m_secondaryDataTypeName = p_secondaryDataTypeName;
			m_description = p_description;
		}
		// Identifiers
		private final String m_dataTypeName;
		private final String m_secondaryDataTypeName;
		private final String m_description;
		// Apis
		public String dataTypeName()
		{
			return m_dataTypeName;
		}

		public String secondaryDataTypeName()
		{
			return m_secondaryDataTypeName;
		}

		public String description()
		{
			return m_description;
		}

		public abstract String transformToJSON(AcquireCalendar p_value) throws Exception;
		public abstract AcquireCalendar transformFromJSON(String p_value) throws Exception;

		/**
		 * Returns null when the name is in neither map.
		 */
		public static T24DateTimeTransformer getTransformerByDataTypeName(String p_dataTypeName, boolean p_checkSecondary)
		{
			return p_checkSecondary ? s_transformerByDataTypeAndSecondary.get(p_dataTypeName) : s_transformerByDataTypeName.get(p_dataTypeName);
		}
	}

	protected IDateTimeTransformer getDateTimeTransformer(String p_dataTypeName, boolean p_checkSecondary)
	{
    IDateTimeTransformer transformer = T24DateTimeTransformer.getTransformerByDataTypeName(p_dataTypeName, p_checkSecondary);
    if (transformer != null)
    	return transformer;
    // The secondary lookup returns null rather than falling back to the superclass, so the retry
    // can only choose a T24DateTimeTransformer.
    return p_checkSecondary ? null : super.getDateTimeTransformer(p_dataTypeName);
	}

	protected Object transformDateToJSONValue(FormSession p_formSession, Property p_dataItem, Object p_diValue)
	{
		String dataTypeName = p_dataItem.getDataTypeName();
		IDateTimeTransformer transformer = null;
		try
		{
    	// A primary lookup is used first, so a standard type name resolves to the superclass
    	// transformer here, not to a T24DateTimeTransformer.
    	transformer = getDateTimeTransformer(dataTypeName, false);
    	if (transformer != null)
    		return transformToJSON(p_formSession, transformer, (AcquireCalendar)p_diValue);
		}
		catch (Exception ex)
		{
			/*
			 * if transformer is not a T24 transformer check 2ndary to see if it can override
			 */
			if (!(transformer instanceof T24DateTimeTransformer))
			{
				// A failure from a non-T24 transformer, or from the lookup itself (transformer
				// still null), is retried with the T24DateTimeTransformer whose secondary name
				// matches the type. Any failure in this retry is swallowed.
				try
				{
        	transformer = getDateTimeTransformer(dataTypeName, true);
        	if (transformer != null)
        		return transformToJSON(p_formSession, transformer, (AcquireCalendar)p_diValue);
				}
				catch (Exception e) {}
			}
			// Reached only when the retry was skipped, found nothing or failed. The first
			// exception is the one logged.
			ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
		}
		// Also reached without logging when the first lookup returns no transformer.
		return performDefaultDateConversion((AcquireCalendar)p_diValue);
	}

	protected Object transformJSONValueToDate(FormSession formSession, String p_dataItemName, Property p_dataItem, String p_value)
	{
		String dataTypeName = p_dataItem.getDataTypeName();
		IDateTimeTransformer transformer = null;
		try
		{
    	// Parsing follows the same order as transformDateToJSONValue: primary lookup, then a
    	// secondary retry on failure, then default conversion.
    	transformer = getDateTimeTransformer(dataTypeName, false);
    	if (transformer != null)
    		return transformFromJSON(formSession, transformer, p_value);
		}
		catch (Exception ex)
		{
			/*
			 * if transformer is not a T24 transformer check 2ndary to see if it can override
			 */
			if (!(transformer instanceof T24DateTimeTransformer))
			{
				try
				{
        	transformer = getDateTimeTransformer(dataTypeName, true);
        	if (transformer != null)
        		return transformFromJSON(formSession, transformer, p_value);
				}
				catch (Exception e) {}
			}
			// The original parse failure is logged, not any error from the retry.
			ExceptionUtility.outputErrorToSysErr(formSession, ex);
		}
		return performDefaultDateConversion(formSession, p_dataItemName, p_value);
	}

	@Override
	protected boolean readJSONArray(SessionDictionary p_sessionDictionary, JSONArray p_jsonArray, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath)
	{
		// The path string is used as the key, so it must match the path that writeJSONArray later
		// receives for the same group.
		boolean processed = super.readJSONArray(p_sessionDictionary, p_jsonArray, p_dataGroup, p_dataStorePath);
		if (processed)
		{
			int length = p_jsonArray.length();
			m_groupToLastInstanceLookup.put(p_dataStorePath.toString(), length);
		}
		else m_groupToLastInstanceLookup.remove(p_dataStorePath.toString());
		return processed;
	}

	protected JSONArray writeJSONArray(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath) throws Exception
	{
		JSONArray result = new JSONArray();
		try
		{
			/*
			 * There can be a scenario where currently there is only one instance in DDT
			 * but we want to write 2 instances. That happens if we perform a Get within
			 * and it returns 2 records. In this instance, if we go by the last instance
			 * in DDT, all we  will see is 1 instance, and the following instances 
			 * might go missing.
			 * 
			 * if previousReadLength > lastInstance, we need to loop through the items and create them
			 * else, standard processing
			 */
			String dataGroupPath = p_dataStorePath.toString();
			// With -1 as the fallback, the dictionary's last instance decides whenever nothing was
			// recorded for this path.
			int lastReadInstance = -1;
			Integer previousReadLength = m_groupToLastInstanceLookup.get(dataGroupPath);
			if (previousReadLength != null) lastReadInstance = previousReadLength;
			int lastInstance = p_sessionDictionary.getLastInstance(dataGroupPath);
			// For example, if the read stored 2 and the dictionary reports 1, the loop runs twice,
			// writing instances 1 and 2 into array indexes 0 and 1.
			int lastInstanceToProcess = lastReadInstance > lastInstance ? lastReadInstance : lastInstance;

			for (int i=0; i<lastInstanceToProcess; i++)
			{
				// Instance numbers are 1-based in the path, while array indexes are 0-based.
				int oriLength = p_dataStorePath.length();
				appendDataGroupInstance(p_dataStorePath, i + 1);
				try
				{
					writeDataGroupInstanceToJSONArray(p_sessionDictionary, result, i, p_dataGroup, p_dataStorePath);
				}
				finally
				{
    	  		// Cuts the path back to the group so the next iteration appends its instance to
    	  		// the same base, even if writing this instance threw.
    	  		p_dataStorePath.setLength(oriLength);
				}
  	  }
		}
		catch (NameNotFoundException | JSONException e)
		{
			// Logs these two exception types and returns the instances written so far. Other
			// exceptions propagate.
			ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), e, "[ERROR] " + e.getMessage());
		}
		return result;
	}
}
