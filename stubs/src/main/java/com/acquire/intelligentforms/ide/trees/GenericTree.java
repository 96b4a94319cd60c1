// Plain stand-in for the platform class GenericTree, written from this project's calls.
package com.acquire.intelligentforms.ide.trees;

import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.trees.view.ITreeViewModel;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** A tree of entities from a root, showing the children that its view model gives. */
public class GenericTree extends JTree
{
    private static final long serialVersionUID = 1L;

    /** Shows every child. */
    public static final ITreeViewModel ALL_CHILDREN = p_node -> new ArrayList<GenericEntity>(p_node.getChildren());

    private transient GenericNode m_root;
    private transient ITreeViewModel m_viewModel = ALL_CHILDREN;

    public GenericTree(GenericNode p_root)
    {
        setRoot(p_root);
    }

    public void setRoot(GenericNode p_root)
    {
        m_root = p_root;
        rebuild();
    }

    public ITreeViewModel getTreeViewModel()
    {
        return m_viewModel;
    }

    public void setTreeModel(ITreeViewModel p_viewModel)
    {
        m_viewModel = p_viewModel;
        rebuild();
    }

    /** The entity of the selected row, or null. */
    public GenericEntity getSelectedEntity()
    {
        Object node = getLastSelectedPathComponent();
        return node == null ? null : (GenericEntity) ((DefaultMutableTreeNode) node).getUserObject();
    }

    private void rebuild()
    {
        setModel(new DefaultTreeModel(m_root == null ? null : treeNode(m_root)));
        for (int i = 0; i < getRowCount(); i++)
        {
            expandRow(i);
        }
    }

    private DefaultMutableTreeNode treeNode(GenericEntity p_entity)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(p_entity)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString()
            {
                return p_entity.getName();
            }
        };
        if (p_entity instanceof GenericNode)
        {
            for (GenericEntity child : m_viewModel.getChildren((GenericNode) p_entity))
            {
                node.add(treeNode(child));
            }
        }
        return node;
    }
}
