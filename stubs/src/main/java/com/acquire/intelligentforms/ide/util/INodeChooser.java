// Plain stand-in for the platform class INodeChooser, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

import com.acquire.intelligentforms.entities.GenericNode;

/** A chooser of an entity from a tree of the project. */
public interface INodeChooser
{
    void setRoot(GenericNode p_root);
}
