// Plain stand-in for the platform class XMLMapperRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.xml.XMLDataConnection;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.entities.xml.XMLMapperSerialiser;
import com.acquire.intelligentforms.entities.xml.XMLMappingSet;

/**
 * The XML integration rule: opens a connection to the data source through the serialiser, then,
 * by Operation, writes the mapping set's document (Write), reads a document into the session
 * (Read), or both on the same connection (Write then Read). True when done.
 */
public class XMLMapperRule extends Rule implements IRule, IIntegrationRule
{
	public static final String CLASSNAME = "XML Integration Rule";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "DataSourceName", "Data Source", "The XML data source.",
				"com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser", "", true, null, "Details", true, null, "");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "MappingSetName", "Mapping Set", "The mapping of the XML document to the data.",
				"com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser", "", true, null, "Details", false, null, "");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Operation", "Operation", "What to do with the XML document.",
				"javax.swing.JComboBox", "Read|Write|Write then Read", true, null, "Details", true, null, "Read");
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public XMLMapperRule(FormContext p_formContext)
	{
		super(p_formContext);
	}

	protected XMLMapperSerialiser getSerialiser(FormSession p_formSession)
	{
		return XMLMapperSerialiser.getXMLMapperSerialiser();
	}

	public int evaluate(FormSession p_formSession) throws Exception
	{
		Object sourceName = getAttribute("DataSourceName");
		XMLDataSource source = (XMLDataSource) p_formSession.getFormContext().getEntity((String) sourceName, XMLDataSource.class);
		if (source == null)
			throw new RuleException(this, "The XML data source " + sourceName + " was not found");
		Object mappingName = getAttribute("MappingSetName");
		XMLMappingSet mappingSet = (XMLMappingSet) p_formSession.getFormContext().getEntity((String) mappingName, XMLMappingSet.class);
		if (mappingSet == null)
			throw new RuleException(this, "The XML mapping set " + mappingName + " was not found");

		String operation = (String) getAttributeOrDefaultValue("Operation");
		XMLDataConnection connection = (XMLDataConnection) getSerialiser(p_formSession).initialise(p_formSession, source, mappingSet);
		try
		{
			if (!"Read".equals(operation))
				connection.writeXMLDocument(p_formSession, source, mappingSet.createDocument(p_formSession));
			if (!"Write".equals(operation))
				mappingSet.readDocument(p_formSession, connection.readXMLDocument(p_formSession, source));
		}
		finally
		{
			connection.expireLease();
		}
		return 1;
	}
}
