/* Plain stand-in for the platform class IGenericNodeProcessor, written from this project's calls. */
package com.acquire.intelligentforms.entities.util;

import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.LinkedEntity;

/** Called back for each node EntityUtility.processChildrenInTreeOrder visits; 1 goes on. */
public interface IGenericNodeProcessor
{
    int process(GenericLeafNode p_child, LinkedEntity p_linkedEntity, GenericNode p_parent, Object p_userObject);
}
