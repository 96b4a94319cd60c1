// Plain stand-in for the platform class MasterRulesFilterView, written from this project's calls.
package com.acquire.intelligentforms.ide.ruleseditor.trees.view;

import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.trees.view.ITreeViewModel;
import com.acquire.intelligentforms.rules.Rule;

import java.util.ArrayList;
import java.util.List;

/** A view over another tree view that, while enabled, shows only the rules among the children. */
public class MasterRulesFilterView implements ITreeViewModel
{
    private final ITreeViewModel m_view;
    private boolean m_enabled;

    public MasterRulesFilterView(ITreeViewModel p_view)
    {
        m_view = p_view;
    }

    public void setEnabled(boolean p_enabled)
    {
        m_enabled = p_enabled;
    }

    @Override
    public List<GenericEntity> getChildren(GenericNode p_node)
    {
        List<GenericEntity> children = new ArrayList<GenericEntity>(m_view.getChildren(p_node));
        if (m_enabled)
        {
            children.removeIf(p_child -> !(p_child instanceof Rule));
        }
        return children;
    }
}
