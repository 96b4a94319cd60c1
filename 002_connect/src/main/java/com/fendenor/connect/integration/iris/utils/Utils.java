package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.presentation.IController;
import com.acquire.intelligentforms.presentation.workers.IWorkerProcessor;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.util.WorkerUtility;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.util.AssertionUtils;
import com.acquire.util.FileUtility;
import com.acquire.util.IDebuggable;
import com.acquire.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Helper methods for IRIS specific integration work.
 * 
 */
public class Utils {
	/**
	 * Removes all the non printing characters from the input string.
	 * 
	 * @param p_string
	 *            The string to be cleaned.
	 * 
	 * @return A string that contains only printable characters.
	 */
	static String cleanUpNonPrintingChars(String p_string) {
		// Unicode letters, digits and whitespace are kept, along with . - : , / \ _ ( ). Every
		// other character is dropped, so "a?b@c" becomes "abc". A null input throws.
		StringBuilder buff = new StringBuilder();
		for (char c : p_string.toCharArray()) {
			if (Character.isLetter(c) || Character.isWhitespace(c) || Character.isDigit(c)) {
				buff.append(c);
				continue;
			}
			if (c == '.' || c == '-') {
				buff.append(c);
				continue;
			}
			if (c == ':') {
				buff.append(c);
				continue;
			}
			if (c == ',') {
				buff.append(c);
				continue;
			}
			if (c == '/' || c == '\\') {
				buff.append(c);
				continue;
			}
			if (c == '_') {
				buff.append(c);
				continue;
			}
			if (c == '(' || c == ')') {
				buff.append(c);
				continue;
			}
		}
		return buff.toString();
	}

	/**
	 * Read a stream and convert the contents to a string.
	 */
	public static String streamToString(InputStream p_inStream, int p_length) throws Exception {
		StringBuilder builder = new StringBuilder();

		// Each byte becomes one char with a value of 0..255; no charset decoding happens. A
		// positive p_length caps the number of bytes read, and zero or a negative value reads to
		// end of stream.
		if (p_length > 0) {
			for (int i = 0; i < p_length; i++) {
				int c = p_inStream.read();
				if (c == -1) {
					break;
				}
				builder.append((char) c);
			}
		} else {
			int c;
			while ((c = p_inStream.read()) != -1) {
				builder.append((char) c);
			}
		}
		return builder.toString();
	}

	/**
	 * Equivalent of selectNodes on elements using XPATH.
	 * 
	 * @param p_root
	 *            The node below which we are searching.
	 * @param p_query
	 *            The xpath query.
	 * @return A list of all selected nodes.
	 */
	public static List<Element> xpathSelectElements(Element p_root, String p_query) {
		XPathFactory factory = XPathFactory.instance();
		// Results are not filtered by type, so the query must select elements only.
		XPathExpression expression = factory.compile(p_query);
		return expression.evaluate(p_root);

	}

	/**
	 * Get the Element named by the string parameter from the parent.
	 * 
	 * @param p_parent
	 *            The parent element to search in.
	 * @param p_name
	 *            The name of the child to find.
	 * 
	 * @return The child or null if not in that parent.
	 */
	public static Element getFirstChild(Element p_parent, String p_name) {
		for (Element child : p_parent.getChildren()) {
			String nameOfChild = child.getName();

			// Strip prefix.
			int i = nameOfChild.indexOf(':');
			// Any prefix is ignored, so "atom:link" and "link" both match "link". The first match
			// in document order wins.
			if (i >= 0) {
				nameOfChild = nameOfChild.substring(i + 1);
			}

			if (nameOfChild.equals(p_name)) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Helper method to get the link elements from an entry element.
	 * 
	 * @param p_content
	 *            The atom:content node.
	 * 
	 * @return The link elements, or null if there are none.
	 */
	public static List<Element> getPropertiesFromEntry(Element p_content) {

		List<Element> links = null;

		// The first child of the atom:content is properties.
		// Iterate over these and collect the "links".
		Element properties = getFirstChild(p_content, "properties");
		for (Element child : properties.getChildren()) {
			if (child.getName().equals("link")) {
				// However skip the "self" link. This is usually not interesting
				// and can be quite long if it has lots of query params.
				String rel = child.getAttributeValue("rel");
				if (rel != null && rel.equals("self")) {
					continue;
				}
				// The list is only created on the first non-self link, so an entry with no other
				// links returns null.
				if (links == null) {
					links = new ArrayList<Element>();
				}
				links.add(child);
			}
		}
		return links;
	}

	/**
	 * Equivalent of selectNode on elements using XPATH.
	 * 
	 * @param p_root
	 *            The node below which we are searching.
	 * @param p_query
	 *            The xpath query.
	 * @return The first selected node.
	 */
	public static Element xpathSelectElement(Element p_root, String p_query) {
		XPathFactory factory = XPathFactory.instance();
		XPathExpression expression = factory.compile(p_query);
		// Null when nothing matches; a first result that is not an Element fails the cast.
		return (Element) expression.evaluateFirst(p_root);
	}
	
	/**
	 * Work out the location of the matching class.
	 * 
	 * @param p_theClass The class whose location we want.
	 * 
	 * @return The classes location or null if the class in not loaded.
	 */
	public static String which(Class p_theClass)
	{
		String className = p_theClass.getName();
		// "com.a.B" becomes "/com/a/B.class". The leading slash makes getResource resolve from the
		// classpath root instead of relative to the class's package.
		if (!className.startsWith("/"))
		{
		  className = className.replace('.','/');
		  className = className+".class";
		  className = "/"+className;
		}
		
		URL classUrl = p_theClass.getResource(className);
		if (null == classUrl)
		{
		  return null;
		}
		return classUrl.toExternalForm();
	}

	/**
	 * Get the WEB-INF directory for the application as a URL string. This is
	 * calculated from the location of the class.
	 * 
	 * @param p_theClass
	 *            The class whose location we want to use as a base.
	 * 
	 * @return The WEB-INF string, with any "%20" replaced by a space.
	 * 
	 * @throws Exception If we cannot locate WEB-INF.
	 */
	public static String getWebInfLocation(Class p_theClass) throws Exception {

		String path = which(p_theClass);
		if (path == null) {
			return null;
		}

		// Strip WEB-INF/.../* from path
		int end = path.indexOf("WEB-INF");
		if (end == -1) {
			throw new Exception("Class not loaded from WEB-INF: " + path);
		}
		// The 7 characters kept after end are the WEB-INF name itself, so
		// "file:/opt/app/WEB-INF/classes/a/B.class" becomes "file:/opt/app/WEB-INF". Only %20 is
		// decoded below; other escapes stay as they are.
		path = path.substring(0, end + "WEB_INF".length());

		// Replace the %20's that can appear in path names.
		path = path.replace("%20", " ");

		return path;
	}

	/**
	 * Utility method to store the links into dataitems that are taken from the
	 * p_linksGroup string.
	 * 
	 * This method take the links and stores them into the form's Link Group
	 * which is specified by p_linksGroup.
	 * 
	 * @param p_formSession
	 *            The currently executing formSession.
	 * @param p_links
	 *            The link elements to store.
	 * @param p_linksGroup
	 *            The dataItems that will receive the links.
	 * 
	 * @throws NameNotFoundException
	 *             If the groups element name cannot be evaluated.
	 * @throws Exception
	 */
	public static void storeTopLinks(FormSession p_formSession, List<Element> p_links, String p_linksGroup) throws NameNotFoundException, Exception {
		// Index the links from 1...
		int linkIndex = 1;
		StringBuilder linkBuilder = new StringBuilder();

		SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();

		// Check if the form has a linkGroups group - if not then don't bother.
		// Must strip of last [xx] if it exists from the root link of group.
		String linkGroupName = sessionDictionary.processName(p_linksGroup);
		if (linkGroupName == null || linkGroupName.trim().length() <= 1) {
			return;
		}

		// Strip of last [..] and add back again...
		int lastBracket = linkGroupName.lastIndexOf('[');
		if (lastBracket >= 0) {
			linkGroupName = linkGroupName.substring(0, lastBracket);
		}

		// p_links must not be null; getPropertiesFromEntry returns null, not an empty list, when
		// there are no links.
		for (Element link : p_links) {

			String href = link.getAttributeValue("href");
			String title = link.getAttributeValue("title");
			String rel = link.getAttributeValue("rel");

			linkBuilder.setLength(0);

			// Now reform the dataitem name with the new index.
			linkBuilder.append(linkGroupName);
			linkBuilder.append('[');
			linkBuilder.append(linkIndex);
			linkBuilder.append("].");
			// Each suffix is appended after rewinding to this length, so all three names share the
			// "Links[n]." prefix.
			int len = linkBuilder.length();

			// Assign the title, href and rel to the appropriate data items (if
			// they exist).
			linkBuilder.append("Title");
			setDataItemIfExists(sessionDictionary, linkBuilder.toString(), title);

			linkBuilder.setLength(len);
			linkBuilder.append("HREF");
			setDataItemIfExists(sessionDictionary, linkBuilder.toString(), href);

			linkBuilder.setLength(len);
			linkBuilder.append("Relation");
			setDataItemIfExists(sessionDictionary, linkBuilder.toString(), rel);

			// Step onto next link.
			linkIndex++;
		}
	}

	/**
	 * This checks to see that the data item already exists in the form session
	 * and then updates its value.
	 * 
	 * @param p_sessionDictionary
	 *            The session dictionary that we want to set the property value
	 *            in.
	 * @param p_dataItem
	 *            The dataItem to be set.
	 * @param p_value
	 *            The value to set into the property.
	 * 
	 * @throws NameNotFoundException
	 *             If the data item's name cannot be evaluated.
	 * @throws Exception
	 */
	private static void setDataItemIfExists(SessionDictionary p_sessionDictionary, String p_dataItem, Object p_value) throws NameNotFoundException, Exception {
		Property p = p_sessionDictionary.getDataDictionary().getProperty(p_dataItem, true);
		// A data item the form does not define is skipped silently, so a form may define only some
		// of Title, HREF and Relation.
		if (p == null) {
			return;
		}
		p_sessionDictionary.setPropertyValue(p_dataItem, p_value);
	}

	public static Worker getCurrentChildProjectWorker(Worker p_parentWorker, String p_projectName, boolean p_recursive) {
		LocateWorkerByProjectName locator = new LocateWorkerByProjectName(p_projectName);

		WorkerUtility.processChildWorkersInCurrentPhase(p_parentWorker, p_recursive, locator);

		return locator.getLocatedWorker();
	}

	private static class LocateWorkerByProjectName implements IWorkerProcessor {
		private Worker m_locatedWorker = null;
		private final String m_projectName;

		private LocateWorkerByProjectName(String p_projectName) {
			m_projectName = p_projectName;
		}

		@Override
		public EResult processWorker(Worker p_worker) {
			if (p_worker.getFormContext().getProject().getName().equals(m_projectName)) {
				m_locatedWorker = p_worker;
				// FINISHED_PROCESSING stops the traversal, so the first matching worker is kept.
				// The result is null if none matches.
				return IWorkerProcessor.EResult.FINISHED_PROCESSING;
			} else {
				return IWorkerProcessor.EResult.CONTINUE_PROCESSING;
			}
		}

		public Worker getLocatedWorker() {
			return m_locatedWorker;
		}
	}

	/**
	 * Locate a file below WEB-INF. Everything before the separator preceding
	 * "WEB-INF" is removed from p_filePath and the rest is resolved as a
	 * file resource.
	 *
	 * @param p_formSession
	 *            The session in which to resolve the file.
	 * @param p_filePath
	 *            The file path containing WEB-INF.
	 * @return The resolved file or null if not found.
	 * @throws Exception
	 */
	public static File getWebInfFileResource(FormSession p_formSession, String p_filePath) throws Exception {
		AssertionUtils.requireNonNull(p_formSession, "p_formSession");

		AssertionUtils.requireNonNull(p_filePath, "p_filePath");

		// Subtracting 1 keeps the separator before WEB-INF, so "/opt/app/WEB-INF/conf/a.xml"
		// resolves as "/WEB-INF/conf/a.xml". WEB-INF at position 0 (index -1) or absent (index -2)
		// gives null.
		int index = (p_filePath.indexOf("WEB-INF") - 1);

		if (index >= 0) {
			p_filePath = p_filePath.substring(index);

			return Utils.getFileResource(p_formSession, p_filePath);
		}
		return null;
	}
	
	/**
	 * Locate a file resource in a webapp folder. The relative path is resolved using
	 * the 'getResource' method of the controller.
	 *
	 * @param p_formSession
	 *            The session in which to resolve the file.
	 * @param p_filePath
	 *            The relative path of the resource.
	 * @return The resolved file or null if not found.
	 * @throws Exception
	 */
	public static File getFileResource(FormSession p_formSession, String p_filePath) throws Exception {
		AssertionUtils.requireNonNull(p_formSession, "p_formSession");

		AssertionUtils.requireNonNull(p_filePath, "p_filePath");
		
		IController controller = p_formSession.getTools().getController();

		URL pathResource = controller.getResource(p_filePath);

		// Only file: URLs become a File; jar or remote resources, and files that do not exist,
		// give null.
		if (pathResource != null && "file".equals(pathResource.getProtocol())) {
			File file = FileUtility.newFile(pathResource.toURI());

			if (FileUtility.exists(file)) {
				return file;
			}
		}

		return null;
	}

	/**
	 * Strip all the parameters out from a URL string.
	 * 
	 * @param p_urlIn
	 *            Input URL string.
	 * @return A URL string without all the parameters on it.
	 * 
	 */
	public static String stripParameters(String p_urlIn) {
		String processedName = null;
		// Everything from the first '?' is removed, fragment included: "a/b?x=1#f" becomes "a/b".
		// A fragment without a query stays.
		int qMark = p_urlIn.indexOf('?');
		if (qMark == -1) {
			return p_urlIn;
		} else {
			processedName = p_urlIn.substring(0, qMark);
		}
		return processedName;
	}

	/**
	 * Return a neatly formatted DOM Document
	 *
	 * @param p_doc
	 *            The DOM Document to output in a pretty print format.
	 *
	 * @return The formatted XML.
	 * 
	 */
	public static String getPrettyXML(Document p_doc) {
		// Pretty print when constructing payload.
		XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
		return xmlOutput.outputString(p_doc);
	}

	/**
	 * Return a neatly formatted XML message.
	 *
	 * @param p_xmlMessage
	 *            XML that we want to prettyprint.
	 *
	 * @return The formatted XML.
	 * 
	 */
	public static String getPrettyXML(String p_xmlMessage) throws JDOMException, IOException {

		SAXBuilder builder = new SAXBuilder();
		// External entities and the external DTD are turned off, so parsing reads nothing outside
		// p_xmlMessage.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		Document doc = builder.build(new StringReader(p_xmlMessage));

		// Pretty print when constructing payload.
		XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
		return xmlOutput.outputString(doc);
	}

	/**
	 * Return the XML of an element.
	 *
	 * @param p_element
	 *            The element to output.
	 *
	 * @return The XML.
	 * 
	 */
	public static String getXML(Element p_element) {
		XMLOutputter xmlOutput = new XMLOutputter();
		return xmlOutput.outputString(p_element);
	}

	// -----------------------------------------------------------------------
	/**
	 * Return a neatly formatted list value from the IRIS ENQUIRY.
	 * 
	 * <p/>
	 * These values are typically serialised as GROUP.SOME value - i.e. a "." is
	 * used between words. This converts the . to a space and capitalises the
	 * string
	 *
	 * @param p_listValue
	 *            The list value from IRIS
	 *
	 * @return The formatted value.
	 */
	public static String formatT24ListValue(String p_listValue) {

		// "GROUP.SOME" becomes "group some" before capitaliseWords is applied.
		return StringUtils.capitaliseWords(p_listValue.toLowerCase().replace('.', ' '));
	}

	/**
	 * Output a debug message and then abort by throwing an exception.
	 * 
	 * @param p_formSession
	 *            , p_errorMessage, p_exception
	 * 
	 */

	public static void continueOrAbort(FormSession p_formSession, String p_errorMessage, Exception p_exception) {
		// The debug message goes out before the throw, and only at debug level 1 or above.
		if ((p_formSession != null) && (p_formSession.getDebugLevel() >= 1)) {
			// output formSession debug message in case abort ends
			// system.
			p_formSession.outputDebugMessage(p_errorMessage, 1);
		}
		if (p_exception != null) {
			// output debug and throw exception so developer does not have to
			// code whatever to log it.
			ExceptionUtility.outputErrorToLog(p_formSession, p_exception, p_errorMessage);
			throw new RuntimeException(p_errorMessage, p_exception);

		}
		throw new RuntimeException(p_errorMessage);

	}

	public static int returnFalseOrAbort(FormSession p_formSession, String p_errorMessage, Exception p_exception) {
		// continueOrAbort always throws, so callers never receive the 0.
		continueOrAbort(p_formSession, p_errorMessage, p_exception);
		return 0;
	}

	public static boolean assertDataItemsExist(FormSession p_formSession, String[] p_dataItems) {
		// Stops at the first missing item by throwing; true is the only value ever returned.
		for (int i = 0; i < p_dataItems.length; i++) {
			assertDataItemExists(p_formSession, p_dataItems[i]);
		}
		return true;
	}

	public static boolean assertDataItemExists(FormSession p_formSession, String p_dataItem) {
		Property prop = p_formSession.getSessionDictionary().getDataDictionary().getProperty(p_dataItem, false);
		if (prop == null) {
			// Missing items always throw with the worker's details instead of returning false.
			throw new RuntimeException("Missing data item: \"" + p_dataItem + "\" -> " + p_formSession.getWorker().getDetails(IDebuggable.DebugLevel.HIGH));
		}
		return true;
	}

	/**
	 * Helper method to get the URL encoded version of a string to deal with
	 * query parameters that have spaces in them.
	 * 
	 * @param p_value
	 * 
	 * @return UTF-8 URL encoded version of string.
	 * 
	 * @throws UnsupportedEncodingException
	 *             The UTF-8 encoding is not supported.
	 * 
	 */
	public static String urlEncode(String p_value) throws UnsupportedEncodingException {
		String charset = "UTF-8";
		// Spaces become '+' rather than %20, so "a b&c" becomes "a+b%26c".
		return URLEncoder.encode(p_value, charset);

	}

	/**
	 * Get a K (1024 bytes) length for a number of bytes.
	 * 
	 * @param p_bytes
	 *            The number of bytes.
	 * @return A string of length 8 that is the K length to 3 decimal places.
	 */
	public static String getInK(long p_bytes) {
		// Width 8 is a minimum: 1536 bytes gives "   1.500", and 10000 K or more prints wider. The
		// decimal separator follows the default locale.
		return String.format("%8.3f", (double) p_bytes / 1024.0);
	}
}
