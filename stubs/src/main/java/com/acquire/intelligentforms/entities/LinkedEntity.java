/* Plain stand-in for the platform class LinkedEntity, written from this project's calls. */
package com.acquire.intelligentforms.entities;

/** The link through which a node is reached in the tree (a structure linked into a data group); none here. */
public class LinkedEntity
{
}
