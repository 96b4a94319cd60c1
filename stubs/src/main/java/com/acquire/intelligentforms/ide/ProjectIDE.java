// Plain stand-in for the platform class ProjectIDE, written from this project's calls.
package com.acquire.intelligentforms.ide;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.actions.CustomAction;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The designer's main window on one project file: the project's entity tree (double-click an
 * entity to open its dialog), "File" (Save, Exit) and "Project", which lists the plug-in actions
 * under the sub-menus they name.
 */
public class ProjectIDE extends JFrame implements IProjectBasedIDE
{
    private static final long serialVersionUID = 1L;

    private final FormContext m_formContext;
    private final String m_projectFile;
    private final JTree m_tree = new JTree();
    private final JMenu m_projectMenu = new JMenu("Project");
    private transient FormSession m_formSession;
    private boolean m_amendedData;

    public ProjectIDE(FormContext p_formContext, String p_projectFile)
    {
        m_formContext = p_formContext;
        m_projectFile = p_projectFile;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem save = new JMenuItem("Save");
        save.addActionListener(e -> saveProject());
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> dispose());
        fileMenu.add(save);
        fileMenu.add(exit);
        menuBar.add(fileMenu);
        menuBar.add(m_projectMenu);
        setJMenuBar(menuBar);

        m_tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent p_event)
            {
                TreePath path = m_tree.getPathForLocation(p_event.getX(), p_event.getY());
                if (p_event.getClickCount() == 2 && path != null)
                {
                    Object entity = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                    if (entity instanceof GenericAttributeNode)
                    {
                        openDialog((GenericAttributeNode) entity);
                    }
                }
            }
        });
        getContentPane().add(new JScrollPane(m_tree), BorderLayout.CENTER);
        refreshEditors();
        setSize(700, 500);
    }

    /** Lists the action in the "Project" menu, in its sub-menu (made when first named). */
    @SuppressWarnings("unchecked")
    public void addCustomAction(CustomAction<?> p_action)
    {
        ((CustomAction<Object>) p_action).setIDE(this);
        JMenu menu = m_projectMenu;
        String subMenu = p_action.getSubMenu();
        if (subMenu != null)
        {
            menu = null;
            for (int i = 0; i < m_projectMenu.getItemCount(); i++)
            {
                if (m_projectMenu.getItem(i) instanceof JMenu && subMenu.equals(m_projectMenu.getItem(i).getText()))
                {
                    menu = (JMenu) m_projectMenu.getItem(i);
                }
            }
            if (menu == null)
            {
                menu = new JMenu(subMenu);
                m_projectMenu.add(menu);
            }
        }
        menu.add(new JMenuItem(p_action));
    }

    /** Opens the entity's dialog; true (and the project marked as changed) when it was saved with OK. */
    public boolean openDialog(GenericAttributeNode p_entity)
    {
        GenericDialog dialog = new GenericDialog(this, m_formContext, p_entity);
        dialog.setLocationRelativeTo(this);
        boolean saved = dialog.showDialog();
        if (saved)
        {
            setAmendedDataFlag(true);
        }
        return saved;
    }

    @Override
    public FormContext getFormContext()
    {
        return m_formContext;
    }

    @Override
    public synchronized FormSession getFormSession()
    {
        if (m_formSession == null)
        {
            m_formSession = new FormSession(m_formContext);
        }
        return m_formSession;
    }

    public void setAmendedDataFlag(boolean p_amended)
    {
        m_amendedData = p_amended;
        setTitle("Designer - " + m_projectFile + (p_amended ? " *" : ""));
    }

    public boolean getAmendedDataFlag()
    {
        return m_amendedData;
    }

    /** Rebuilds the entity tree from the project. */
    public void refreshEditors()
    {
        m_tree.setModel(new DefaultTreeModel(treeNode(m_formContext.getProject())));
        for (int i = 0; i < m_tree.getRowCount() && i < 2; i++)
        {
            m_tree.expandRow(i);
        }
    }

    private static DefaultMutableTreeNode treeNode(GenericEntity p_entity)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(p_entity)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString()
            {
                return p_entity.getName() + " (" + p_entity.getClass().getSimpleName() + ")";
            }
        };
        if (p_entity instanceof GenericNode)
        {
            for (GenericEntity child : ((GenericNode) p_entity).getChildren())
            {
                node.add(treeNode(child));
            }
        }
        return node;
    }

    /** The output settings the project file is written with. */
    public Properties getXMLTransformerOutputProperties()
    {
        Properties properties = new Properties();
        properties.setProperty("indent", "yes");
        return properties;
    }

    /** Writes the project back to its file. */
    public void saveProject()
    {
        try
        {
            new XmlSerialiser().writeProject(m_formContext, m_projectFile, null, null);
            setAmendedDataFlag(false);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "The project could not be saved: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
