// Plain stand-in for the platform class ITreeViewModel, written from this project's calls.
package com.acquire.intelligentforms.ide.trees.view;

import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;

import java.util.List;

/** Which children of a node a designer tree shows. */
public interface ITreeViewModel
{
    List<GenericEntity> getChildren(GenericNode p_node);
}
