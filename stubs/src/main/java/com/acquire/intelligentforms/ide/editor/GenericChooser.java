// Plain stand-in for the platform class GenericChooser, written from this project's calls.
package com.acquire.intelligentforms.ide.editor;

import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.trees.GenericTree;
import com.acquire.intelligentforms.ide.util.ChooserObject;
import com.acquire.intelligentforms.ide.util.INodeChooser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog to choose an entity from a tree of the entities the chooser allows (and the nodes
 * leading to them); OK only for an allowed entity.
 */
public class GenericChooser extends JDialog implements INodeChooser
{
    private static final long serialVersionUID = 1L;

    private final GenericTree m_tree;
    private transient GenericEntity m_chosen;

    public GenericChooser(Window p_owner, ChooserObject p_chooserObject)
    {
        super(p_owner, p_chooserObject.getTitle(), ModalityType.APPLICATION_MODAL);
        m_tree = new GenericTree(p_chooserObject.getRoot());
        // the tree shows the entities that may be chosen and the nodes on the way to them
        m_tree.setTreeModel(p_node -> {
            List<GenericEntity> shown = new ArrayList<GenericEntity>();
            for (GenericEntity child : p_node.getChildren())
            {
                if (leadsToChoice(p_chooserObject, child))
                {
                    shown.add(child);
                }
            }
            return shown;
        });
        JButton ok = new JButton("OK");
        ok.setEnabled(false);
        m_tree.addTreeSelectionListener(e -> ok.setEnabled(p_chooserObject.isSelectable(m_tree.getSelectedEntity())));
        ok.addActionListener(e -> {
            m_chosen = m_tree.getSelectedEntity();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(m_tree), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(350, 400);
        setLocationRelativeTo(p_owner);
    }

    private static boolean leadsToChoice(ChooserObject p_chooserObject, GenericEntity p_entity)
    {
        if (p_chooserObject.isSelectable(p_entity))
        {
            return true;
        }
        if (p_entity instanceof GenericNode)
        {
            for (GenericEntity child : ((GenericNode) p_entity).getChildren())
            {
                if (leadsToChoice(p_chooserObject, child))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public GenericTree getTree()
    {
        return m_tree;
    }

    @Override
    public void setRoot(GenericNode p_root)
    {
        m_tree.setRoot(p_root);
    }

    /** Shows the chooser; the chosen entity, or null when cancelled. */
    public GenericEntity choose()
    {
        setVisible(true);
        return m_chosen;
    }
}
