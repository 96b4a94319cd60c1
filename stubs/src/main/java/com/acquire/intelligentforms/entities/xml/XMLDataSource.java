// Plain stand-in for the platform class XMLDataSource, written from this project's calls.
package com.acquire.intelligentforms.entities.xml;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

import java.io.File;

/**
 * Where XML documents are read from and written to: a file (ConnectionType File, FileName) or a
 * socket server (ConnectionType Socket, Host, Port). Values may hold $$tokens$; a relative file
 * name is in the project's folder.
 */
public class XMLDataSource extends DataSource
{
	public static final String CLASSNAME = "XML Source";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "ConnectionType", "Connection Type", "Where the XML is read from and written to.",
				"javax.swing.JComboBox", "File|Socket", true, null, "Connection", true, null, "File");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "FileName", "File Name", "The XML file.",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField", "", false, null, "Connection", false, null, "");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Host", "Host", "The host of the socket server.",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField", "", false, null, "Connection", false, null, "127.0.0.1");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Port", "Port", "The port of the socket server.",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField", "", false, null, "Connection", false, null, "");
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "OmitXMLDeclaration", "Omit XML Declaration", "Leave out the <?xml ...?> line when writing.",
				"com.acquire.util.FocusCheckbox", "", false, null, "Connection", false, null, "N");
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public XMLDataSource(ContextObject p_context)
	{
		super(p_context);
	}

	public String getConnectionType()
	{
		return (String) getAttributeOrDefaultValue("ConnectionType");
	}

	/** The file name; a relative one is taken from the project's folder. */
	public String getFileName()
	{
		String fileName = (String) getAttributeOrDefaultValue("FileName");
		String projectDir = getContext() instanceof FormContext ? ((FormContext) getContext()).getProjectDir() : null;
		return fileName == null || projectDir == null || new File(fileName).isAbsolute() ? fileName : new File(projectDir, fileName).getPath();
	}

	public String getHost()
	{
		return (String) getAttributeOrDefaultValue("Host");
	}

	public String getPort()
	{
		return (String) getAttributeOrDefaultValue("Port");
	}

	public boolean omitXMLDeclaration()
	{
		return getAttributeOrDefaultValueAsBoolean("OmitXMLDeclaration");
	}
}
