// Plain stand-in for the platform class XMLMapperSerialiser, written from this project's calls.
package com.acquire.intelligentforms.entities.xml;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.DataConnection;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.MappingSet;

/** Opens the connection that an XML mapper rule writes and reads through. */
public class XMLMapperSerialiser
{
	private static final XMLMapperSerialiser STATIC_SERIALISER = new XMLMapperSerialiser();

	public static XMLMapperSerialiser getXMLMapperSerialiser()
	{
		return STATIC_SERIALISER;
	}

	protected XMLMapperSerialiser()
	{
	}

	public DataConnection initialise(FormSession p_formSession, DataSource p_dataSource, MappingSet p_mappingSet) throws Exception
	{
		if (!(p_dataSource instanceof XMLDataSource) || !(p_mappingSet instanceof XMLMappingSet))
			throw new Exception("DataSource and Mapping set are not compatible with this data serialiser");
		XMLDataConnection connection = new XMLDataConnection();
		connection.initialise(p_formSession, (XMLDataSource) p_dataSource);
		return connection;
	}
}
