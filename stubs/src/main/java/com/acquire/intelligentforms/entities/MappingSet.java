/* Plain stand-in for the platform class MappingSet, written from this project's calls. */
package com.acquire.intelligentforms.entities;

/** A set of data mappings of an integration (the OData integration passes none). */
public class MappingSet extends GenericNode
{
}
