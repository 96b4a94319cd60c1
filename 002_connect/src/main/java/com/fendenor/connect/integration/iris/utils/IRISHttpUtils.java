package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.HttpUtils;
import com.acquire.util.StringUtils;
import com.fendenor.connect.FendenorOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.jdom2.Document;
import org.jdom2.Element;

/** Utility methods for use by the IRIS interface code.
 *
 */
public final class IRISHttpUtils
        extends HttpUtils
{

    // Content types that must be treated as binary
    private static final List<String> BINARY_CONTENT_TYPES = FendenorOptions.binaryContentTypes();

    // ============================================================================
    // PUBLIC STATIC METHODS
    // ============================================================================

    public static void addLanguageHeader(HttpRequest p_outgoingIRISRequest, FormSession p_session)
    {
        // The header is set only when the LANGUAGE session variable is present. Otherwise any
        // existing Accept-Language header is left as it is.
        String language = (String) p_session.getVariable("LANGUAGE");
        if (language != null)
        {
            p_outgoingIRISRequest.setHeader("Accept-Language", language);
        }
    }

    public static String getIrisURL(FormSession p_formSession)
    {
        return (String) p_formSession.getVariable("IRIS_URL");
    }

    /**
     * Retrieve the link elements from an Atom entry, excluding the "self" link.
     *
     * @param p_entry The entry.
     * @return The link elements or <b>null</b> if there are none.
     */
    public static List<Element> getLinksFromEntry(Element p_entry)
    {
        // Allocated lazily, so callers get null rather than an empty list when no links qualify.
        ArrayList<Element> links = null;
        for (Element child : p_entry.getChildren())
        {
            // Matches on the local element name only, whatever its namespace.
            if (child.getName().equals("link"))
            {
                String rel = child.getAttributeValue("rel");
                // A link with no rel attribute is kept. Only an exact "self" is excluded.
                if (rel == null || !rel.equals("self"))
                {
                    if (links == null)
                    {
                        links = new ArrayList<Element>();
                    }
                    links.add(child);
                }
            }
        }

        return links;
    }

    /** Retrieves the ETag header value from an HTTP response.
     *
     * @param p_response The response.
     * @return The ETag header value or <b>null</b> if the element was not present.
     */
    public static String getETag(HttpResponse p_response)
    {
        // If several ETag headers are present, only the first is used.
        Header eTagHeader = p_response.getFirstHeader("ETag");
        return eTagHeader != null ? eTagHeader.getValue() : null;
    }

    /** Stores the ETag value in the XML document.
     *
     * @param p_doc The XML document.
     * @param p_eTag The eTag value.
     */
    public static void setETag(Document p_doc, String p_eTag)
    {
        // Kept as a JDOM Document property rather than in the element tree, so it travels with the
        // parsed object and not with the XML content.
        p_doc.setProperty("ETag", p_eTag);
    }

    /** Retrieves the value of the HTTP entity assigned to the HTTP request.
     *
     * @param p_formSession Used for error logging.
     * @param p_request The HTTP request.
     * @return The entity content or <b>null</b> if no entity.
     */
    public static String getEntity(FormSession p_formSession, HttpUriRequest p_request)
    {
        String entity = null;

        // Requests without a body, such as those not implementing HttpEntityEnclosingRequest,
        // return null.
        if (p_request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntity httpEntity = ((HttpEntityEnclosingRequest) p_request).getEntity();
            if (httpEntity != null)
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream(256);
                try
                {
                    httpEntity.writeTo(os);
                    // Decoded as UTF-8 regardless of any charset the entity declares.
                    entity = new String(os.toByteArray(), StandardCharsets.UTF_8);
                }
                catch (Exception p_ex)
                {
                    // A read failure is logged and the method returns null instead of throwing.
                    ExceptionUtility.outputErrorToSysErr(p_formSession, p_ex, "Error reading entity");
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
        }

        return entity;
    }

    /**
     * Determine whether the specified content type is supposed to be binary.
     *
     * @param p_contentType
     *            The content type.
     * @return Returns <b>true</b> if the content type is binary.
     */
    public static boolean isBinaryContent(String p_contentType)
    {
        if (StringUtils.isEmpty(p_contentType))
        {
            return false;
        }
        // Prefix matches are case-sensitive, e.g. "image/png" is binary. "application/pdf" must
        // match exactly, so "application/pdf; charset=x" falls through to the configured list.
        if (p_contentType.startsWith("image") || p_contentType.startsWith("video")
                || p_contentType.startsWith("audio") || "application/pdf".equals(p_contentType))
        {
            return true;
        }

        // The configured list is optional. Entries must equal the content type exactly.
        return (BINARY_CONTENT_TYPES != null && BINARY_CONTENT_TYPES.contains(p_contentType));
    }
}
