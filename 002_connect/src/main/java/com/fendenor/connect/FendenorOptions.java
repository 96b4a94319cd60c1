/*
 * Reads two system properties through EdgeSystem once, when the class is initialised, and serves
 * them from static getters, so later changes to either property are not seen. The binary content
 * types value is split on commas into a list.
 */
package com.fendenor.connect;

import com.acquire.util.EdgeSystem;
import com.acquire.util.StringUtils;

import java.util.List;

public class FendenorOptions {
  public static final String PROP_IRIS_HTTP_CLIENT_CLASS = "fendenor.options.irisHttpClientClass";
  public static final String PROP_BINARY_CONTENT_TYPES = "fendenor.options.binaryContentTypes";

  private static final String IRIS_HTTP_CLIENT_CLASS = EdgeSystem
      .getProperty(FendenorOptions.PROP_IRIS_HTTP_CLIENT_CLASS);
  private static final List<String> BINARY_CONTENT_TYPES = StringUtils
      .splitList(EdgeSystem.getProperty(FendenorOptions.PROP_BINARY_CONTENT_TYPES), ",", false);

  public static String irisHttpClientClass() {
    return IRIS_HTTP_CLIENT_CLASS;
  }

  /**
   * The binary content types, configured as a comma separated list.
   */
  public static List<String> binaryContentTypes() {
    return BINARY_CONTENT_TYPES;
  }
}
