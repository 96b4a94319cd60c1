package com.fendenor.connect.integration.ofsml;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ListenerUtil 
{
	/*
	 *  Encodes the request as a 4-byte length header followed by the request bytes.
	 */	
	public static byte[] getBytesInput(String ofsReq) 
	{
		if (ofsReq == null)
			return null;
		// Uses UTF-8; the header holds the byte count, not the char count.
		byte[] bytes = ofsReq.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream  byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try 
		{
			// Big-endian 4-byte length, so a 3-byte request yields 7 bytes in total.
			dataStream.writeInt(bytes.length);
			dataStream.flush();
			dataStream.write(bytes);
			dataStream.flush();
		}
		catch (IOException e) 
		{
			// Writing to an in-memory stream does not throw IOException in practice; it is wrapped
			// unchecked anyway.
			throw new RuntimeException(e.getMessage(), e);
		}
		return byteStream.toByteArray();
	}		
}
