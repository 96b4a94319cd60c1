/*
 * Writes a text response body, gzip-compressed when the request's Accept-Encoding allows it and
 * written through the response writer otherwise. writeServletResponse asks
 * isGzipEncodingAcceptedByClient which path to take. On the gzip path it encodes the text as UTF-8
 * and compresses it into memory first, so that Content-Length can carry the compressed size before
 * the bytes are sent.
 */
package com.fendenor.connect.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZippedResponse 
{
    /**
     * Writes the servlet response, gzip-compressed if the client accepts it
     * @param p_request
     * @param p_response
     * @param p_phaseDesc
     * @throws IOException
     * @throws ServletException
     */
   public void writeServletResponse(
		HttpServletRequest p_request, HttpServletResponse p_response, String p_phaseDesc)
    throws IOException, ServletException
    {
        // A null text becomes an empty byte array, so the gzip path still writes a complete empty
        // gzip stream.
        byte[]
                responseBytesUTF8 = (p_phaseDesc == null ?
                            new byte[0]
				/* empty array */ : p_phaseDesc.getBytes("utf8"));
        
        if (isGzipEncodingAcceptedByClient(p_request))
        {
            p_response.setHeader("Content-Encoding", "gzip");
            /* temp holding buffer
            */
            ByteArrayOutputStream
                                    bos = new ByteArrayOutputStream();
            GZIPOutputStream
                                    gz = new GZIPOutputStream(bos);

            gz.write(responseBytesUTF8);
            // close writes the gzip trailer, so it must come before toByteArray or the copied
            // bytes would be incomplete.
            gz.close();
            byte[]
                                    gzipBytes = bos.toByteArray();
            // The header carries the compressed length, not the length of the original text.
            p_response.setContentLength(gzipBytes.length);
            ServletOutputStream
                                    sout = p_response.getOutputStream();

            sout.write(gzipBytes);
            sout.close();
        }

        else
        {
            PrintWriter
                                    out = p_response.getWriter();

            // println adds a line separator, and the writer encodes the text using the response's
            // character encoding.
            out.println(p_phaseDesc);
            out.flush();
            out.close();
        }
    }

    /**
     * Returns a boolean indicating whether this client accepts gzip encoding.
     */
    private boolean isGzipEncodingAcceptedByClient(HttpServletRequest p_request)
    {
            boolean                 result = false; // pessimistic

            if (p_request != null)
            {
                    p_request.getProtocol();

                    String
                            acceptedEncodings = p_request.getHeader("Accept-Encoding");
                            // This is a plain substring test: "x-gzip" also matches "gzip", and a
                            // "*" anywhere in the header counts as acceptance.
                            result = (acceptedEncodings != null &&
                            // eg "deflate, gzip, x-gzip, identity, *"
                            (acceptedEncodings.indexOf("gzip") >= 0 ||
                            acceptedEncodings.indexOf("*") >= 0));
            }
            return result;
    }

}
