/*
 * Supplies one shared serialiser that turns an XML data source and XML mapping set into an
 * initialised OFSML data connection for a form session, rejecting any other combination with an
 * exception.
 */
package com.fendenor.connect.integration.ofsml;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.DataConnection;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.MappingSet;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.entities.xml.XMLMapperSerialiser;
import com.acquire.intelligentforms.entities.xml.XMLMappingSet;

public class OFSMLMapperSerialiser extends XMLMapperSerialiser
{
	/**
	 * Built once in the static block, so the getter always returns this same instance.
	 */
	private static final OFSMLMapperSerialiser STATIC_SERIALISER;
	
	static
	{
		STATIC_SERIALISER = new OFSMLMapperSerialiser();
	}
	
	public static XMLMapperSerialiser getXMLMapperSerialiser()
	{
		return STATIC_SERIALISER;
	}
	
	protected OFSMLMapperSerialiser()
	{
	}
	
	public DataConnection initialise(FormSession p_formSession, DataSource p_dataSource, MappingSet p_mappingSet)
	throws Exception
	{
		// Both types must match; a mismatch in either one throws rather than returning a
		// connection.
		if ( p_dataSource instanceof XMLDataSource && p_mappingSet instanceof XMLMappingSet)
		{
			OFSMLDataConnection dataConnection = new OFSMLDataConnection();
			dataConnection.initialise(p_formSession, (XMLDataSource)p_dataSource);
			return dataConnection;
		}
		else throw new Exception("DataSource and Mapping set are not compatible with this data serialiser");
	}	
}
