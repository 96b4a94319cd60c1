// Plain stand-in for the platform class SwaggerDefinition, written from this project's calls.
package com.acquire.intelligentforms.entities.swagger;

import com.acquire.intelligentforms.entities.IntegrationDefinition;

/** The Swagger integration; a subclass names it and its source, rule and import record classes. */
public abstract class SwaggerDefinition extends IntegrationDefinition
{
	private static final long serialVersionUID = 1L;
}
