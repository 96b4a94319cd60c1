/* Plain stand-in for the platform class IController, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

import java.net.URL;

/** The controller that runs the forms: it resolves the web application's resources. */
public interface IController
{
	URL getResource(String p_path) throws Exception;
}
