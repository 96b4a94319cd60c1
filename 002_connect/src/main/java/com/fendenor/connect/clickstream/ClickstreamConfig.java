/*
 * Builds a clickstream configuration from one or more IInitConfig sources, which are searched in
 * order for each parameter. The constructor first loads the serialiser class named by
 * DATA_SERIALISER_CLASS and calls its init with the same sources. Only if that returns true are
 * the boolean switches, filters and user data read; otherwise it throws. The static helpers
 * getInitParameter and getInstance are also used by ClickstreamInstance to read its own logging
 * class and load it the same way.
 */
package com.fendenor.connect.clickstream;

import com.acquire.exception.UxpRuntimeException;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ConvertUtility;
import com.acquire.util.ObjectUtils;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.config.IInitConfig;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public class ClickstreamConfig {
	private static final Logger LOG = UxpLoggerFactory
			.getLogger(ClickstreamConfig.class);

	private static final String INIT_PARAM_DATA_SERIALISER_CLASS = "DATA_SERIALISER_CLASS";

	private static final String INIT_PARAM_ADD_UNIQUE_ID = "ADD_UNIQUE_ID";
	private static final String INIT_PARAM_ADD_TIME_DATA = "ADD_TIME_DATA";
	private static final String INIT_PARAM_DATE_TIME_FORMAT = "DATE_TIME_FORMAT";

	private static final String INIT_PARAM_ADD_ACTION_DATA = "ADD_ACTION_DATA";
	private static final String INIT_PARAM_ADD_SESSION_DATA = "ADD_SESSION_DATA";
	private static final String INIT_PARAM_ADD_UXP_STATE = "ADD_UXP_STATE";
	private static final String INIT_PARAM_ADD_UXP_COMPONENT_STATE = "ADD_UXP_COMPONENT_STATE";
	private static final String INIT_PARAM_ADD_BEFORE_AND_AFTER_DATA = "ADD_BEFORE_AND_AFTER_DATA";

	private static final String INIT_PARAM_ADD_ALL_REQUEST_DATA = "ADD_ALL_REQUEST_DATA";
	private static final String INIT_PARAM_REQUEST_DATA_FILTER = "REQUEST_DATA_FILTER";

	private static final String INIT_PARAM_ADD_HTTP_HEADERS = "ADD_HTTP_HEADERS";
	private static final String INIT_PARAM_HTTP_HEADERS_FILTER = "HTTP_HEADERS_FILTER";

	// user data should be specified as:
	// name^value|name^value|name^value|name^value
	// names can be left out and simply:
	// value|value|value|value
	private static final String INIT_PARAM_USER_DATA = "USER_DATA";

	// end - constants

	// attributes
	private final IClickstreamDataSerialiser m_dataSerialiser;

	// ADD_UNIQUE_ID (default TRUE)
	// the clickstream data has a unique ID
	private final boolean m_addUniqueId;

	// ADD_TIME_DATA (default TRUE)
	// the clickstream data has the date and time
	// added into it
	private final boolean m_addTimeData;
	/**
	 * Only read when m_addTimeData is true; otherwise null.
	 */
	private final String m_dateTimeFormat;

	private final boolean m_addSessionData;

	private final boolean m_addUxpState;
	/**
	 * Forced to false whenever m_addUxpState is false, whatever ADD_UXP_COMPONENT_STATE says.
	 */
	private final boolean m_addUxpComponentState;

	private final boolean m_addActionData;
	private final boolean m_addBeforeAndAfterData;

	private final boolean m_addAllRequestData;
	private final String m_requestDataFilter;

	private final boolean m_addHttpHeaders;
	private final String m_httpHeadersFilter;

	/**
	 * Both lists are null when USER_DATA is missing or yields no tokens. When no token has a '^',
	 * the names list is the same list object as the values list.
	 */
	private final List<String> m_userDataNamesList;
	private final List<String> m_userDataValuesList;

	// end - attributes

	// constructor
	protected ClickstreamConfig(IInitConfig... p_configs) {
		// get the data serialiser
		final String dataSerialiserName = getInitParameter(
				ClickstreamConfig.INIT_PARAM_DATA_SERIALISER_CLASS, null,
				p_configs);
		// The serialiser class is the only parameter without a fallback, so a missing or empty
		// value stops construction here.
		if (StringUtils.isNullOrEmpty(dataSerialiserName)) {
			throw new UxpRuntimeException(
					"[ClickstreamConfig] Mandatory parameter: "
							+ ClickstreamConfig.INIT_PARAM_DATA_SERIALISER_CLASS
							+ " has not been supplied.");
		}

		Throwable error = null;
		String errorMsg = null;

		// getInstance returns null when the class cannot be found or created, having already
		// logged the cause.
		final IClickstreamDataSerialiser dataSerialiser = getInstance(dataSerialiserName);

		if (dataSerialiser == null) {
			throw new UxpRuntimeException(
					"[ClickstreamConfig] Unable to load data serialiser class: "
							+ dataSerialiserName);
		}

		// initialise the module (and track whether or not it has been
		// successful)
		boolean loadedSerialiser = false;
		// init gets the same config sources so the serialiser can read its own parameters; a throw
		// is caught and kept as the cause for the exception raised below.
		try {
			loadedSerialiser = dataSerialiser.init(p_configs);
		} catch (Throwable t) {
			error = t;
			errorMsg = t.getMessage();
		}

		if (loadedSerialiser) {
			m_dataSerialiser = dataSerialiser;

			// The second argument to convertToBoolean is the default used when the parameter is
			// absent. It is true here and for time, session, UXP state, action and
			// before-and-after data, and false for component state, all request data and HTTP
			// headers.
			m_addUniqueId = ConvertUtility.convertToBoolean(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_ADD_UNIQUE_ID, null,
							p_configs), true);

			m_addTimeData = ConvertUtility.convertToBoolean(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_ADD_TIME_DATA, null,
							p_configs), true);
			// The format is looked up only when time data is on and has no default, so it can be
			// null even then.
			m_dateTimeFormat = (m_addTimeData ? ClickstreamConfig
					.getInitParameter(
							ClickstreamConfig.INIT_PARAM_DATE_TIME_FORMAT,
							null, p_configs) : null);

			m_addSessionData = ConvertUtility.convertToBoolean(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_ADD_SESSION_DATA,
							null, p_configs), true);

			m_addUxpState = ConvertUtility.convertToBoolean(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_ADD_UXP_STATE, null,
							p_configs), true);
			m_addUxpComponentState = (m_addUxpState ? ConvertUtility
					.convertToBoolean(
							ClickstreamConfig.getInitParameter(
									ClickstreamConfig.INIT_PARAM_ADD_UXP_COMPONENT_STATE,
									null, p_configs), false) : false);

			m_addActionData = ConvertUtility.convertToBoolean(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_ADD_ACTION_DATA,
							null, p_configs), true);
			m_addBeforeAndAfterData = ConvertUtility
					.convertToBoolean(
							ClickstreamConfig
									.getInitParameter(
											ClickstreamConfig.INIT_PARAM_ADD_BEFORE_AND_AFTER_DATA,
											null, p_configs), true);

			m_addAllRequestData = ConvertUtility
					.convertToBoolean(
							ClickstreamConfig.getInitParameter(
									ClickstreamConfig.INIT_PARAM_ADD_ALL_REQUEST_DATA,
									null, p_configs), false);
			m_requestDataFilter = (m_addAllRequestData ? ClickstreamConfig
					.getInitParameter(
							ClickstreamConfig.INIT_PARAM_REQUEST_DATA_FILTER,
							null, p_configs) : null);

			m_addHttpHeaders = ConvertUtility
					.convertToBoolean(
							ClickstreamConfig.getInitParameter(
									ClickstreamConfig.INIT_PARAM_ADD_HTTP_HEADERS,
									null, p_configs), false);
			m_httpHeadersFilter = (m_addHttpHeaders ? ClickstreamConfig
					.getInitParameter(
							ClickstreamConfig.INIT_PARAM_HTTP_HEADERS_FILTER,
							null, p_configs) : null);

			// parseUserDataInitParam fills userDataList with values and returns the names, or null
			// if no '^' appears anywhere in the parameter. For 'a^1|b^2|3' the names become a, b,
			// 3 and the values 1, 2, 3.
			List<String> userDataList = new ArrayList<String>();
			List<String> userDataNamesList = parseUserDataInitParam(
					ClickstreamConfig.getInitParameter(
							ClickstreamConfig.INIT_PARAM_USER_DATA, null,
							p_configs), userDataList);
			// An empty values list becomes null, and with the names also null, both getters then
			// return null.
			if (userDataList.isEmpty()) {
				userDataList = null;
			}
			// without any named values, the values double as names
			m_userDataNamesList = ObjectUtils.defaultIfNull(
					userDataNamesList, userDataList);
			m_userDataValuesList = userDataList;
		} else {
			// failed to load data serialiser
			final StringBuilder logMsg = new StringBuilder();
			logMsg.append("[ClickstreamConfig] Unable to load data serialiser class: ");
			logMsg.append(dataSerialiser.getClass().getCanonicalName());
			if (StringUtils.isNotEmpty(errorMsg)) {
				logMsg.append(", error: ").append(errorMsg);
			}

			throw new UxpRuntimeException(logMsg.toString(), error);
		}
	}

	// end - constructor

	// parseUserDataInitParam
	private List<String> parseUserDataInitParam(String p_userDataListParam,
			List<String> p_userDataList) {
		// The names list is created only when the whole parameter contains a '^'. Once it exists,
		// every token adds exactly one name and one value, which keeps the two lists the same
		// length.
		List<String> userDataNamesList = null;
		if (StringUtils.isNotEmpty(p_userDataListParam)) {
			final StringTokenizer tokenizer = new StringTokenizer(
					p_userDataListParam, "|");
			// StringTokenizer skips empty fields, so '|||' gives no tokens and 'a||b' gives two.
			if (tokenizer.hasMoreTokens()) {
				if (p_userDataListParam.indexOf('^') > -1) {
					userDataNamesList = new ArrayList<String>();
				}
				while (tokenizer.hasMoreTokens()) {
					parseUserDataToken(userDataNamesList, p_userDataList,
							tokenizer.nextToken());
				}
			}
		}

		return userDataNamesList;
	}

	// end - parseUserDataInitParam

	// parseUserDataToken
	private void parseUserDataToken(List<String> p_userDataNamesList,
			List<String> p_userDataValueList, String p_userData) {
		// A token without '^' in a mixed list is used as both name and value, e.g. '3' in 'a^1|3'
		// gives name 3 and value 3. Only the first '^' splits, so 'k^v^w' gives name k and value
		// v^w.
		if (p_userDataNamesList != null) {
			String name = p_userData;
			final int sep = p_userData.indexOf('^');
			if (sep > -1) {
				name = p_userData.substring(0, sep);
				p_userData = p_userData.substring(sep + 1);
			}
			p_userDataNamesList.add(name);
		}
		p_userDataValueList.add(p_userData);
	}

	// end - parseUserDataToken

	// instantiates the first class that can be loaded
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(final String... p_class) {
		// Tries each non-blank name in order and stops at the first class that loads and
		// instantiates. Every failure is logged with its stack trace and the next name is tried.
		// Returns null when none succeed or all names are blank.
		T instance = null;

		for (int i = 0; i < p_class.length; ++i) {
			if (StringUtils.isNotBlank(p_class[i])) {
				try {
					// The cast is unchecked, so a class of the wrong type is not caught here; the
					// ClassCastException appears at the caller's assignment.
					instance = (T) ClickstreamConfig
							.getInstanceOfClass(p_class[i]);
					break;
				} catch (Throwable p_error) {
					LOG.error("Could not load \"{}\": {}", new Object[] {
							p_class[i], p_error.getMessage(), p_error });
				}
			}
		}

		return instance;
	}

	@SuppressWarnings("unchecked")
	private static <T> T getInstanceOfClass(final String p_className)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		// Loads and initialises the class through the current thread's context class loader, then
		// creates it with its no-argument constructor, which must be accessible.
		final Class<T> clazz = (Class<T>) Class.forName(p_className, true,
				Thread.currentThread().getContextClassLoader());
		return clazz.newInstance();
	}

	// get init parameter
	public static String getInitParameter(final String p_paramName,
			final String p_default, final IInitConfig... p_configs) {
		// Sources are checked in the order passed and the first non-empty value wins, so an empty
		// string in an earlier source does not hide a later one. With no sources, or none holding
		// a value, p_default is returned; each call shown here passes null.
		if (p_configs != null) {
			for (int i = 0; i < p_configs.length; ++i) {
				final String value = p_configs[i].getInitParameter(p_paramName);
				if (StringUtils.isNotEmpty(value)) {
					return value;
				}
			}
		}

		return p_default;
	}

	// end - get init parameter

	// getters
	public IClickstreamDataSerialiser getClickstreamDataSerialiser() {
		return m_dataSerialiser;
	}

	// ADD_UNIQUE_ID
	public boolean addUniqueId() {
		return m_addUniqueId;
	}

	// ADD_TIME_DATA
	public boolean addTimeData() {
		return m_addTimeData;
	}

	public String getDateTimeFormat() {
		return m_dateTimeFormat;
	}

	public boolean addSessionData() {
		return m_addSessionData;
	}

	public boolean addUxpState() {
		return m_addUxpState;
	}

	public boolean addUxpComponentState() {
		return m_addUxpComponentState;
	}

	public boolean addActionData() {
		return m_addActionData;
	}

	public boolean addBeforeAndAfterData() {
		return m_addBeforeAndAfterData;
	}

	public boolean addAllRequestData() {
		return m_addAllRequestData;
	}

	public String getRequestDataFilter() {
		return m_requestDataFilter;
	}

	public boolean addHttpHeaders() {
		return m_addHttpHeaders;
	}

	public String getHttpHeadersFilter() {
		return m_httpHeadersFilter;
	}

	public List<String> getUserDataNamesList() {
		return m_userDataNamesList;
	}

	public List<String> getUserDataValuesList() {
		return m_userDataValuesList;
	}

	// end - getters
}
