// Plain stand-in for the platform class SwaggerParsingEngine, written from this project's calls.
package com.acquire.intelligentforms.entities.swagger;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.AcquireCalendar;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.util.ExceptionUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Maps data groups to JSON objects and back with org.json: a child's JSON name is its JSONName
 * attribute (else its name); a group with more than one instance is a JSON array. Date, date time
 * and time items go through a date transformer chosen by the item's data type name.
 */
public class SwaggerParsingEngine implements JSONEngineInterface
{
	/** Turns a date item's value into its JSON text and back. */
	public interface IDateTimeTransformer
	{
		String dataTypeName();

		String transformToJSON(AcquireCalendar p_value) throws Exception;

		AcquireCalendar transformFromJSON(String p_value) throws Exception;
	}

	/** The platform's date types, in ISO 8601 form. */
	public static enum DateTimeTransformer implements IDateTimeTransformer
	{
		DATE_TIME("DateTime", "yyyy-MM-dd'T'HH:mm:ss"), DATE("Date", "yyyy-MM-dd"), TIME("Time", "HH:mm:ss");

		private final String m_dataTypeName;
		private final String m_pattern;

		DateTimeTransformer(String p_dataTypeName, String p_pattern)
		{
			m_dataTypeName = p_dataTypeName;
			m_pattern = p_pattern;
		}

		public String dataTypeName()
		{
			return m_dataTypeName;
		}

		public String transformToJSON(AcquireCalendar p_value)
		{
			return new SimpleDateFormat(m_pattern).format(p_value.getTime());
		}

		public AcquireCalendar transformFromJSON(String p_value) throws Exception
		{
			SimpleDateFormat format = new SimpleDateFormat(m_pattern);
			format.setLenient(false);
			return getCalendarFromDate(format.parse(p_value));
		}
	}

	protected FormSession m_formSession;

	public void initialiseEngine(FormSession p_formSession, JSONDataSource p_jsonSource, JSONRule p_jsonRule, String p_targetURL)
	{
		m_formSession = p_formSession;
	}

	public static AcquireCalendar getCalendarFromDate(Date p_date)
	{
		AcquireCalendar calendar = new AcquireCalendar();
		calendar.setTime(p_date);
		return calendar;
	}

	/** The transformer of the platform date type with that name, or null. */
	protected IDateTimeTransformer getDateTimeTransformer(String p_dataTypeName)
	{
		for (DateTimeTransformer transformer : DateTimeTransformer.values())
			if (transformer.dataTypeName().equals(p_dataTypeName))
				return transformer;
		return null;
	}

	protected Object transformToJSON(FormSession p_formSession, IDateTimeTransformer p_transformer, AcquireCalendar p_value) throws Exception
	{
		return p_transformer.transformToJSON(p_value);
	}

	protected Object transformFromJSON(FormSession p_formSession, IDateTimeTransformer p_transformer, String p_value) throws Exception
	{
		return p_transformer.transformFromJSON(p_value);
	}

	/** A date value with no transformer: ISO 8601 date time. */
	protected Object performDefaultDateConversion(AcquireCalendar p_value)
	{
		return DateTimeTransformer.DATE_TIME.transformToJSON(p_value);
	}

	/** A JSON date no transformer could read: an ISO 8601 date time, date or time, else the text as it is. */
	protected Object performDefaultDateConversion(FormSession p_formSession, String p_dataItemName, String p_value)
	{
		for (DateTimeTransformer transformer : DateTimeTransformer.values())
		{
			try
			{
				return transformer.transformFromJSON(p_value);
			}
			catch (Exception e)
			{
				// next form
			}
		}
		if (p_formSession.getDebugLevel() >= 3)
			p_formSession.outputDebugMessage("Date value of " + p_dataItemName + " kept as text: " + p_value, 3);
		return p_value;
	}

	protected Object transformDateToJSONValue(FormSession p_formSession, Property p_dataItem, Object p_diValue)
	{
		IDateTimeTransformer transformer = getDateTimeTransformer(p_dataItem.getDataTypeName());
		try
		{
			if (transformer != null)
				return transformToJSON(p_formSession, transformer, (AcquireCalendar) p_diValue);
		}
		catch (Exception ex)
		{
			ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
		}
		return performDefaultDateConversion((AcquireCalendar) p_diValue);
	}

	protected Object transformJSONValueToDate(FormSession p_formSession, String p_dataItemName, Property p_dataItem, String p_value)
	{
		IDateTimeTransformer transformer = getDateTimeTransformer(p_dataItem.getDataTypeName());
		try
		{
			if (transformer != null)
				return transformFromJSON(p_formSession, transformer, p_value);
		}
		catch (Exception ex)
		{
			ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
		}
		return performDefaultDateConversion(p_formSession, p_dataItemName, p_value);
	}

	// ----- reading

	public void readJSON(FormSession p_formSession, String p_jsonText, String p_dataGroupName) throws Exception
	{
		PropertyGroup dataGroup = getDataGroup(p_formSession, p_dataGroupName);
		Object json = new JSONTokener(p_jsonText).nextValue();
		StringBuilder path = new StringBuilder(p_dataGroupName);
		if (json instanceof JSONArray)
			readJSONArray(p_formSession.getSessionDictionary(), (JSONArray) json, dataGroup, path);
		else if (json instanceof JSONObject)
			readJSONObject(p_formSession.getSessionDictionary(), (JSONObject) json, dataGroup, path);
	}

	/** Reads the object's values into the group instance at the path. */
	protected void readJSONObject(SessionDictionary p_sessionDictionary, JSONObject p_jsonObject, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath)
	{
		for (GenericLeafNode child : getDataGroupChildren(p_sessionDictionary, p_dataGroup))
		{
			Object value = p_jsonObject.opt(getJSONName(child));
			if (value == null)
				continue;
			int length = p_dataStorePath.length();
			p_dataStorePath.append('.').append(child.getName());
			try
			{
				if (child instanceof PropertyGroup && value instanceof JSONArray)
					readJSONArray(p_sessionDictionary, (JSONArray) value, (PropertyGroup) child, p_dataStorePath);
				else if (child instanceof PropertyGroup && value instanceof JSONObject)
				{
					appendDataGroupInstance(p_dataStorePath, 1);
					readJSONObject(p_sessionDictionary, (JSONObject) value, (PropertyGroup) child, p_dataStorePath);
				}
				else if (child instanceof Property)
				{
					String text = JSONObject.NULL.equals(value) ? null : String.valueOf(value);
					Object diValue = text != null && isDateItem((Property) child)
							? transformJSONValueToDate(p_sessionDictionary.getFormSession(), p_dataStorePath.toString(), (Property) child, text) : text;
					p_sessionDictionary.setSecurePropertyValue(p_dataStorePath.toString(), diValue, null);
				}
			}
			finally
			{
				p_dataStorePath.setLength(length);
			}
		}
	}

	/** Reads each object of the array into the group instance of the same position; false when an entry is not an object. */
	protected boolean readJSONArray(SessionDictionary p_sessionDictionary, JSONArray p_jsonArray, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath)
	{
		boolean processed = true;
		for (int i = 0; i < p_jsonArray.length(); i++)
		{
			int length = p_dataStorePath.length();
			appendDataGroupInstance(p_dataStorePath, i + 1);
			try
			{
				JSONObject entry = p_jsonArray.optJSONObject(i);
				if (entry != null)
					readJSONObject(p_sessionDictionary, entry, p_dataGroup, p_dataStorePath);
				else
					processed = false;
			}
			finally
			{
				p_dataStorePath.setLength(length);
			}
		}
		return processed;
	}

	// ----- writing

	public String writeJSON(FormSession p_formSession, String p_dataGroupName) throws Exception
	{
		PropertyGroup dataGroup = getDataGroup(p_formSession, p_dataGroupName);
		return writeJSONObject(p_formSession.getSessionDictionary(), dataGroup, new StringBuilder(p_dataGroupName)).toString();
	}

	/** The object of the group instance at the path; items without a value are left out. */
	protected JSONObject writeJSONObject(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath) throws Exception
	{
		JSONObject result = new JSONObject();
		for (GenericLeafNode child : getDataGroupChildren(p_sessionDictionary, p_dataGroup))
		{
			int length = p_dataStorePath.length();
			p_dataStorePath.append('.').append(child.getName());
			try
			{
				if (child instanceof Property)
				{
					Object value = p_sessionDictionary.getPropertyValue(p_dataStorePath.toString());
					// a date held as text in the platform's ISO form is written as a date
					if (value instanceof String && !"".equals(value) && isDateItem((Property) child))
						value = performDefaultDateConversion(p_sessionDictionary.getFormSession(), p_dataStorePath.toString(), (String) value);
					if (value instanceof AcquireCalendar)
						value = transformDateToJSONValue(p_sessionDictionary.getFormSession(), (Property) child, value);
					if (value != null && !"".equals(value))
						result.put(getJSONName(child), value);
				}
				else if (child instanceof PropertyGroup && ((PropertyGroup) child).getMaxInstances() > 1)
				{
					JSONArray array = writeJSONArray(p_sessionDictionary, (PropertyGroup) child, p_dataStorePath);
					if (array.length() > 0)
						result.put(getJSONName(child), array);
				}
				else if (child instanceof PropertyGroup)
				{
					appendDataGroupInstance(p_dataStorePath, 1);
					JSONObject object = writeJSONObject(p_sessionDictionary, (PropertyGroup) child, p_dataStorePath);
					if (object.length() > 0)
						result.put(getJSONName(child), object);
				}
			}
			finally
			{
				p_dataStorePath.setLength(length);
			}
		}
		return result;
	}

	/** One object per instance of the group at the path (without instance). */
	protected JSONArray writeJSONArray(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath) throws Exception
	{
		JSONArray result = new JSONArray();
		int lastInstance = p_sessionDictionary.getLastInstance(p_dataStorePath.toString());
		for (int i = 0; i < lastInstance; i++)
		{
			int length = p_dataStorePath.length();
			appendDataGroupInstance(p_dataStorePath, i + 1);
			try
			{
				writeDataGroupInstanceToJSONArray(p_sessionDictionary, result, i, p_dataGroup, p_dataStorePath);
			}
			finally
			{
				p_dataStorePath.setLength(length);
			}
		}
		return result;
	}

	protected void writeDataGroupInstanceToJSONArray(SessionDictionary p_sessionDictionary, JSONArray p_jsonArray, int p_index, PropertyGroup p_dataGroup, StringBuilder p_dataStorePath) throws Exception
	{
		p_jsonArray.put(p_index, writeJSONObject(p_sessionDictionary, p_dataGroup, p_dataStorePath));
	}

	protected void appendDataGroupInstance(StringBuilder p_dataStorePath, int p_instance)
	{
		p_dataStorePath.append('[').append(p_instance).append(']');
	}

	// ----- JSON names

	public GenericLeafNode getChildWithJSONName(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup, String p_jsonName, Class<?> p_class)
	{
		for (GenericLeafNode child : getDataGroupChildren(p_sessionDictionary, p_dataGroup))
			if (p_class.isInstance(child) && p_jsonName.equals(getJSONName(child)))
				return child;
		return null;
	}

	public Collection<GenericLeafNode> getDataGroupChildren(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup)
	{
		List<GenericLeafNode> children = new ArrayList<GenericLeafNode>();
		for (Object child : p_dataGroup.getChildren())
			if (child instanceof Property || child instanceof PropertyGroup)
				children.add((GenericLeafNode) child);
		return children;
	}

	public String getJSONName(GenericLeafNode p_child)
	{
		String jsonName = (String) p_child.getAttribute("JSONName");
		return jsonName != null && jsonName.length() > 0 ? jsonName : p_child.getName();
	}

	/** A date, date time or time item: its data type name ends with Date, DateTime or Time. */
	protected boolean isDateItem(Property p_dataItem)
	{
		String dataTypeName = p_dataItem.getDataTypeName();
		return dataTypeName != null && (dataTypeName.endsWith("Date") || dataTypeName.endsWith("Time"));
	}

	private PropertyGroup getDataGroup(FormSession p_formSession, String p_dataGroupName) throws Exception
	{
		PropertyGroup dataGroup = (PropertyGroup) p_formSession.getFormContext().getEntity(p_dataGroupName, PropertyGroup.class);
		if (dataGroup == null)
			throw new Exception("Unknown data group " + p_dataGroupName);
		return dataGroup;
	}
}
