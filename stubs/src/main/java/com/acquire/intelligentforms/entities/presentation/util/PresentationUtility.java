/* Plain stand-in for the platform class PresentationUtility, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation.util;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IPresentationConfigurable;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.presentation.PresentationDefinition;
import com.acquire.intelligentforms.entities.presentation.PresentationObject;
import com.acquire.intelligentforms.entities.presentation.PresentationType;

import java.util.ArrayList;
import java.util.List;

/** Presentation types and the presentation objects that configure the project's entities. */
public class PresentationUtility
{
    /** Makes the type one of the definition's kind (kept as its attribute PresentationDefinition). */
    public static void createType(FormContext p_context, PresentationDefinition p_definition, PresentationType p_type, boolean p_flag)
    {
        p_type.setPresentationDefinition(p_definition);
        p_type.setAttribute("PresentationDefinition", p_definition.getClass().getName());
    }

    /**
     * Gives every presentation type of the project a presentation object for each configurable
     * entity of the entity (and of its subtree when recursive) that has none yet.
     */
    public static void updatePresentationConfigurable(GenericNode p_parent, GenericNode p_entity, boolean p_recursive)
    {
        List<GenericNode> configurables = p_entity.getChildrenOfType(GenericNode.class, new ArrayList<GenericNode>(), p_recursive);
        configurables.add(0, p_entity);
        configurables.removeIf(node -> !(node instanceof IPresentationConfigurable));
        for (PresentationType type : p_entity.getContext().getEntitiesListByLookupClass(PresentationType.class))
        {
            for (GenericEntity configurable : configurables)
            {
                if (type.getChildWithName(configurable.getName(), PresentationObject.class) == null)
                {
                    PresentationObject object = new PresentationObject(type.getContext());
                    object.setName(configurable.getName());
                    type.addChild(object);
                }
            }
        }
    }
}
