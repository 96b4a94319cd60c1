// Plain stand-in for the platform class XMLMappingSet, written from this project's calls.
package com.acquire.intelligentforms.entities.xml;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.MappingSet;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps an XML document to a data group plainly: the root element is the group (DataGroup, at its
 * current instance), a child element named as a data item holds its value, one named as a child
 * group is one instance of it (in order). Other elements are ignored.
 */
public class XMLMappingSet extends MappingSet
{
	public static final String CLASSNAME = "XML Mapping Set";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "DataGroup", "Data Group", "The data group the XML document holds.",
				"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "", true, null, "Details", false, null, "");
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	private PropertyGroup getDataGroup(FormSession p_formSession) throws Exception
	{
		Object name = getAttribute("DataGroup");
		PropertyGroup group = (PropertyGroup) p_formSession.getFormContext().getEntity((String) name, PropertyGroup.class);
		if (group == null)
			throw new Exception("Mapping set " + getName() + ": data group " + name + " not found");
		return group;
	}

	/** The document of the data group's values in the session (every data item, every instance). */
	public Document createDocument(FormSession p_formSession) throws Exception
	{
		PropertyGroup group = getDataGroup(p_formSession);
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String path = p_formSession.getSessionDictionary().getProcessedPropertyGroupName(group.getPropertyGroupKey());
		document.appendChild(writeGroup(document, p_formSession.getSessionDictionary(), group, path));
		return document;
	}

	private Element writeGroup(Document p_document, SessionDictionary p_dictionary, PropertyGroup p_group, String p_path)
	{
		Element element = p_document.createElement(p_group.getName());
		for (GenericEntity child : p_group.getChildren())
		{
			String childPath = p_path + "." + child.getName();
			if (child instanceof PropertyGroup)
			{
				int last = Math.max(1, p_dictionary.getLastInstance(childPath));
				for (int i = 1; i <= last; i++)
					element.appendChild(writeGroup(p_document, p_dictionary, (PropertyGroup) child, childPath + "[" + i + "]"));
			}
			else if (child instanceof Property)
			{
				Object value = p_dictionary.getPropertyValue(childPath);
				element.appendChild(p_document.createElement(child.getName())).setTextContent(value == null ? "" : value.toString());
			}
		}
		return element;
	}

	/** Puts the document's values into the data group in the session. */
	public void readDocument(FormSession p_formSession, Document p_document) throws Exception
	{
		PropertyGroup group = getDataGroup(p_formSession);
		Element root = p_document.getDocumentElement();
		if (!group.getName().equals(root.getNodeName()))
			throw new Exception("Mapping set " + getName() + ": the document <" + root.getNodeName() + "> is not data group " + group.getName());
		String path = p_formSession.getSessionDictionary().getProcessedPropertyGroupName(group.getPropertyGroupKey());
		readGroup(p_formSession.getSessionDictionary(), group, root, path);
	}

	private void readGroup(SessionDictionary p_dictionary, PropertyGroup p_group, Element p_element, String p_path)
	{
		Map<String, Integer> instances = new HashMap<String, Integer>();
		for (Node node = p_element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (!(node instanceof Element))
				continue;
			String name = node.getNodeName();
			GenericEntity child = p_group.getChildWithName(name);
			if (child instanceof PropertyGroup)
			{
				Integer instance = instances.get(name);
				instances.put(name, instance = instance == null ? 1 : instance + 1);
				readGroup(p_dictionary, (PropertyGroup) child, (Element) node, p_path + "." + name + "[" + instance + "]");
			}
			else if (child instanceof Property)
			{
				String value = node.getTextContent().trim();
				p_dictionary.setPropertyValue(p_path + "." + name, value.isEmpty() ? null : value);
			}
		}
	}
}
