package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.AssertionUtils;
import com.acquire.util.StringUtils;

import java.io.StringReader;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;

/**
 * This class is the basic client class to make calls to IRIS. This class can be
 * extended and customised to modify specific behaviour.
 */
public class IRISHttpClient
        extends UxpHttpClient
{
    /**
     * A class configured in the factory options must also offer a constructor taking a single int,
     * because the factory looks it up by that signature.
     */
    protected IRISHttpClient(int p_connectionTimeout)
    {
        super(p_connectionTimeout);
    }

    /**
     * Converts the body text to a JDOM XML document.
     *
     * @param p_bodyText
     *            The body text.
     * @param p_eTag
     *            The ETag.
     * @return Returns the JDOM XML document.
     * @throws Exception
     *             if the contents could not be parsed.
     */
    public static Document getContentAsXML(String p_bodyText, String p_eTag)
            throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities and external DTD loading are switched off, so
        // parsing never fetches files or URLs named inside the body.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(new StringReader(p_bodyText));
        // With a null ETag the document carries no ETag property.
        if (p_eTag != null)
        {
            IRISHttpUtils.setETag(doc, p_eTag);
        }

        return doc;
    }

    /** Returns the action type enum corresponding to the IRIS relation name.
     *
     * @param p_actionType The action type.
     *
     * @return The EActionType enum
     * @throws NullPointerException
     *             if the action type is null or an empty string.
     * @throws IllegalArgumentException
     *             if there is no matching EActionType.
     */
    public static EActionType getActionType(String p_actionType)
    {
        AssertionUtils.requireNonNullAndNonEmpty(p_actionType, "p_actionType");
        // ASCII upper-casing keeps the lookup independent of the default locale, e.g. "hold_new"
        // gives HOLD_NEW. The relation name "contextenquiry" becomes CONTEXTENQUIRY, which matches
        // no constant and throws IllegalArgumentException.
        return EActionType.valueOf(StringUtils.toASCIIUpperCase(p_actionType));
    }

    /** Enum to represent the IRIS action types.
     *
     */
    public enum EActionType
    {
        /**
         * Each action carries the HTTP method it is sent with and the flag returned by
         * includeData().
         */
        AUTHORISE(EHttpMethod.PUT, false),
        /**
         * Overrides the relation name, which would otherwise be "context_enquiry_list".
         */
        CONTEXT_ENQUIRY_LIST(EHttpMethod.GET, false)
        {
            @Override
            public String getRelName()
            {
                return "contextenquiry";
            }
        },
        COPY(EHttpMethod.POST, true),
        CREATE(EHttpMethod.POST, true),
        DELETE(EHttpMethod.DELETE, false),
        ENRICHMENTS(EHttpMethod.GET, false),
        EDIT(EHttpMethod.GET, false),
        GET(EHttpMethod.GET, false),
        HOLD(EHttpMethod.POST, true),
        HOLD_NEW(EHttpMethod.POST, true),
        INPUT(EHttpMethod.POST, true),
        INPUT_NEW(EHttpMethod.POST, true),
        LIST(EHttpMethod.GET, false),
        METADATA(EHttpMethod.POST, true),
        NEW(EHttpMethod.POST, false),
        POPULATE(EHttpMethod.POST, false),
        PRINT(EHttpMethod.POST, true),
        RESTORE(EHttpMethod.POST, true),
        REVERSE(EHttpMethod.PUT, false),
        REVIEW(EHttpMethod.POST, true),
        SEE(EHttpMethod.GET, false),
        VALIDATE(EHttpMethod.POST, true),
        VALIDATION(EHttpMethod.POST, true),
        VERIFY(EHttpMethod.POST, true),
        AAPOPULATE(EHttpMethod.POST, true);

        private final EHttpMethod m_httpMethod;
        private final boolean m_includeData;
        private String m_relName;

        private EActionType(EHttpMethod p_httpMethod, boolean p_includeData)
        {
            m_httpMethod = p_httpMethod;
            m_includeData = p_includeData;
            // The default relation name is the constant name in lower case, e.g. HOLD_NEW gives
            // "hold_new".
            m_relName = name().toLowerCase(Locale.ROOT);
        }

        public EHttpMethod getHttpMethod()
        {
            return m_httpMethod;
        }

        public boolean includeData()
        {
            return m_includeData;
        }

        public String getRelName()
        {
            return m_relName;
        }

        public boolean isSame(String p_relName)
        {
            // Case-insensitive comparison, so "Create" matches CREATE. A null name returns false.
            return getRelName().equalsIgnoreCase(p_relName);
        }

        @Override
        public String toString()
        {
            // super.toString() is the constant name, so CREATE prints as CREATE followed by its
            // HTTP method in parentheses.
            return super.toString() + "(" + getHttpMethod()
                    + ")";
        }
    }
}
