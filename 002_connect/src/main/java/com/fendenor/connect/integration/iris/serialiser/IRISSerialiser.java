package com.fendenor.connect.integration.iris.serialiser;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.IReadDataHandler;
import com.acquire.intelligentforms.entities.AcquireCalendar;
import com.acquire.intelligentforms.entities.AcquireDecimal;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.types.BaseType;
import com.acquire.intelligentforms.entities.types.DateType;
import com.acquire.intelligentforms.entities.types.DecimalType;
import com.acquire.intelligentforms.util.ChildLookupDefinition;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.TokenReplacer;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.ConvertUtility;
import com.acquire.util.IDisplayableEnum;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.IRISConnection;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;


/**
 * Abstract class for getting IRIS responses parsed and stored in the properties of the session
 * dictionary. Subclasses will deal in the details of the response format.
 */
public abstract class IRISSerialiser
{
	/**
	 * Names of the read-only, mandatory and visible metadata attributes.
	 */
	protected static final String META_READ_ONLY = "ReadOnly";
	protected static final String META_MANDATORY = "Mandatory";
	protected static final String META_VISIBLE = "Visible";

	/**
	 * Special data item name which is used as metadata if the data item holds the count value of
	 * the result data group.
	 */
	public static final String COUNT_DATA_ITEM_NAME = "count";

	/**
	 * Attribute names read from data items and groups. The lookup caches below match on these same
	 * names, so renaming one changes which children are found.
	 */
	public static final String ATTR_ODATA_USED = "ODataUsed";
	public static final String ATTR_ODATA_NAME = "ODataName";
	public static final String ATTR_ODATA_TYPE = "ODataType";
	public static final String ATTR_ODATA_NULLABLE = "ODataNullable";
	public static final String ATTR_ODATA_COLLECTIONKIND = "ODataCollectionKind";
	public static final String ATTR_ODATA_KEY = "ODataKey";
	public static final String ATTR_IS_T24_STRUCTURED = "IsT24Structured";
	public static final String ATTR_T24_TYPE = "T24Type";
	public static final String ATTR_STRUCTURE_ODATA_NAME = "StructureODataName";
	// For a structured data item the name is the xml element name and the ODataType is the
	// OData type of the element.
	public static final String ATTR_STRUCTURE_ODATA_TYPE = "StructureODataType";
	/**
	 * Attributes controlling how a structured field value is cut into instances; they are read by
	 * getSeparationType.
	 */
	public static final String ATTR_VALUE_SEP_TYPE = "ValueSepType";
	public static final String ATTR_VALUE_SEP_NAMED_CHAR = "ValueSepNamedChar";
	public static final String ATTR_VALUE_SEP_CHAR = "ValueSepChar";
	public static final String ATTR_VALUE_SEP_SIZE = "ValueSepSize";

	// Character encoding used to calculate the character for a given number.
	private static final String CHARACTER_ENCODING = "windows-1252";

	/**
	 * Values of ValueSepType. NONE, like any value not listed here, leaves both character and size
	 * unset in getSeparationType.
	 */
	public static final String VALUE_SEP_NONE = "NONE";
	/** One of the possible values for ValueSepType */
	public static final String VALUE_SEP_BY_NAMED_CHAR = "NAMED_CHAR";
	public static final String VALUE_SEP_BY_CHAR = "CHAR";
	public static final String VALUE_SEP_BY_SIZE = "SIZE";
	public static final String VALUE_SEP_BY_NAMED_CHAR_AND_SIZE = "NAMED_CHAR_AND_SIZE";
	public static final String VALUE_SEP_BY_CHAR_AND_SIZE = "CHAR_AND_SIZE";

	/**
	 * These suffixes on an ODataName mark a multi value or sub value group. MvGroup is tested
	 * before SvGroup.
	 */
	public static final String MULTI_VALUE_GROUP_POSTFIX = "MvGroup";
	public static final String SUB_VALUE_GROUP_POSTFIX = "SvGroup";

	public static final String DI_VALUE_LIST = "DIValueList";
	public static final String DI_KEY_LIST = "DIKeyList";

	public static final String TAG_NAME_ENTRY = "entry";
	public static final String TAG_NAME_CONTENT = "content";
	public static final String TAG_NAME_PROPERTIES = "properties";
	public static final String TAG_NAME_LINK = "link";
	public static final String TAG_NAME_INLINE = "inline";
	public static final String TAG_NAME_METADATA = "metadata";
	public static final String TAG_NAME_MV_SV_ELEMENT = "element";
	public static final String TAG_NAME_FEED = "feed";
	public static final String TAG_NAME_COUNT = "count";
	public static final String TAG_NAME_VALUE_POSITION = "valuePosition";
	public static final String TAG_NAME_SUB_VALUE_POSITION = "subValuePosition";

	public static final String EDM_STRING_TYPE = "Edm.String";
	public static final String EDM_INT64_TYPE = "Edm.Int64";
	public static final String EDM_INT32_TYPE = "Edm.Int32";
	public static final String EDM_INT16_TYPE = "Edm.Int16";
	public static final String EDM_DECIMAL_TYPE = "Edm.Decimal";
	public static final String EDM_DOUBLE_TYPE = "Edm.Double";
	public static final String EDM_BOOLEAN_TYPE = "Edm.Boolean";
	public static final String EDM_DATETIME_TYPE = "Edm.DateTime";
	public static final String EDM_DATETIMEOFFSET_TYPE = "Edm.DateTimeOffset";
	public static final String EDM_TIME_TYPE = "Edm.Time";

	/**
	 * These are lower-cased data item type names. Together with Edm.String they choose the T24
	 * date-time or time format over the T24 date format.
	 */
	public static final String EC_DATA_TYPE_DATE_TIME = "datetime";
	public static final String EC_DATA_TYPE_TIME = "time";

	/**
	 * COLLECTION_NONE is treated as no collection kind by getCollectionKind.
	 */
	public static final String COLLECTION_BAG = "Bag";
	public static final String COLLECTION_LIST = "List";
	public static final String COLLECTION_COLLECTION = "Collection";
	public static final String COLLECTION_NONE = "NONE";

	/** Could be used as an indicator for OData v2 */
	public static final String ODATA_META_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	/** Could be used as an indicator for OData v4 */
	public static final String ODATA_NEWER_NAMESPACE = "http://docs.oasis-open.org/odata/ns/edmx";

	public static final String ODATA_ETAG_ATTR = "etag";
	public static final String ODATA_REL_SELF_ATTR = "self";
	/**
	 * DataGroup name which is used to generate links when metadata is turned on. This is a fixed
	 * value as of now.
	 */
	public static final String ODATA_GENERATED_LINKS_DG = "Links";
	public static final String ATTR_LINK_REL = "rel";
	public static final String ATTR_LINK_TITLE = "title";
	public static final String ATTR_LINK_HREF = "href";

	public static final String[] ODATA_DATA_ITEM_ATTRS = {ATTR_ODATA_USED, ATTR_ODATA_NAME};

	public static final String[] STRUCT_DATA_ITEM_ATTRS =
	{ATTR_ODATA_USED, ATTR_IS_T24_STRUCTURED, ATTR_T24_TYPE, ATTR_STRUCTURE_ODATA_NAME};

	/**
	 * This cache looks for a direct child of a PropertyGroup with the attribute ODataUsed set to Y
	 * and ODataName matching the third parameter.
	 */
	public static final ChildLookupDefinition ODATA_NAME_CACHE =
	new ChildLookupDefinition("CHILD_BY_ODATA_NAME", new Class<?>[]
		{PropertyGroup.class, Property.class}, new String[]
	   {ATTR_ODATA_USED}, new String[]
	   {"Y"}, new String[]
	   {ATTR_ODATA_NAME}, null);

	/**
	 * This cache looks for a direct child of a PropertyGroup with the attributes ODataUsed =
	 * Y and IsT24Structured = Y and the fields T24Type and StructureODataName match the two
	 * parameters.
	 */
	public static final ChildLookupDefinition T24_SPECIAL_CACHE =
    new ChildLookupDefinition("CHILD_BY_ODATA_BY_T24_SPECIAL", new Class<?>[]
	   {PropertyGroup.class, Property.class}, new String[]
	   {ATTR_ODATA_USED, ATTR_IS_T24_STRUCTURED}, new String[]
	   {"Y", "Y"}, new String[]
	   {ATTR_T24_TYPE, ATTR_STRUCTURE_ODATA_NAME}, null);

	/**
	 * This formatter is used for all date parsing in setValue and must be set before a date value
	 * is read.
	 */
	protected IRISFormatter m_dataFormatter;

	/**
	 *
	 * Used by the display code to populate dropdowns with the supported T24 special values.
	 *
	 */
	public enum T24StructuredField implements IDisplayableEnum
	{
		/** MultiValue fields. */
		IND_MV("Multi Value", MULTI_VALUE_GROUP_POSTFIX),
		IND_SV("Sub Value", SUB_VALUE_GROUP_POSTFIX);

		private static final String OPTIONS_FOR_COMBO;
		private static final Map<String, T24StructuredField> m_allValuesLookup =
		new HashMap<String, T24StructuredField>();

		/**
		 * This builds NAME^Display pairs joined by '|', e.g. "IND_MV^Multi Value|IND_SV^Sub
		 * Value", and the by-name lookup. It runs after the constants are created, as an enum's
		 * static block always does.
		 */
		static
		{
			StringBuilder optionsForCombo = new StringBuilder();
			for (final T24StructuredField value : T24StructuredField.values())
			{
				if (optionsForCombo.length() > 0)
				{
					optionsForCombo.append("|");
				}
				optionsForCombo.append(value.name()).append("^").append(value.displayText());

				m_allValuesLookup.put(value.name(), value);
			}
			OPTIONS_FOR_COMBO = optionsForCombo.toString();
		}

		private final String m_displayText;
		private final String m_elementPostFix;

		T24StructuredField(final String p_displayText, final String p_elementPostfix)
		{
			this.m_displayText = p_displayText;
			this.m_elementPostFix = p_elementPostfix;
		}

		public String displayText()
		{
			return this.m_displayText;
		}

		public String getElementPostfix()
		{
			return this.m_elementPostFix;
		}

		/**
		 * Used by the display code to get constant possible values for automatically populating
		 * combo options.
		 *
		 * @return The displayable options for this enum.
		 */
		public static String getOptionsForComboBox()
		{
			return OPTIONS_FOR_COMBO;
		}

		/**
		 * This matches the constant name, e.g. IND_MV, not the display text. Unknown or null names
		 * give null.
		 */
		public static T24StructuredField getValueType(final String p_name)
		{
			return m_allValuesLookup.get(p_name);
		}

		/**
		 * The structure is guessed from the name suffix alone. Null or other names give null.
		 */
		public static T24StructuredField getPossibleStructureType(final String p_name)
		{
				if (p_name != null)
				{
					if (p_name.endsWith(MULTI_VALUE_GROUP_POSTFIX))
					{
						return IND_MV;
					}
					if (p_name.endsWith(SUB_VALUE_GROUP_POSTFIX))
					{
						return IND_SV;
					}
				}

				return null;
		}
	}

	/**
	 *
	 * Defines possible formats of the content in case there are fields separated by a character
	 * or splitted by a fixed size.
	 *
	 */
	public interface ICharSeparation
	{
		boolean separateByMaxLength();

		int getMaxLength();

		boolean separateByChar();

		char getChar();
	}

	/**
	 * Immutable separation settings built by getSeparationType for the CHAR, SIZE and combined
	 * types.
	 */
	public static class CharSeparation implements ICharSeparation
	{
		private final boolean m_byChar;
		private final char m_char;
		private final boolean m_byMaxLength;
		private final int m_maxLength;

		CharSeparation(final boolean p_byChar, final char p_char, final boolean p_byMaxLength,
							final int p_maxLength)
		{
			this.m_byChar = p_byChar;
			this.m_char = p_char;
			this.m_byMaxLength = p_byMaxLength;
			this.m_maxLength = p_maxLength;
		}

		@Override
		public boolean separateByChar()
		{
			return this.m_byChar;
		}

		@Override
		public char getChar()
		{
			return this.m_char;
		}

		@Override
		public boolean separateByMaxLength()
		{
			return this.m_byMaxLength;
		}

		@Override
		public int getMaxLength()
		{
			return this.m_maxLength;
		}
	}

	/**
	 * Fixed separator characters that never split by size. With NAMED_CHAR_AND_SIZE only the
	 * character is copied into a CharSeparation.
	 */
	public enum NamedCharSeparator implements IDisplayableEnum, ICharSeparation
	{
		/** Different option on how the character to separate fields are set. */
		LINE_FEED("Line Feed (e.g. from a text area)", '\n'), PIPE(
		"Pipe (e.g. from a multi-select list)", '|'), TAB("Tab", '\t'), COMMA("Comma", ',');

		private static final String OPTIONS_FOR_COMBO;
		private static final Map<String, NamedCharSeparator> ALL_VALUES_LOOKUP =
		new HashMap<String, NamedCharSeparator>();

		/**
		 * This builds the combo text the same way as T24StructuredField, e.g. "LINE_FEED^Line Feed
		 * (e.g. from a text area)|PIPE^...".
		 */
		static
		{
			StringBuilder optionsForCombo = new StringBuilder();
			for (final NamedCharSeparator value : NamedCharSeparator.values())
			{
				if (optionsForCombo.length() > 0)
				{
					optionsForCombo.append("|");
				}
				optionsForCombo.append(value.name()).append("^").append(value.displayText());

				ALL_VALUES_LOOKUP.put(value.name(), value);
			}
			OPTIONS_FOR_COMBO = optionsForCombo.toString();
		}

		private final String m_displayText;
		private final char m_char;

		NamedCharSeparator(final String p_displayText, final char p_char)
		{
			this.m_displayText = p_displayText;
			this.m_char = p_char;
		}

		public String displayText()
		{
			return this.m_displayText;
		}

		@Override
		public char getChar()
		{
			return this.m_char;
		}

		@Override
		public boolean separateByMaxLength()
		{
			return false;
		}

		@Override
		public int getMaxLength()
		{
			return 0;
		}

		@Override
		public boolean separateByChar()
		{
			return true;
		}

		/**
		 * Used by the display code to get constant possible values for automatically populating
		 * combo options.
		 *
		 * @return The displayable options for this enum.
		 */
		public static String getOptionsForComboBox()
		{
			return OPTIONS_FOR_COMBO;
		}

		/**
		 * Unknown names give null, which getSeparationType returns as is for NAMED_CHAR.
		 */
		public static NamedCharSeparator getValueType(final String p_name)
		{
			return ALL_VALUES_LOOKUP.get(p_name);
		}
	}

	public IRISFormatter getDataFormatter()
	{
		return this.m_dataFormatter;
	}

	public void setDataFormatter(final IRISFormatter p_dataFormatter)
	{
		this.m_dataFormatter = p_dataFormatter;
	}

	/**
	 * A new list is built on every call, so callers may change it.
	 */
	public static List<String> getOdataAttributesList()
	{
		final List<String> list = new ArrayList<String>();
		list.add(ATTR_ODATA_USED);
		list.add(ATTR_ODATA_NAME);
		list.add(ATTR_ODATA_TYPE);
		list.add(ATTR_ODATA_NULLABLE);
		list.add(ATTR_ODATA_COLLECTIONKIND);
		list.add(ATTR_ODATA_KEY);
		return list;
	}

	/**
	 * Takes a data item group and creates an OData representation of its contents.
	 *
	 * @param p_sessionDictionary The session dictionary from which data will be obtained
	 * @param p_writeDataHandler An abstract representation of either a data source or a data
	 *            destination
	 * @param p_groupToWriteOut The group in the form which holds the data item values to write
	 * @param p_baseURL The base URL for the requested data e.g. <code>"Users"</code> if the entire
	 *            URL would be <code>http://server:2222/T24/OData/Users</code>
	 * @param p_id The ID of the requested Entity
	 * @param p_categoryTerm The category term associated with this Entity
	 * @param p_nameBuffer The prefix to use when prepending the data item path e.g. the name of
	 *            the group
	 * @return A string consistent with the entry for the format
	 * @throws Exception If there are any problems obtaining or formatting any of the required
	 *             values
	 */
	public String writeODataEntity(SessionDictionary p_sessionDictionary,
											 IWriteDataHandler p_writeDataHandler,
											 PropertyGroup p_groupToWriteOut,
											 String p_baseURL,
											 String p_id,
											 String p_categoryTerm,
											 StringBuilder p_nameBuffer) throws Exception
	{
		// The header returns the indent for the body. Parent index 1 becomes the valuePosition of
		// sub values directly under this group.
		StringBuilder buffer = new StringBuilder();
		int indent = writeODataHeader(p_sessionDictionary.getFormSession(), p_baseURL, p_id,
		p_categoryTerm, 0, buffer);

		writeODataGroup(p_sessionDictionary, p_groupToWriteOut, p_nameBuffer, indent, buffer,
		p_writeDataHandler, 1);

		writeODataFooter(indent, buffer);

		return buffer.toString();
	}

	/**
	 * Derived classes should check the <b>method</b> argument and adjust <b>p_headers</b> to
	 * reflect the desired headers for that method type. For example DELETE probably doesn't care
	 * but POST may require a content length.
	 *
	 * @param p_method HTTP method used for the request e.g. POST.
	 * @param p_headers request headers to modify according to the method type.
	 */
	public abstract void configureRequestHeaders(UxpHttpClient.EHttpMethod p_method, IndexList p_headers);

	/**
	 * Writes out the header parts required for a feed as well as any contributions from derived
	 * classes.
	 *
	 * @param p_formSession The session for which we are making the call
	 * @param p_baseURL The base URL for the requested data e.g. <code>Users</code> if the entire
	 *            URL would be <code>http://server:2222/T24/OData/Users</code>
	 * @param p_id The ID of the requested Entity
	 * @param p_categoryTerm The category term associated with the requested Feed
	 * @param p_indent The current indentation level
	 * @param p_buff StringBuffer to append the output to
	 * @return The incremented indent level after writing out the header elements
	 */
	public abstract int writeODataHeader(FormSession p_formSession,
													 String p_baseURL,
													 String p_id,
													 String p_categoryTerm,
													 int p_indent,
													 StringBuilder p_buff);

	/**
	 * Writes the extra footer code after writing the contents of a data item group.
	 *
	 * @param p_indent The current indentation level
	 * @param p_buff A buffer to append the output to
	 */
	public abstract void writeODataFooter(int p_indent, StringBuilder p_buff);

	/**
	 * Adds the formatted response to the Debug Info area as well as any additional
	 * Serialiser specific elements.
	 *
	 * @param p_formSession The session for which we are making the call
	 * @param p_buffer Buffer to append the information to
	 * @param p_connectionResponse The response to relate to the Debug Info area
	 */
	public abstract void addFormattedResponseToDebugInfo(final FormSession p_formSession,
																		  final StringBuilder p_buffer,
																		  final IRISConnection.IRISActionResponse p_connectionResponse);

	/**
	 * @param p_name The standard name of the element for which to search for a value
	 * @param p_attrNode The node to search in
	 * @return The value of the ODataName attribute of the specified node if it is present,
	 *         otherwise the standard element name
	 */
	public String getODataName(final String p_name, final GenericAttributeNode p_attrNode)
	{
		// An empty or missing ODataName falls back to p_name, so the result is null only when
		// p_name is null.
		String odataName = p_name;
		if (p_attrNode != null)
		{
			odataName = (String)p_attrNode.getAttribute(ATTR_ODATA_NAME);
			if (StringUtils.isEmpty(odataName))
			{
				odataName = p_name;
			}
		}

		return odataName;
	}

	/**
	 * @param p_attrNode The node to search in.
	 * @return The value of the StructureODataName attribute of the specified node if it is present.
	 */
	public String getStructuredODataName(final GenericAttributeNode p_attrNode)
	{
		String odataName = null;
		if (p_attrNode != null)
		{
			odataName = (String)p_attrNode.getAttribute(ATTR_STRUCTURE_ODATA_NAME);
		}

		return odataName;
	}

	/**
	 * @param p_formSession Session of the current call.
	 * @param p_attrNode The node to search in.
	 * @return The value of the ODataType attribute of the specified node if it is present,
	 *         otherwise null
	 */
	public String getODataType(final FormSession p_formSession, final GenericAttributeNode p_attrNode)
	{
		String odataType = null;
		if (p_attrNode != null)
		{
			odataType =
				GenericAttributeNode.checkForSubstitution((String)p_attrNode
					.getAttribute(ATTR_ODATA_TYPE), p_formSession, false);
		}

		return odataType;
	}

	/**
	 * @param p_attrNode The node to search in.
	 * @return The value of the StructureODataType attribute of the specified node if it is present,
	 *         otherwise null
	 */
	public String getStructuredODataType(final GenericAttributeNode p_attrNode)
	{
		String odataType = null;
		if (p_attrNode != null)
		{
			odataType = (String)p_attrNode.getAttribute(ATTR_STRUCTURE_ODATA_TYPE);
		}

		return odataType;
	}

	/**
	 * @param p_property the data item property for get datatype from
	 * @param p_type The type of value to format for. This map have a significant impact on how
	 *            the the value is formatted.
	 * @param p_value The value to format. If null the value will be returned untouched.
	 * @param p_dataFormatter The data formatter to use to convert the value.
	 * @return The value passed in in a formatted form; text is not escaped here.
	 */
	public Object formatIRISValue(final Property p_property, String p_type, Object p_value,
			IRISFormatter p_dataFormatter)
	{
		// Calendars become text according to the OData type; for Edm.String the data item type
		// picks the T24 date-time, time or date format. With any other type the calendar is left
		// as it is.
		if (p_value instanceof AcquireCalendar)
		{
			AcquireCalendar c = (AcquireCalendar)p_value;
			if (isEdmStringODataType(p_type))
			{
				String ecDataType = p_property != null ? p_property.getDataTypeName() : null;
				if (ecDataType != null)
				{
					ecDataType = ecDataType.toLowerCase();
				}
				if (EC_DATA_TYPE_DATE_TIME.equals(ecDataType))
				{
					p_value = p_dataFormatter.formatT24DateTime(c.getTime());
				}
				else if (EC_DATA_TYPE_TIME.equals(ecDataType))
				{
					p_value = p_dataFormatter.formatT24Time(c.getTime());
				}
				else
				{
					p_value = p_dataFormatter.formatT24Date(c.getTime());
				}
			}
			else if (isEdmDateTimeODataType(p_type))
			{
				p_value = p_dataFormatter.formatEdmDateTime(c.getTime());
			}
			else if (isEdmDateTimeOffsetODataType(p_type))
			{
				// DateTimeOffset is written in the DateTime format, although reading uses its own
				// parser.
				p_value = p_dataFormatter.formatEdmDateTime(c.getTime());
			}
			else if (isEdmTimeODataType(p_type))
			{
				p_value = p_dataFormatter.formatEdmTime(c.getTime());
			}
		}
		// Text is escaped by the concrete serialiser as it writes the value.
		return p_value;
	}

	/**
	 * Returns the type for the data group with 'Bag(', 'List(' or 'Collection(' and the ODataType
	 * value including a closing bracket.
	 *
	 * @param p_dataGroup The data group for which the values will be taken
	 * @param p_formSession The session of the calling project
	 * @return The group type or null if the group has no collection kind
	 */
	protected String getGroupType(final PropertyGroup p_dataGroup, final FormSession p_formSession)
	{
		return getCollectionGroupType(getCollectionKind(p_dataGroup), getODataType(p_formSession,
			p_dataGroup));
	}

	/**
	 * Returns the type for the data group with 'Bag(', 'List(' or 'Collection(' and the ODataType
	 * value including a closing bracket.
	 *
	 * @param p_collectionKind The collection kind, e.g. Bag
	 * @param p_oDataType The OData type to put in the brackets
	 * @return The group type or null if the collection kind is empty
	 */
	protected String getCollectionGroupType(final String p_collectionKind,
														 final String p_oDataType)
	{
		// With kind Bag and type Edm.String the result is "Bag(Edm.String)". A null type is
		// appended as the text null.
		String collectionGroupType = null;
		if (StringUtils.isNotEmpty(p_collectionKind))
		{
			StringBuilder buff = new StringBuilder(100);
			buff.append(p_collectionKind).append("(").append(p_oDataType).append(')');
			collectionGroupType = buff.toString();
		}
		return collectionGroupType;
	}

	/**
	 * Checks if the given group is a part of collection or a structured field.
	 *
	 * @param p_dataGroup The data group for which the values will be taken
	 * @return True if the group is part of a collection or a structured field, otherwise false
	 */
	protected boolean isMVorSVGroup(final PropertyGroup p_dataGroup)
	{
		// The suffix test uses ODataName, falling back to the group name. A group without the
		// suffix still counts when it has a collection kind.
		boolean isOrSVorMV;
		if (p_dataGroup != null)
		{
			String oDataName = getODataName(p_dataGroup.getName(), p_dataGroup);
			isOrSVorMV = oDataName.endsWith(MULTI_VALUE_GROUP_POSTFIX)
							 || oDataName.endsWith(SUB_VALUE_GROUP_POSTFIX);
			if (!isOrSVorMV)
			{
				isOrSVorMV = StringUtils.isNotEmpty(getCollectionKind(p_dataGroup));
			}
		}
		else
		{
			isOrSVorMV = false;
		}
		return isOrSVorMV;
	}

	/**
	 * @param p_node The attribute node containing the structure etc
	 * @return The value of ATTR_T24_TYPE field as an enum.
	 */
	public T24StructuredField getT24StructuredField(final GenericAttributeNode p_node)
	{
		T24StructuredField type = null;

		// IsT24Structured must be true, or default to true, before T24Type is read. An unknown
		// T24Type gives null and the field is then written as a plain value.
		if (p_node != null && p_node.getAttributeOrDefaultValueAsBoolean(ATTR_IS_T24_STRUCTURED))
		{
			type =
			T24StructuredField.getValueType((String)p_node.getAttribute(ATTR_T24_TYPE));
		}

		return type;
	}

	/**
	 * @param p_dataGroup The data group to check.
	 * @return The value of ATTR_ODATA_COLLECTIONKIND field of the given data group if it is
	 *         present, otherwise null.
	 */
	protected String getCollectionKind(final PropertyGroup p_dataGroup)
	{
		if (p_dataGroup != null)
		{
			String collectionKind =
			(String)p_dataGroup.getAttribute(ATTR_ODATA_COLLECTIONKIND);
			// "- Please Choose" and NONE both mean no collection kind, so they never produce a
			// Bag(...)-style type.
			if ("- Please Choose".equals(collectionKind)
				|| COLLECTION_NONE.equals(collectionKind))
			{
				collectionKind = null;
			}
			return collectionKind;
		}
		return null;
	}

	/**
	 * @return Cache which is used (if defined) when calling {@link
	 *         #getChildWithODataName(SessionDictionary, PropertyGroup, String, Class)} to cache
	 *         the child lookup.
	 */
	public ChildLookupDefinition getODataNameCache()
	{
		return ODATA_NAME_CACHE;
	}

	/**
	 * @return Cache which is used (if defined) when calling {@link
	 *         #getDataItemForStructuredField(SessionDictionary, PropertyGroup, String)}
	 *         to cache the child lookup.
	 */
	public ChildLookupDefinition getStructuredChildCache()
	{
		return T24_SPECIAL_CACHE;
	}

	/**
	 * @return Attribute processor to process cache for ODATA attributes
	 */
	public ChildLookupDefinition.IAttributeProcessor getODataByNameAttributeProcessor()
	{
		return null;
	}

	/**
	 * @return Attribute processor to process cache for structured attributes
	 */
	public ChildLookupDefinition.IAttributeProcessor getStructuredAttributeProcessor()
	{
		return null;
	}

	/**
	 * Fetches child elements or sub elements based on the "<code>ODataName</code>" attribute.
	 *
	 * @param p_sessionDictionary the REST session
	 * @param p_parentGroup the group to look for matches in
	 * @param p_elemName the element name to find, may contain '.' for subgroups
	 * @param p_requiredClass the class that the returned child must belong to. This is used in
	 *            complex scenarios to differentiate between e.g. a Property or a PropertyGroup
	 *            which might both match based on the ODataName alone
	 * @return The matching child, or null if none was found.
	 */
	public <T extends GenericLeafNode> T getChildWithODataName(final SessionDictionary
																								p_sessionDictionary,
																								final PropertyGroup p_parentGroup,
																								final String p_elemName,
																								final Class<T> p_requiredClass)
	{
		// Dotted names are resolved one level per recursion: "A.B.C" finds group A, then B inside
		// it, then C. Only the last part is checked against p_requiredClass; earlier parts must be
		// groups. Lookup values follow the cache's attribute order: ODataUsed = Y, then the name.
		final int pointIndex = p_elemName.indexOf('.');

		//If there is no further depth specified we can return the result
		if (pointIndex == -1)
		{
			return (T)ChildLookupDefinition.getChildWithAttributes(
			p_sessionDictionary.getFormSession().getFormContext(), getODataNameCache(), p_parentGroup,
			new String[]
			{"Y", p_elemName}, p_requiredClass);
		}

		final String odataNameFirstPart = p_elemName.substring(0, pointIndex);

		PropertyGroup potentialPropertyGroup =
		(PropertyGroup)ChildLookupDefinition.getChildWithAttributes(p_sessionDictionary.getFormSession()
			.getFormContext(), getODataNameCache(), p_parentGroup, new String[]
	      {"Y", odataNameFirstPart}, PropertyGroup.class);

		// A missing intermediate group ends the search with null.
		if (potentialPropertyGroup != null)
		{
			return getChildWithODataName(p_sessionDictionary, potentialPropertyGroup,
				p_elemName.substring(pointIndex + 1), p_requiredClass);
		}

		return null;
	}

	/**
	 * Fetches child Property with match with parameters.
	 *
	 * @param p_sessionDictionary the REST session
	 * @param p_parentGroup the group to look for matches in
	 * @param p_elemName the element name to find
	 * @return Child Property with match with parameters
	 */
	public Property getDataItemForStructuredField(final SessionDictionary p_sessionDictionary,
																final PropertyGroup p_parentGroup,
																final String p_elemName)
	{
		Property dataItemToProcess = null;

		T24StructuredField structuredField =
		T24StructuredField.getPossibleStructureType(p_elemName);

		// Only names ending in MvGroup or SvGroup are looked up. The four values match ODataUsed,
		// IsT24Structured, T24Type and StructureODataName, in that order.
		if (structuredField != null)
		{
			dataItemToProcess = (Property)ChildLookupDefinition.getChildWithAttributes(
			p_sessionDictionary.getFormSession().getFormContext(), getStructuredChildCache(),
			p_parentGroup, new String[]
		    {"Y", "Y", structuredField.name(), p_elemName}, Property.class);
		}

		return dataItemToProcess;
	}

	/**
	 * Sets the property with the value from the response based on its type.
	 * Dates are parsed and stored as calendar values.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_dataItemName The full path name of the property
	 * @param p_property The property whose value will be set
	 * @param p_value The string representation of the value
	 * @param p_elemName The name of the element from the response into which the value is stored
	 * @param p_readDataHandler Notified of the value that was set, if given.
	 * @throws Exception If the property cannot be set to the value due to wrong type.
	 */
	public void setValue(final SessionDictionary p_sessionDictionary,
								final String p_dataItemName,
								final Property p_property,
								final String p_value,
								final String p_elemName,
								final IReadDataHandler p_readDataHandler) throws Exception
	{
		// A null property or an empty value stores nothing, but the read handler is still notified
		// with the raw value.
		if (p_property != null)
		{
			BaseType baseType = p_property.getBaseDataType();
			String oDataType = getODataType(p_sessionDictionary.getFormSession(), p_property);
			if (p_value != null && !"".equals(p_value))
			{
				if ((Object)baseType instanceof DecimalType)
				{
					saveDecimalValueToDictionary(p_sessionDictionary, p_dataItemName, p_value);
				}
				else if ((Object)baseType instanceof DateType)
				{
					// For Edm.String the data item's own type name picks the T24 date-time, time
					// or date parser; other OData types use the Edm parsers. A parse failure is
					// logged and the data item keeps its previous value.
					try
					{
						IRISFormatter dataFormatter = getDataFormatter();
						Date javaDate = null;
						if (isEdmStringODataType(oDataType))
						{
							String ecDataType = p_property.getDataTypeName();
							if (ecDataType != null)
							{
								ecDataType = ecDataType.toLowerCase();
							}
							if (EC_DATA_TYPE_DATE_TIME.equals(ecDataType))
							{
								javaDate = dataFormatter.parseT24DateTime(p_value);
							}
							else if (EC_DATA_TYPE_TIME.equals(ecDataType))
							{
								javaDate = dataFormatter.parseT24Time(p_value);
							}
							else
							{
								javaDate = dataFormatter.parseT24Date(p_value);
							}
						}
						else if (isEdmDateTimeODataType(oDataType))
						{
							javaDate = dataFormatter.parseEdmDateTime(p_value);
						}
						else if (isEdmDateTimeOffsetODataType(oDataType))
						{
							javaDate = dataFormatter.parseEdmDateTimeOffset(p_value);
						}
						else if (isEdmTimeODataType(oDataType))
						{
							javaDate = dataFormatter.parseEdmTime(p_value);
						}
						// The parsed instant goes into a new calendar, which formatIRISValue turns
						// back into text on write.
						if (javaDate != null)
						{
							AcquireCalendar date = new AcquireCalendar();
							date.setTimeInMillis(javaDate.getTime());
							setDataItemValueWithSecurityCheck(p_sessionDictionary, p_dataItemName, date);
						}
					}
					catch (ParseException e)
					{
						ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), e,
							"Date format not recognized for: " + p_value);
					}
				}
				else
				{
					// Other types are stored as the raw string. A rejected value is logged, not
					// thrown.
					try
					{
						setDataItemValueWithSecurityCheck(p_sessionDictionary, p_dataItemName, p_value);
					}
					catch (Exception e)
					{
						ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), e,
							"[ERROR]" + p_dataItemName + ": " + p_value + ": "
							+ e.getMessage());
					}
				}
			}
		}
		if (p_readDataHandler != null)
		{
			p_readDataHandler.notifySetValue(p_elemName, p_value);
		}
	}

	/**
	 * Parses the passed string value and sets decimal representation of it to the datadictionary.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_dataItemName The full path name of the property
	 * @param p_value The string representation of the value
	 */
	protected void saveDecimalValueToDictionary(final SessionDictionary p_sessionDictionary,
																final String p_dataItemName,
																final String p_value)
	{
		// Plain Double parsing comes first. Only if it fails and the token UNFORMAT_IRIS_AMOUNTS
		// resolves to true is the formatting stripped and parsing retried. If the token cannot be
		// resolved, the error is logged and the value is dropped.
		try
		{
			//try parsing with the default settings
			Double doubleValue = Double.parseDouble(p_value);

			AcquireDecimal decimal = new AcquireDecimal(doubleValue);
			setDataItemValueWithSecurityCheck(p_sessionDictionary, p_dataItemName, decimal);
		}
		catch (Exception e)
		{
			//check whether unformatting of amounts is enabled
			String needsFormatRemoval = "";
			try
			{
				needsFormatRemoval =
					TokenReplacer.replace("$$!UNFORMAT_IRIS_AMOUNTS$", p_sessionDictionary
					.getFormSession(), true);
			}
			catch (Exception ex)
			{
				ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), ex,
					"Decimal not parseable: \"" + p_value + "\"");
				return;
			}
			if (StringUtils.isEmpty(needsFormatRemoval)
				 || !ConvertUtility.convertToBoolean(needsFormatRemoval))
			{
				ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), e,
					"Decimal not parseable: \"" + p_value + "\"");
				return;
			}

			//if enabled, try removing the formatting and try again
			int indexOfDecimal = -1;
			// This scans from the end for the last non-digit, which is taken as the decimal
			// separator. Index 0 is never examined, so a leading character is never taken as the
			// separator.
			for (int i = p_value.length() - 1; indexOfDecimal == -1 && i > 0; i--)
			{
				if (!Character.isDigit(p_value.charAt(i)))
				{
					indexOfDecimal = i;
					break;
				}
			}

			// A last separator with three digits after it and no other kind of separator before
			// it, as in "1,000" or "1.234.567", groups thousands, so there is no decimal part.
			if (indexOfDecimal > -1 && p_value.length() - indexOfDecimal == 4
				&& p_value.substring(1, indexOfDecimal).replace(p_value.charAt(indexOfDecimal), '0').matches("[0-9]*"))
			{
				indexOfDecimal = -1;
			}

			//replace the decimal separator with a '.'
			char decimalSeparator = indexOfDecimal > -1 ? p_value.charAt(indexOfDecimal) : '.';
			if (decimalSeparator != '.' || decimalSeparator != ',')
			{
				decimalSeparator = '.';
			}

			// For "1.234,56" the separator is at index 5 with 2 characters after it. The digits
			// "123456" get the separator inserted 2 from the end, giving "1234.56".
			int numberOfCharsAfterDecimal = indexOfDecimal > -1 ? p_value.length() - indexOfDecimal - 1 : 0;

			StringBuilder convertedValue = new StringBuilder(p_value.replaceAll("[^0-9-]", ""));
			convertedValue.insert(convertedValue.length() - numberOfCharsAfterDecimal,
				decimalSeparator);

			try
			{
				Double doubleValue = Double.parseDouble(convertedValue.toString());

				AcquireDecimal decimal = new AcquireDecimal(doubleValue);
				setDataItemValueWithSecurityCheck(p_sessionDictionary, p_dataItemName, decimal);
			}
			catch (Exception ex)
			{
				ExceptionUtility.outputErrorToLog(p_sessionDictionary.getFormSession(), ex,
					"Decimal not parseable: \"" + p_value + "\"");
			}
		}
	}

	/**
	 * @param p_type The OData type for the edm String attribute.
	 * @return True if the given type is for edm String attribute.
	 */
	public static boolean isEdmStringODataType(String p_type)
	{
		// The constant is the receiver, so a null type gives false. The same holds for the checks
		// below.
		return EDM_STRING_TYPE.equals(p_type);
	}

	/**
	 * @param p_type The OData type for the edm DateTime attribute.
	 * @return True if the given type is for edm DateTime attribute.
	 */
	public static boolean isEdmDateTimeODataType(String p_type)
	{
		return EDM_DATETIME_TYPE.equals(p_type);
	}

	/**
	 * @param p_type The OData type for the edm DateTimeOffset attribute.
	 * @return True if the given type is for edm DateTimeOffset attribute.
	 */
	public static boolean isEdmDateTimeOffsetODataType(String p_type)
	{
		return EDM_DATETIMEOFFSET_TYPE.equals(p_type);
	}

	/**
	 * @param p_type The OData type for the edm Time attribute.
	 * @return True if the given type is for edm Time attribute.
	 */
	public static boolean isEdmTimeODataType(String p_type)
	{
		return EDM_TIME_TYPE.equals(p_type);
	}

	/**
	 * @param p_type The OData type for the edm Double attribute.
	 * @return True if the given type is for edm Double attribute.
	 */
	public static boolean isEdmDoubleODataType(String p_type)
	{
		return EDM_DOUBLE_TYPE.equals(p_type);
	}

	/**
	 * @param p_type The OData type for the edm Decimal attribute.
	 * @return True if the given type is for edm Decimal attribute.
	 */
	public static boolean isEdmDecimalODataType(String p_type)
	{
		return EDM_DECIMAL_TYPE.equals(p_type);
	}

	/**
	 * Converts an IRIS key like "CUSTOMER.LIST.SHORT:5" into the data item key, e.g.
	 * CUSTOMER[1].LIST[1].element[5].SHORT, using the instance details after the colon.
	 *
	 * @param p_formSession Session in which the call was made.
	 * @param p_irisKey The name in the form it appears in IRIS responses.
	 * @return The name in the form it appears in the data dictionary or null if the name is blank
	 *         or conversion was not successful.
	 */
	public static String getDataItemKeyFromIrisKey(final FormSession p_formSession,
																  final String p_irisKey)
	{
		String dataItemKey = null;
		if (StringUtils.isNotBlank(p_irisKey))
		{
			String irisName = p_irisKey;
			String instanceDetails = null;
			final int colonPos = irisName.indexOf(':');
			if (colonPos > -1)
			{
				instanceDetails = irisName.substring(colonPos + 1);
				irisName = irisName.substring(0, colonPos);
			}
			String propertyKey = getDataItemNameFromIrisName(irisName);
			// The check uses the [1]-instance form, so it tests that the structure exists, not
			// that the requested instance does.
			Property property = p_formSession.getDataDictionary().getProperty(propertyKey, false);
			if (property != null)
			{
				if (instanceDetails != null)
				{
					// infoParts counts dot-separated names: 2 is a field in a group, 3 a multi
					// value, 4 a sub value. Other depths, or too few instance numbers, leave the
					// key null and only log at debug level 2 or higher.
					String[] infoParts = StringUtils.splitOnChars(irisName, ".");
					String[] instParts = StringUtils.splitOnChars(instanceDetails, ":");

					// Instance numbers are ignored here, so the first group instance is used.
					if (infoParts.length == 2)
					{
						// Simple case - only on parent group
						// So just pass back
						dataItemKey = propertyKey;
					}
					else if (infoParts.length == 3)
					{
						if (instParts.length > 0)
						{
							// We have a multi value - put instance in appropriate place
							// Drop any sub value
							// e.g. CUSTOMER[1].LIST[1].element[5].SHORT from CUSTOMER.LIST.SHORT:5:1
							dataItemKey =
							infoParts[0] + "[1]." + infoParts[1] + "[1].element[" + instParts[0]
							+ "]." + infoParts[2];
						}
						else if (p_formSession.getDebugLevel() >= 2)
						{
							p_formSession.outputDebugMessage("Missing instance for MVGroup: "
								+ p_irisKey + " instance details: " + instanceDetails,
								2);
						}
					}
					else if (infoParts.length == 4)
					{
						// We have a sub value
						if (instParts.length > 1)
						{
							// e.g. CUSTOMER[1].LIST[1].element[5].SHORT[1].element[2].NAME from CUSTOMER.LIST.SHORT.NAME:5:2
							dataItemKey =
							infoParts[0] + "[1]." + infoParts[1] + "[1].element[" + instParts[0]
							+ "]." + infoParts[2] + "[1].element[" + instParts[1] + "]."
							+ infoParts[3];
						}
						else if (p_formSession.getDebugLevel() >= 2)
						{
							p_formSession.outputDebugMessage(
							"Missing instance for MVGroup/SVGroup: " + p_irisKey
							+ " instance details: " + instanceDetails, 2);
						}
					}
					else if (p_formSession.getDebugLevel() >= 2)
					{
						p_formSession.outputDebugMessage(
						"Unexpected format of error details: " + p_irisKey
						+ " instance details: " + instanceDetails, 2);
					}
				}
				else
				{
					dataItemKey = propertyKey;
				}
			}
		}
		return dataItemKey;
	}

	/**
	 * Converts the passed argument by inserting [1]. after the first IRIS name separator and
	 * [1].element[1]. after each further one.
	 *
	 * @param p_irisPath An IRIS path to convert
	 * @return The new name with  [1].element[1] inserted as appropriate. This will map directly
	 *         on the Data Dictionary.
	 */
	public static String getDataItemNameFromIrisName(final String p_irisPath)
	{
		// "CUSTOMER.LIST.SHORT" becomes "CUSTOMER[1].LIST[1].element[1].SHORT". A name without
		// dots is returned unchanged.
		StringBuilder buff = new StringBuilder(p_irisPath.length() + 6);
		int count = 0;
		for (char c : p_irisPath.toCharArray())
		{
			if (c == '.')
			{
				if (count++ > 0)
				{
					buff.append("[1].element[1].");
				}
				else
				{
					buff.append("[1].");
				}
			}
			else
			{
				buff.append(c);
			}
		}
		return buff.toString();
	}

	/**
	 * Writes the given property group out.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_propertyGroup The group to be written out
	 * @param p_nameBuffer The parent group names joined by dots. The names in the table are in
	 *            IRIS format (the bit above is not as good as it could be).
	 * @param p_indent Indention count
	 * @param p_buff A string buffer to be appended to for piecing the output string together
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 *            the input elements.
	 * @param p_parentIndex In case of a group of a M/SV this will be the value position
	 * @return True if any contents are written, false otherwise.
	 */
	public boolean writeODataGroup(final SessionDictionary p_sessionDictionary,
											 final PropertyGroup p_propertyGroup,
											 final StringBuilder p_nameBuffer,
											 int p_indent,
											 final StringBuilder p_buff,
											 final IWriteDataHandler p_writeHandler,
											 final int p_parentIndex)
	{
		boolean hasData = false;
		final ArrayList children = p_propertyGroup.getChildrenList();

		// When groups appear as children I need to know the name we had before (not the one with an instance) so I can write properties at this level. In order to get the original, I need the length of the tag of the child group.
		final int nameBufferOriginalLength = p_nameBuffer.length();

		// Each child appends its name to p_nameBuffer, and the buffer is cut back to its original
		// length after every child, so siblings never see each other's path.
		for (Object child : children)
		{
			if (child instanceof Property)
			{
				Property p = (Property)child;
				if (p_writeHandler.canOutputProperty(p))
				{
					// |= rather than || keeps every later property written after one has produced
					// data.
					hasData |=  writeProperty(p_sessionDictionary, p, p_nameBuffer, p_buff, p_writeHandler, 
							p_indent, nameBufferOriginalLength, p_parentIndex);
				}
			}
			else if (child instanceof PropertyGroup
							 && p_writeHandler.canOutputPropertyGroup((PropertyGroup)child))
			{
				PropertyGroup childGroup = (PropertyGroup)child;
				final String name = childGroup.getName();
				String odataName = getODataName(name, childGroup);
				String elementName = p_writeHandler.getElementName(odataName);
				boolean isMultiOrSubValue = isMVorSVGroup(childGroup);
				T24StructuredField t24ValueType = getT24StructuredField(childGroup);
				String groupType =
				p_writeHandler.getGroupTypeName(getGroupType(childGroup, p_sessionDictionary.getFormSession()));
				// Groups named links, in any letter case, are never written here.
				if (!name.equalsIgnoreCase("links"))
				{
					boolean startTagRequired = true;
					boolean endTagRequired = false;

					p_nameBuffer.append('.').append(name);
					final int restoreLen = p_nameBuffer.length();
					String fullDataGroupPath = p_nameBuffer.toString();
					// Instances to write are the larger of the session's last instance and, for
					// T24 structured groups only, the last instance the write handler holds for
					// this path. Instances above the session's count are still written, with empty
					// content.
					int lastInstance = p_sessionDictionary.getLastInstance(fullDataGroupPath);
					int lastReadInstance =
					t24ValueType != null ? p_writeHandler.getLastInstanceForGroup(fullDataGroupPath)
					: -1;
					int lastInstanceToProcess = lastReadInstance > lastInstance ? lastReadInstance
					: lastInstance;

					// For a multi or sub value group the outer tag is opened once, with the first
					// instance that keeps data, and each instance gets its own element tag. For
					// other groups every instance gets its own outer tag.
					for (int idx = 1; idx <= lastInstanceToProcess; idx++)
					{
						// This is the output position before any tag of this instance, so an
						// instance with no data can be cut away completely.
						int beforeStartOfTag = p_buff.length();
						int indentBeforeTag = p_indent;

						if (startTagRequired)
						{
							// Each tag is written at the current indent and its content one level
							// deeper. Every ++ here is matched by a -- before the matching end
							// tag.
							writeStartGroup(p_buff, p_writeHandler, elementName, groupType, p_indent++);
						}
						
						if (isMultiOrSubValue)
						{
							writeStartGroup(p_buff, p_writeHandler, TAG_NAME_MV_SV_ELEMENT, null, p_indent++);

							startTagRequired = false;
						}

						// Add the instance of the child group to the name.
						p_nameBuffer.append('[').append(idx).append("]");

						// idx becomes p_parentIndex of the nested call, which is the valuePosition
						// of any sub values inside this instance.
						boolean hasGroupData =
						writeODataGroup(p_sessionDictionary, childGroup, p_nameBuffer, p_indent, p_buff,
							p_writeHandler, idx);

						// Instances past the session's last instance are kept even without data,
						// so each still gets its element tag and value positions.
						if (hasGroupData || idx > lastInstance)
						{
							if (t24ValueType != null)
							{
								writeValuePositions(t24ValueType, p_buff, p_writeHandler, p_parentIndex, idx,
								 p_indent);
							}
		
							hasData = true;
							writeNewLine(p_buff);
							
							if (isMultiOrSubValue)
							{
								writeEndGroup(p_buff, p_writeHandler, TAG_NAME_MV_SV_ELEMENT, --p_indent);
								endTagRequired = true;
							}
							else
							{
								writeEndGroup(p_buff, p_writeHandler, elementName, --p_indent);
							}
						}
						else
						{
							// Nothing written for this instance - drop its tags again
							p_buff.setLength(beforeStartOfTag);
							p_indent = indentBeforeTag;
							
							// If no instance has been closed yet, the outer tag written with this
							// instance was removed as well, so the next instance must open it
							// again.
							if (isMultiOrSubValue && !endTagRequired)
							{
								startTagRequired = true;
							}
						}

						// Restore the text the call to this method will include the suffix of the instance as well so we may need to remove it here.
						p_nameBuffer.setLength(restoreLen);
					}

					// The outer tag of a multi or sub value group is closed once, after all
					// instances, and only if at least one instance was written.
					if (endTagRequired)
					{
						writeNewLine(p_buff);
						writeEndGroup(p_buff, p_writeHandler, elementName, --p_indent);
					}

					// We are writing it like this as writBegin does not know about the propertyGroup
					// and that must be ID'ed with the full path name as the key.
					if (t24ValueType != null)
					{
						// The session's own last instance is stored, not the extended count used
						// for this write.
						p_writeHandler.setLastInstanceForGroup(fullDataGroupPath, lastInstance);
					}
				}
			}

			// Restore the text the call to this method will include the suffix that this call may have added so we have to remove it before the next child is processed.
			p_nameBuffer.setLength(nameBufferOriginalLength);
		}

		return hasData;
	}

	/**
	 * Writes the property out.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_property The property to be written out
	 * @param p_nameBuffer The parent group names joined by dots. The names in the table are in
	 * 							IRIS format (the bit above is not as good as it could be).
	 * @param p_buff A string buffer to be appended to for piecing the output string together
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 * 							the input elements.
	 * @param p_indent Indention count
	 * @param p_nameBufferOriginalLength the original length of the name buffer
	 * @param p_parentIndex this would be the instance in case of MV/SV
	 * @return True if any contents are written, false otherwise.
	 */
	protected boolean writeProperty(final SessionDictionary p_sessionDictionary, 
			final Property p_property, final StringBuilder p_nameBuffer, final StringBuilder p_buff,
			final IWriteDataHandler p_writeHandler, final int p_indent,
			final int p_nameBufferOriginalLength, final int p_parentIndex)
	{
		boolean hasData = false;
		
		final String name = p_property.getName();
		p_nameBuffer.append('.').append(name);
		Object value = p_sessionDictionary.getPropertyValue(p_nameBuffer.toString());
		// A null value is written only if the handler asks for empty properties. It is then
		// written as a null node rather than skipped.
		boolean isNullValue = value == null && p_writeHandler.outputEmptyProperty(p_property);
		if (value != null || isNullValue)
		{
			String type = getODataType(p_sessionDictionary.getFormSession(), p_property);
			hasData = true;
			String odataName = getODataName(name, p_property);
			// Formatting happens before the structured split.
			value = formatIRISValue(p_property, type, value, getDataFormatter());
			T24StructuredField structuredField = getT24StructuredField(p_property);
			if (structuredField != null)
			{
				writeT24StructuredField(p_sessionDictionary, p_property, p_nameBuffer, structuredField,
						p_buff, p_writeHandler, p_indent, odataName, type, value, isNullValue, p_parentIndex);
			}
			else
			{
				writeValue(p_buff, p_writeHandler, p_indent, odataName, type, value, isNullValue);
			}
		}
		//Restore
		p_nameBuffer.setLength(p_nameBufferOriginalLength);

		return hasData;
	}

	/**
	 * @param p_node The attribute node which holds information about the value separation.
	 * @return The separation settings, or null if a named character is configured but unknown.
	 */
	public ICharSeparation getSeparationType(GenericAttributeNode p_node)
	{
		String sepCharStr = null;
		String sepMaxLengthStr = null;
		boolean addSeparator = true;
		char sepChar = 0;
		int sepMaxLength = -1;
		boolean separateByMaxLength = false;

		// NAMED_CHAR returns the enum constant itself, or null if the name is unknown. The other
		// types build a CharSeparation below. A missing or unknown type, NONE included, separates
		// by character 0 with no size limit.
		String separationType = (String)p_node.getAttribute(ATTR_VALUE_SEP_TYPE);
		if (VALUE_SEP_BY_NAMED_CHAR.equals(separationType))
		{
			NamedCharSeparator charSeparator =
			NamedCharSeparator.getValueType((String)p_node
				.getAttribute(ATTR_VALUE_SEP_NAMED_CHAR));
			if (charSeparator != null)
			{
				return charSeparator;
			}
			else
			{
				return null;
			}
		}
		else if (VALUE_SEP_BY_CHAR.equals(separationType))
		{
			sepCharStr = (String)p_node.getAttribute(ATTR_VALUE_SEP_CHAR);
		}
		else if (VALUE_SEP_BY_SIZE.equals(separationType))
		{
			sepMaxLengthStr = (String)p_node.getAttribute(ATTR_VALUE_SEP_SIZE);
		}
		else if (VALUE_SEP_BY_CHAR_AND_SIZE.equals(separationType))
		{
			sepCharStr = (String)p_node.getAttribute(ATTR_VALUE_SEP_CHAR);
			sepMaxLengthStr = (String)p_node.getAttribute(ATTR_VALUE_SEP_SIZE);
		}
		else if (VALUE_SEP_BY_NAMED_CHAR_AND_SIZE.equals(separationType))
		{
			// With an unknown named character, character 0 is kept and separation by character
			// stays on.
			NamedCharSeparator charSeparator =
			NamedCharSeparator.getValueType((String)p_node
				.getAttribute(ATTR_VALUE_SEP_NAMED_CHAR));
			if (charSeparator != null)
			{
				sepChar = charSeparator.getChar();
			}
			sepMaxLengthStr = (String)p_node.getAttribute(ATTR_VALUE_SEP_SIZE);
		}

		if (sepCharStr != null)
		{
			int strLen = sepCharStr.length();
			// An empty ValueSepChar switches separation by character off.
			if (strLen == 0)
			{
				addSeparator = false;
			}
			else if (strLen == 1)
			{
				sepChar = sepCharStr.charAt(0);
			}
			else if (strLen > 1)
			{
				// Longer values are taken as the character code
				try
				{
					// Codes below 128 are used directly, e.g. "124" gives '|'. Codes of 128 and
					// above are decoded as a single windows-1252 byte. The cast keeps only the low
					// 8 bits, so 300 becomes byte 44. A non-numeric value switches character
					// separation off.
					int parseInt = Integer.parseInt(sepCharStr);
					if (parseInt < 128)
					{
						sepChar = (char)parseInt;
					}
					else
					{
						try
						{
							String s = new String(new byte[]
							{(byte)parseInt}, CHARACTER_ENCODING);
							sepChar = s.charAt(0);
						}
						catch (UnsupportedEncodingException e)
						{
							addSeparator = false;
						}
					}
				}
				catch (NumberFormatException nfe)
				{
					addSeparator = false;
				}
			}
			else
			{
				sepChar = sepCharStr.charAt(0);
			}
		}

		if (sepMaxLengthStr != null)
		{
			// An unparseable size becomes -1, meaning no size limit. Any parsed size of 0 or more
			// turns size separation on.
			sepMaxLength = ConvertUtility.convertToInt(sepMaxLengthStr, -1);
		}

		separateByMaxLength = sepMaxLength > -1;
		return new CharSeparation(addSeparator, sepChar, separateByMaxLength, sepMaxLength);
	}

	/**
	 * Writes a T24 structured field.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_property The property to be written out
	 * @param p_nameBuffer The parent group names joined by dots. The names in the table are in
	 *            IRIS format (the bit above is not as good as it could be).
	 * @param p_structuredField Contains holds information about the special structured field
	 * @param p_buff A string buffer to be appended to for piecing the output string together
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 *            the input elements.
	 * @param p_indent Indention count
	 * @param p_oDataName Stores the resolved name of the current ODATA element
	 * @param p_oDataType Stores the resolved type of the current ODATA element
	 * @param p_value Value of the field
	 * @param p_isNullValue Whether the node has to contain a null value
	 * @param p_parentIndex Instance of the top level data group
	 */
	protected void writeT24StructuredField(final SessionDictionary p_sessionDictionary,
														final Property p_property,
														final StringBuilder p_nameBuffer,
														T24StructuredField p_structuredField,
														final StringBuilder p_buff,
														final IWriteDataHandler p_writeHandler,
														int p_indent,
														final String p_oDataName,
														String p_oDataType,
														Object p_value,
														boolean p_isNullValue,
														final int p_parentIndex)
	{
		String[] splitValues = null;

		if (!p_isNullValue)
		{
			// The value must be a String here. Splitting is done only for non-null values.
			splitValues = splitValue((String)p_value, getSeparationType(p_property));
		}

		// The wrapper element uses StructureODataName and a Bag(StructureODataType) type. Each
		// part goes into its own element under the property's own ODataName.
		String valueGroupName = getStructuredODataName(p_property);
		String valueGroupType = getStructuredODataType(p_property);

		String elementName = p_writeHandler.getElementName(valueGroupName);
		String groupType =
		p_writeHandler.getGroupTypeName(getCollectionGroupType(COLLECTION_BAG, valueGroupType));

		writeStartGroup(p_buff, p_writeHandler, elementName, groupType, p_indent++);

		// A null value still produces one element, marked null. A higher count held by the write
		// handler for this path adds further elements.
		int lastInstance = splitValues != null ? splitValues.length : 1;
		int lastReadInstance = p_writeHandler.getLastInstanceForGroup(p_nameBuffer.toString());
		int lastInstanceToProcess =
		lastReadInstance > lastInstance ? lastReadInstance : lastInstance;

		for (int idx = 1; idx <= lastInstanceToProcess; idx++)
		{
			writeStartGroup(p_buff, p_writeHandler, TAG_NAME_MV_SV_ELEMENT, null, p_indent++);

			// Positions beyond the split parts are filled with empty strings.
			Object valueToWrite = (splitValues != null && idx - 1 < lastInstance) ? splitValues[idx - 1] : "";

			writeValue(p_buff, p_writeHandler, p_indent, p_oDataName, p_oDataType, valueToWrite,
			p_isNullValue);

			writeValuePositions(p_structuredField, p_buff, p_writeHandler, p_parentIndex, idx, p_indent);

			writeNewLine(p_buff);
			writeEndGroup(p_buff, p_writeHandler, TAG_NAME_MV_SV_ELEMENT, --p_indent);
		}
		writeNewLine(p_buff);
		writeEndGroup(p_buff, p_writeHandler, elementName, --p_indent);
	}

	/**
	 * Writes the value position, and for sub values also the sub value position.
	 * @param p_structuredField Structuring holding some special T24 field
	 * @param p_buff Buffer where the output is grown
	 * @param p_writeHandler the write handler of the caller for handling the indicies
	 * @param p_parentIndex the Index of the parent if there is any
	 * @param p_index the current index
	 * @param p_indent Indention count
	 */
	private void writeValuePositions(T24StructuredField p_structuredField,
			final StringBuilder p_buff,
			final IWriteDataHandler p_writeHandler,
			final int p_parentIndex,
			final int p_index,
			final int p_indent)
	{
		// Anything other than IND_MV is written as a sub value with p_parentIndex as its
		// valuePosition. The third part of a sub value field in parent instance 2 gives
		// valuePosition 2, subValuePosition 3.
		if (p_structuredField == T24StructuredField.IND_MV)
		{
			writeValue(p_buff, p_writeHandler, p_indent, TAG_NAME_VALUE_POSITION,
						EDM_STRING_TYPE, Integer.toString(p_index), false);
		}
		else
		{
			writeValue(p_buff, p_writeHandler, p_indent, TAG_NAME_VALUE_POSITION,
			EDM_STRING_TYPE, Integer.toString(p_parentIndex), false);
			writeValue(p_buff, p_writeHandler, p_indent, TAG_NAME_SUB_VALUE_POSITION,
			EDM_STRING_TYPE, Integer.toString(p_index), false);
		}
	}

	/**
	 * Split up the value into an array of string with the given separator.
	 *
	 * @param p_valueToSplit The string to split up
	 * @param p_charSeparation contains the separator
	 * @return the array of splitted strings, or null if no separation is given
	 */
	private String[] splitValue(String p_valueToSplit, ICharSeparation p_charSeparation)
	{
		List<String> dataItemArray = new ArrayList<String>();

		if (p_charSeparation != null)
		{
			String[] splitValues = null;

			if (p_charSeparation.separateByChar())
			{
				// The commons-lang3 split treats adjacent separators as one, so "a||b" on '|'
				// gives [a, b]. An empty value yields no parts, so the wrapper is then written
				// without elements unless the handler holds a higher count.
				splitValues = org.apache.commons.lang3.StringUtils.split(p_valueToSplit, p_charSeparation.getChar());
			}
			else
			{
				splitValues = new String[]
				{p_valueToSplit};
			}

			// Parts longer than the maximum are split again, preferring to break after a space.
			if (p_charSeparation.separateByMaxLength())
			{
				int sepSize = p_charSeparation.getMaxLength();
				for (String splitValue : splitValues)
				{
					if (sepSize > 0 && splitValue.length() > sepSize)
					{
						dataItemArray.addAll(splitByLength(splitValue, sepSize, true));
					}
					else
					{
						dataItemArray.add(splitValue);
					}
				}
				
				String[] result = new String[dataItemArray.size()];
				dataItemArray.toArray(result);
			return result;
			}
			else
			{
				return splitValues;
			}
		}

		return null;
	}

	/**
	 * Splits the given text into parts of at most the given length.
	 *
	 * @param p_valueToSplit the text to split
	 * @param p_maxLength the max length for the data items
	 * @param p_separateAfterWord if true, parts are ended after the last space where possible
	 *
	 * @return the list of parts, none of them longer than the given max length
	 */
	private List<String> splitByLength(String p_valueToSplit,
			int p_maxLength, boolean p_separateAfterWord)
	{
		List<String> splittedString = new ArrayList<String>();
		int valueLength = p_valueToSplit.length();
		int start = 0;

		do
		{
			// this is the default case
			int endPosition = start + p_maxLength;

			if (endPosition >= valueLength)
			{
				splittedString.add(p_valueToSplit.substring(start));
				break;
			}

			if (p_separateAfterWord)
			{
				// The space stays at the end of its part, so joining the parts gives back the
				// text. "hello world foo" with max 8 gives "hello ", "world ", "foo". A space at
				// the start position is not used, so a word longer than the max is cut at exactly
				// max characters.
				int lastSpace = p_valueToSplit.lastIndexOf(' ', endPosition - 1);
				if (lastSpace > start)
				{
					endPosition = lastSpace + 1;
				}
			}
			splittedString.add(p_valueToSplit.substring(start, endPosition));
			start = endPosition;
		}
		while (start < valueLength);
		return splittedString;
	}

	/**
	 * Stores the count value in the count data item, if both are given.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored
	 * @param p_locations Used for finding the count data item.
	 * @param p_countValue The value to store for count
	 */
	protected void readCountValue(SessionDictionary p_sessionDictionary,
											DataStoreLocations p_locations,
											String p_countValue)
	{
		// Nothing is stored unless both the count data item name and the value are non-empty. A
		// failing store is only reported at debug level 3.
		String countDataItem = p_locations.getCount();

		if (StringUtils.isNotEmpty(countDataItem) && StringUtils.isNotEmpty(p_countValue))
		{
			try
			{
				setDataItemValueWithSecurityCheck(p_sessionDictionary, countDataItem, p_countValue);
			}
			catch (Exception ex)
			{
				p_sessionDictionary.getFormSession().outputDebugMessage("Cannot store count value."
				 + " If you are using automatic settings, please ensure that the used Result Data "
				 + "Group has a '" + COUNT_DATA_ITEM_NAME + "' data item sibling.",
				3);
			}
		}
	}

	/**
	 * Write the start with the given group name and group type.
	 * @param p_buff output
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 *            the input elements.
	 * @param p_groupName name
	 * @param p_groupType type
	 * @param p_indent Indention count
	 */
	protected abstract void writeStartGroup(final StringBuilder p_buff,
														 final IWriteDataHandler p_writeHandler,
														 final String p_groupName,
														 final String p_groupType,
														 int p_indent);

	/**
	 * Write the end with the given group name.
	 * @param p_buff output
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 *            the input elements.
	 * @param p_groupName name
	 * @param p_indent Indention count
	 */
	protected abstract void writeEndGroup(final StringBuilder p_buff,
														final IWriteDataHandler p_writeHandler,
														final String p_groupName,
														int p_indent);

	/**
	 * Writes a new line with potential indent into the given buffer
	 * @param p_buff output
	 */
	protected abstract void writeNewLine(final StringBuilder p_buff);

	/**
	 *
	 * @param p_buff Output.
	 * @param p_writeHandler Used to traverse properties of the data dictionary and link them to
	 *            the input elements.
	 * @param p_indent Indention count.
	 * @param p_oDataName ODATA name of the value.
	 * @param p_oDataType ODATA type of the value.
	 * @param p_value The value to write.
	 * @param p_isNullValue Whether the node has to contain a null value.
	 */
	protected abstract void writeValue(final StringBuilder p_buff,
												 final IWriteDataHandler p_writeHandler,
												 int p_indent,
												 final String p_oDataName,
												 String p_oDataType,
												 Object p_value,
												 boolean p_isNullValue);

	/**
	 * Interprets the response for a feed or an entity and sets property values and stores value sets.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored (value and images)
	 * @param p_response The response from an IRIS call
	 * @param p_locations Used for finding groups etc.
	 * @param p_readDataHandler Call back interface for processing the content.
	 * @throws Exception If unable to parse the content
	 */
	public abstract void readOData(SessionDictionary p_sessionDictionary,
											 IRISConnection.IRISActionResponse p_response,
											 DataStoreLocations p_locations,
											 IReadDataHandler p_readDataHandler) throws Exception;

	/**
	 * Interprets the HTML response and extracts error message needed.
	 *
	 * @param p_sessionDictionary The session dictionary where props are stored (value and images)
	 * @param p_response The response from an IRIS call
	 * @throws Exception If unable to parse the content
	 */
	public abstract void readHTMLError(SessionDictionary p_sessionDictionary,
												 IRISConnection.IRISActionResponse p_response) throws Exception;

	/**
	 * Mutable holder of the data item names a read stores its results under.
	 */
	public static final class DataStoreLocations
	{
		/** Name of the group to save the IRIS response data. */
		private String m_dataGroupName;
		/** Data item name to store the etag received from the server. */
		private String m_eTagResponseDataItem;
		/** Data item name to store the count value received from the server. */
		private String m_count;

		public DataStoreLocations(String p_dataGroupName,
										  String p_eTagResponseDataItem,
										  String p_count)
		{
			this.m_dataGroupName = p_dataGroupName;
			this.m_eTagResponseDataItem = p_eTagResponseDataItem;
			this.m_count = p_count;
		}

		public String getDataGroupName()
		{
			return m_dataGroupName;
		}

		public void setDataGroupName(String p_dataGroupname)
		{
			this.m_dataGroupName = p_dataGroupname;
		}

		public String getETagResponseDataItem()
		{
			return m_eTagResponseDataItem;
		}

		public void setETagResponseDataItem(String p_eTagResponseDataItem)
		{
			this.m_eTagResponseDataItem = p_eTagResponseDataItem;
		}

		public String getCount()
		{
			return m_count;
		}

		public void setCount(String p_count)
		{
			this.m_count = p_count;
		}
	}

	/**
	 * Each value list must hold at least three entries, in the order NotApplicable, Mandatory,
	 * ReadOnly; fewer throws IndexOutOfBoundsException.
	 */
	protected void addDIAttributeValuesFromMDList(final SessionDictionary p_sessionDictionary,
																final Map<String, List<String>> p_metaAttributesValues) throws Exception
	{
		PropertyGroup parentGroup;
		Property currentDI;
		String attName, newKeyCommonPart, newKey;
		List<String> attValues;
		for (Map.Entry<String, List<String>> entry : p_metaAttributesValues.entrySet())
		{
			attName = entry.getKey();
			attValues = entry.getValue();
			// A trailing '*' applies the values to every instance of the parent group
			if (attName.endsWith("*"))
			{
				attName = attName.substring(0, attName.length() - 1);
				currentDI = p_sessionDictionary.getDataDictionary().getProperty(attName, true);
				parentGroup = (PropertyGroup) currentDI.getParent();
				// Each instance key is the group's text without its last two characters, then the
				// instance number, "]." and the data item name. Instances run from 0 up to and
				// including the last one.
				newKeyCommonPart = parentGroup.toString().substring(0, parentGroup.toString().length() - 2);
				for (int i = 0; i <= p_sessionDictionary.getLastInstance(parentGroup.toString()); i++)
				{
					newKey  = newKeyCommonPart + i + "]." + currentDI.getName();
					p_sessionDictionary.setDataItemAttributeValue(newKey, "NotApplicable", attValues.get(0));
					p_sessionDictionary.setDataItemAttributeValue(newKey, IRISSerialiser.META_MANDATORY, attValues.get(1));
					p_sessionDictionary.setDataItemAttributeValue(newKey, IRISSerialiser.META_READ_ONLY, attValues.get(2));
				}
			}
			else
			{
				p_sessionDictionary.setDataItemAttributeValue(
																			attName,
																			"NotApplicable",
																			attValues.get(0));
				p_sessionDictionary.setDataItemAttributeValue(
																			attName,
																			IRISSerialiser.META_MANDATORY,
																			attValues.get(1));
				p_sessionDictionary.setDataItemAttributeValue(
																			attName,
																			IRISSerialiser.META_READ_ONLY,
																			attValues.get(2));
			}
		}
	}

	protected void writeEmbeddedNotParsedMessage(final SessionDictionary p_sessionDictionary,
																final String p_inlineName)
	{
		p_sessionDictionary.getFormSession().outputDebugMessage(
		"An inline " +
		p_inlineName +
		" entity was found while parsing your response but there was no " +
		"adequate data structure to store it against.", 3);
	}
	
	/**
	 * The current rule must be an InvokeIRISRule; any other rule fails the cast.
	 */
	protected boolean isMetadataProcessed(final SessionDictionary p_sessionDictionary)
	{
		FormSession fs = p_sessionDictionary.getFormSession();
		InvokeIRISRule rule = (InvokeIRISRule) fs.getCurrentRule();
	    
		return rule.getAttributeOrDefaultValueAsBoolean("ProcessMetadata");
	}
	
	/**
	 *
	 *         Holds information about reading an embedded entity.
	 */
	public final class EmbeddedEntityInfo
	{
		/**
		 * A group name which holds information about the current list item.
		 */
		private String m_processedEntityDataGroup;
		
		/**
		 * True if a entity with more information is in the stream.
		 */
		private boolean m_startedReadingEmbeddedEntity;
		private boolean m_finishedReadingEmbeddedEntity;
		/**
		 * The instance in the list where the {@link #m_processedEntityDataGroup} belongs too.
		 */
		private int m_outerDataGroupCurrentInstance;
		
		
		
		public String getProcessedEmbeddedEntity()
		{
			return m_processedEntityDataGroup;
		}

		public void setProcessedEmbeddedEntity(String p_processedEmbeddedEntity)
		{
			this.m_processedEntityDataGroup = p_processedEmbeddedEntity;
		}

		public boolean hasStartedReadingEmbeddedEntity()
		{
			return m_startedReadingEmbeddedEntity;
		}

		public void setStartedReadingEmbeddedEntity(boolean p_readingEmbedded)
		{
			this.m_startedReadingEmbeddedEntity = p_readingEmbedded;
		}

		public boolean hasFinishedReadingEmbeddedEntity()
		{
			return m_finishedReadingEmbeddedEntity;
		}

		public void setFinishedReadingEmbeddedEntity(boolean p_finishedreadingEmbedded)
		{
			this.m_finishedReadingEmbeddedEntity = p_finishedreadingEmbedded;
		}

		public int getOuterListCurrentInstance()
		{
			return m_outerDataGroupCurrentInstance;
		}

		public void setOuterListCurrentInstance(int p_outerListCurrentInstance)
		{
			this.m_outerDataGroupCurrentInstance = p_outerListCurrentInstance;
		}
		
		/**
		 * Checks if a read has occurred for the given group and the iteration
		 *
		 * @param p_nameBuffer the name of the group
		 * @param p_currentInstance the current instances to which the group belongs to
		 * @return If a read has occurred for this point
		 */
		public boolean hasReadOccuredForThisGroup(StringBuilder p_nameBuffer, int p_currentInstance)
		{
			// This matches only when the recorded group equals the name plus "[instance]", e.g.
			// "Customers" with 2 against "Customers[2]", and reading has both started and
			// finished.
			return !StringUtils.isEmpty(getProcessedEmbeddedEntity())
					&& ((p_nameBuffer + "[" + p_currentInstance + "]").toString().equals(getProcessedEmbeddedEntity()))
					&& hasStartedReadingEmbeddedEntity() && hasFinishedReadingEmbeddedEntity();
		}
		
		/**
		 * Check if there is an embedded entity read at this point.
		 */
		public boolean isDuringAnEmbeddedEntityRead()
		{
			// Started but not finished. An empty group name means no read is in progress.
			return !StringUtils.isEmpty(getProcessedEmbeddedEntity())
					&& hasStartedReadingEmbeddedEntity()
					&& !hasFinishedReadingEmbeddedEntity();
		}
	}
	
	/**
	 * Sets the value in the secure dictionary, if the value has a meaning.
	 * @param p_sessionDictionary the dictionary supposed to store the value
	 * @param p_dataItemName  the fully qualified dataitem name
	 * @param p_value the value to set
	 *
	 * @throws Exception as the set method throws
	 */
	public void setDataItemValueWithSecurityCheck(final SessionDictionary p_sessionDictionary,
																final String p_dataItemName,
																final Object p_value) throws NameNotFoundException, Exception
	{
		// Values that StringUtils treats as non-empty go through setSecurePropertyValue; the rest
		// use setPropertyValue.
		if (StringUtils.isNotEmpty(p_value))
		{

			p_sessionDictionary.setSecurePropertyValue(p_dataItemName, p_value, null);
		}
		else
		{
			p_sessionDictionary.setPropertyValue(p_dataItemName, p_value);
		}
	}

}
