// Plain stand-in for the platform class GenericDialog, written from this project's calls.
package com.acquire.intelligentforms.ide.dialogs;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.RequiredAttributes;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;
import com.acquire.intelligentforms.ide.util.ChooserObject;
import com.acquire.util.ui.swing.IconTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The designer's dialog for an entity (the dialog spec): one field per attribute of the spec's
 * attribute table, by its component type, on its tab ("Tab.Sub" on a sub-tab). The dialog
 * handlers named by the table (for the class, or per attribute) are made by class name, get the
 * events of the attributes whose listener flag is set (ActionListener for check boxes, radio
 * groups and buttons, ItemListener for combos, ChooserEventListener for choosers) and are
 * initialised once the fields are filled. OK validates the shown fields and stores their values.
 */
public class GenericDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    public static final int CLOSE_OK = 0;
    public static final int CLOSE_CANCEL = 1;

    /** Client properties of a field: its row, its label, its "..." button, its chooser listener. */
    public static final String ROW = "GenericDialog.row";
    public static final String LABEL = "GenericDialog.label";
    public static final String BUTTON = "GenericDialog.button";
    public static final String MANDATORY = "GenericDialog.mandatory";
    private static final String CHOOSER_LISTENER = "GenericDialog.chooserListener";

    protected final transient ContextObject m_context;
    private transient IGenericDialogSpec m_spec;
    private final IconTabbedPane m_tabbedPane = new IconTabbedPane();
    private final List<String> m_tabOrder = new ArrayList<String>();
    private final Map<String, JComponent> m_tabs = new HashMap<String, JComponent>();
    private final Map<String, JPanel> m_tabContents = new HashMap<String, JPanel>();
    private final Map<String, JTabbedPane> m_subPanes = new HashMap<String, JTabbedPane>();
    private final Set<String> m_hiddenTabs = new HashSet<String>();
    private final Map<String, JComponent> m_fields = new LinkedHashMap<String, JComponent>();
    private final transient Map<String, ChooserObject> m_choosers = new HashMap<String, ChooserObject>();
    private final transient Map<String, IGenericDialogHandler> m_handlers = new LinkedHashMap<String, IGenericDialogHandler>();
    private final transient Map<String, IGenericDialogHandler> m_attrHandlers = new HashMap<String, IGenericDialogHandler>();
    private boolean m_built;
    private boolean m_initialised;
    private boolean m_result;
    protected final JPanel m_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    /** The dialog of an entity (or other spec), with OK and Cancel. */
    public GenericDialog(Frame p_parent, ContextObject p_context, IGenericDialogSpec p_spec)
    {
        super(p_parent, true);
        m_context = p_context;
        m_spec = p_spec;
        setTitle(p_spec instanceof GenericEntity ? ((GenericEntity) p_spec).getName() + " (" + p_spec.getClass().getSimpleName() + ")" : "");
        // the entity's icon on the first tab, its kind as the icon's tooltip
        m_tabbedPane.setIconToolTipText("<html><b>" + p_spec.getClass().getSimpleName() + "</b></html>");
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> okPressed());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> closeDialog(CLOSE_CANCEL));
        m_buttonPanel.add(ok);
        m_buttonPanel.add(cancel);
        layoutDialog();
    }

    /** A dialog that is its own spec (a wizard); the subclass adds its buttons. */
    protected GenericDialog(Frame p_parent, ContextObject p_context, boolean p_modal)
    {
        super(p_parent, p_modal);
        m_context = p_context;
        m_spec = (IGenericDialogSpec) this;
        layoutDialog();
    }

    private void layoutDialog()
    {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent p_event)
            {
                closeDialog(CLOSE_CANCEL);
            }
        });
        getContentPane().add(m_tabbedPane, BorderLayout.CENTER);
        getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
    }

    /** Builds the fields, makes and initialises the handlers, then shows the dialog; true on OK. */
    public boolean showDialog()
    {
        initialiseDialog();
        return openDialog();
    }

    /** Shows the built dialog (waiting while it is modal); true when it closed with OK. */
    protected final boolean openDialog()
    {
        pack();
        setSize(Math.max(getWidth(), 720), Math.min(Math.max(getHeight(), 480), 760));
        setVisible(true);
        return m_result;
    }

    /** Builds the fields from the table, fills them, makes and initialises the handlers (once). */
    public void initialiseDialog()
    {
        if (m_built)
        {
            return;
        }
        m_built = true;
        RequiredAttributes table = m_spec.getRequiredAttributes();
        for (RequiredAttributes.Attribute attr : table.getAttributes())
        {
            if (attr.m_tab == null || attr.m_tab.isEmpty() || "Details".equals(attr.m_tab))
            {
                // the entity's own Details tab comes first
                contentFor("Details");
                break;
            }
        }
        for (String tab : table.getTabNames())
        {
            contentFor(tab);
        }
        for (RequiredAttributes.Attribute attr : table.getAttributes())
        {
            String tab = attr.m_tab == null || attr.m_tab.isEmpty() ? "Details" : attr.m_tab;
            if ("SubTab".equals(attr.m_componentType))
            {
                addSubTabs(tab, attr);
                continue;
            }
            JComponent field = createField(attr);
            m_fields.put(attr.m_name, field);
            contentFor(tab).add(createRow(attr, field));
            if (m_spec instanceof GenericAttributeNode)
            {
                ((GenericAttributeNode) m_spec).setDisplayComponent(attr.m_name, field);
            }
            Object value = m_spec.getAttribute(attr.m_name);
            value = value == null || "".equals(value) ? attr.m_defaultValue : value;
            if (!(field instanceof JLabel) || value != null && !"".equals(value))
            {
                GenericDialogHelper.setComponentValue(field, value);
            }
        }
        rebuildTabs();
        IGenericDialogHandler classHandler = handler(table.getGenericDialogHandler());
        for (RequiredAttributes.Attribute attr : table.getAttributes())
        {
            IGenericDialogHandler handler = attr.m_dialogHandler == null || attr.m_dialogHandler.isEmpty()
                ? classHandler : handler(attr.m_dialogHandler);
            JComponent field = m_fields.get(attr.m_name);
            if (handler != null && field != null)
            {
                m_attrHandlers.put(attr.m_name, handler);
                if (attr.m_listener)
                {
                    addListener(field, handler);
                }
            }
        }
        for (IGenericDialogHandler handler : m_handlers.values())
        {
            handler.initialiseGenericDialog(m_context, this, m_spec);
        }
        m_initialised = true;
    }

    public boolean isInitialised()
    {
        return m_initialised;
    }

    public JTabbedPane getTabbedPane()
    {
        return m_tabbedPane;
    }

    public IGenericDialogSpec getSpec()
    {
        return m_spec;
    }

    public ContextObject getContextObject()
    {
        return m_context;
    }

    /** The field shown for the attribute, or null. */
    public JComponent getField(String p_attrName)
    {
        return m_fields.get(p_attrName);
    }

    public ChooserObject getChooserObject(String p_attrName)
    {
        return m_choosers.get(p_attrName);
    }

    /** Stops the table telling its selection listeners (the dialog is closing). */
    public static void removeTableListSelectionListeners(JTable p_table)
    {
        javax.swing.ListSelectionModel model = p_table.getSelectionModel();
        if (model instanceof javax.swing.DefaultListSelectionModel)
        {
            for (ListSelectionListener listener : ((javax.swing.DefaultListSelectionModel) model).getListSelectionListeners())
            {
                model.removeListSelectionListener(listener);
            }
        }
    }

    // ---- tabs ---------------------------------------------------------------------------------

    /** Hides or shows a tab (placed just after another tab when one is named). */
    public void showTab(String p_tab, boolean p_show, String p_afterTab)
    {
        if (p_show && p_afterTab != null && m_tabOrder.contains(p_afterTab) && m_tabOrder.remove(p_tab))
        {
            m_tabOrder.add(m_tabOrder.indexOf(p_afterTab) + 1, p_tab);
        }
        if (p_show)
        {
            m_hiddenTabs.remove(p_tab);
        }
        else
        {
            m_hiddenTabs.add(p_tab);
        }
        rebuildTabs();
    }

    /** Whether the top-level tab is on show now (a wizard shows only its current step's tabs). */
    protected boolean isTabInView(String p_tab)
    {
        return true;
    }

    protected void rebuildTabs()
    {
        Component selected = m_tabbedPane.getSelectedComponent();
        m_tabbedPane.removeAll();
        for (String tab : m_tabOrder)
        {
            if (!m_hiddenTabs.contains(tab) && isTabInView(tab))
            {
                m_tabbedPane.addTab(tab, m_tabs.get(tab));
            }
        }
        if (m_tabbedPane.getTabCount() > 0 && m_tabbedPane.getIconToolTipText() != null)
        {
            m_tabbedPane.setIconAt(0, javax.swing.UIManager.getIcon("FileView.fileIcon"));
        }
        if (selected != null && m_tabbedPane.indexOfComponent(selected) >= 0)
        {
            m_tabbedPane.setSelectedComponent(selected);
        }
    }

    /** The panel that the rows of a tab ("Tab" or "Tab.Sub") go into, made when first named. */
    private JPanel contentFor(String p_tab)
    {
        JPanel content = m_tabContents.get(p_tab);
        if (content == null)
        {
            int dot = p_tab.indexOf('.');
            content = newContent();
            if (dot < 0)
            {
                JPanel wrapper = new JPanel(new BorderLayout());
                wrapper.add(content, BorderLayout.NORTH);
                m_tabs.put(p_tab, new JScrollPane(wrapper));
                m_tabOrder.add(p_tab);
            }
            else
            {
                String top = p_tab.substring(0, dot);
                JTabbedPane subPane = m_subPanes.get(top);
                if (subPane == null)
                {
                    subPane = new JTabbedPane();
                    subPane.setAlignmentX(LEFT_ALIGNMENT);
                    m_subPanes.put(top, subPane);
                    contentFor(top).add(subPane);
                }
                subPane.addTab(p_tab.substring(dot + 1), content);
            }
            m_tabContents.put(p_tab, content);
        }
        return content;
    }

    private void addSubTabs(String p_tab, RequiredAttributes.Attribute p_attr)
    {
        JTabbedPane subPane = new JTabbedPane();
        subPane.setBorder(BorderFactory.createTitledBorder(p_attr.m_label));
        subPane.setAlignmentX(LEFT_ALIGNMENT);
        m_subPanes.put(p_tab, subPane);
        contentFor(p_tab).add(subPane);
        for (String sub : String.valueOf(p_attr.m_componentValue).split("\\|"))
        {
            contentFor(p_tab + "." + sub);
        }
    }

    private static JPanel newContent()
    {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        return content;
    }

    // ---- fields -------------------------------------------------------------------------------

    private JComponent createField(RequiredAttributes.Attribute p_attr)
    {
        String type = p_attr.m_componentType == null ? "" : p_attr.m_componentType.split("\\|")[0];
        String value = p_attr.m_componentValue == null ? "" : p_attr.m_componentValue.toString();
        if (type.endsWith("JLabel") || type.endsWith("JHTMLCopyableLabel") || "Legend".equals(type))
        {
            return new JLabel();
        }
        if (type.endsWith("Checkbox") || type.endsWith("JCheckBox"))
        {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setActionCommand(p_attr.m_name);
            return checkBox;
        }
        if (type.endsWith("ButtonGroup"))
        {
            return new ButtonGroupPanel(p_attr.m_name, value.split("\\|"));
        }
        if (type.endsWith("JComboBox"))
        {
            JComboBox<Object> combo = new JComboBox<Object>();
            for (String option : value.isEmpty() ? new String[0] : value.split("\\|"))
            {
                int caret = option.indexOf('^');
                // a plain option is its own item (item events carry the text)
                combo.addItem(caret < 0 ? option : new ComboOption(option.substring(0, caret), option.substring(caret + 1)));
            }
            return combo;
        }
        if (type.endsWith("JButton"))
        {
            JButton button = new JButton(value.startsWith("TEXT^") ? value.substring(5) : value);
            button.setActionCommand(p_attr.m_name);
            return button;
        }
        if (type.endsWith("JList"))
        {
            return new JList<String>();
        }
        if (type.endsWith("JTextArea"))
        {
            return new JTextArea(3, 30);
        }
        if (type.endsWith("JFileChooser") || type.endsWith("Chooser"))
        {
            JTextField field = new JTextField(30);
            JButton button = new JButton("...");
            boolean fileChooser = type.endsWith("JFileChooser");
            if (!fileChooser)
            {
                m_choosers.put(p_attr.m_name, new ChooserObject(m_context, value.split("\\|")[0], chooserClasses(value)));
            }
            button.addActionListener(e -> openChooser(p_attr, fileChooser));
            field.putClientProperty(BUTTON, button);
            return field;
        }
        try
        {
            Object component = Class.forName(type).getDeclaredConstructor().newInstance();
            if (component instanceof IDisplayObject)
            {
                ((IDisplayObject) component).initialiseDialog(getOwner() instanceof javax.swing.JFrame
                    ? (javax.swing.JFrame) getOwner() : null, m_context);
            }
            if (component instanceof JComponent)
            {
                return (JComponent) component;
            }
        }
        catch (Exception | LinkageError e)
        {
            // not a component class of this designer: a plain text field
        }
        return new JTextField(30);
    }

    /** The classes named after the fourth '|' of a chooser's component value. */
    private static Class<?>[] chooserClasses(String p_componentValue)
    {
        String[] parts = p_componentValue.split("\\|");
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : parts.length > 4 ? parts[4].split(",") : new String[0])
        {
            try
            {
                classes.add(Class.forName(name.trim()));
            }
            catch (ClassNotFoundException e)
            {
                // a class this designer does not hold: nothing of it can be chosen
            }
        }
        return classes.toArray(new Class<?>[0]);
    }

    private JComponent createRow(RequiredAttributes.Attribute p_attr, JComponent p_field)
    {
        JPanel row = new JPanel(new BorderLayout(8, 0))
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize()
            {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        p_field.putClientProperty(ROW, row);
        p_field.setToolTipText(p_attr.m_helpText == null || p_attr.m_helpText.isEmpty() ? null : p_attr.m_helpText);
        String componentValue = p_attr.m_componentValue == null ? "" : p_attr.m_componentValue.toString();
        if (p_field instanceof JLabel && !"_".equals(componentValue))
        {
            // a note: the label's text (or the component value) across the row
            ((JLabel) p_field).setText(p_attr.m_label == null || p_attr.m_label.isEmpty() ? componentValue : p_attr.m_label);
            if ("Legend".equals(p_attr.m_componentType))
            {
                p_field.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.GRAY));
            }
            row.add(p_field, BorderLayout.CENTER);
            return row;
        }
        JLabel label = new JLabel(p_attr.m_label + (p_attr.m_mandatory ? " *" : ""));
        label.setPreferredSize(new Dimension(220, label.getPreferredSize().height));
        label.setVerticalAlignment(JLabel.TOP);
        p_field.putClientProperty(LABEL, label);
        p_field.putClientProperty(MANDATORY, p_attr.m_mandatory);
        row.add(label, BorderLayout.WEST);
        JComponent shown = p_field instanceof JTable || p_field instanceof JList || p_field instanceof JTextArea
            ? new JScrollPane(p_field) : p_field;
        if (p_field instanceof AbstractButton)
        {
            shown = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            shown.add(p_field);
        }
        if (p_field.getClientProperty(BUTTON) != null)
        {
            JPanel withButton = new JPanel(new BorderLayout(4, 0));
            withButton.add(p_field, BorderLayout.CENTER);
            withButton.add((JComponent) p_field.getClientProperty(BUTTON), BorderLayout.EAST);
            shown = withButton;
        }
        row.add(shown, BorderLayout.CENTER);
        return row;
    }

    // ---- handlers -----------------------------------------------------------------------------

    /** The dialog's handler of that class (one instance per class), or null for no name. */
    private IGenericDialogHandler handler(String p_className)
    {
        if (p_className == null || p_className.isEmpty())
        {
            return null;
        }
        IGenericDialogHandler handler = m_handlers.get(p_className);
        if (handler == null)
        {
            try
            {
                handler = (IGenericDialogHandler) Class.forName(p_className).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot make the dialog handler " + p_className, e);
            }
            m_handlers.put(p_className, handler);
        }
        return handler;
    }

    private static void addListener(JComponent p_field, IGenericDialogHandler p_handler)
    {
        if (p_handler instanceof ActionListener && p_field instanceof AbstractButton)
        {
            ((AbstractButton) p_field).addActionListener((ActionListener) p_handler);
        }
        else if (p_handler instanceof ActionListener && p_field instanceof ButtonGroupPanel)
        {
            ((ButtonGroupPanel) p_field).addActionListener((ActionListener) p_handler);
        }
        else if (p_handler instanceof ItemListener && p_field instanceof JComboBox)
        {
            ((JComboBox<?>) p_field).addItemListener((ItemListener) p_handler);
        }
        if (p_handler instanceof ChooserEventListener && p_field.getClientProperty(BUTTON) != null)
        {
            p_field.putClientProperty(CHOOSER_LISTENER, p_handler);
        }
    }

    private void openChooser(RequiredAttributes.Attribute p_attr, boolean p_fileChooser)
    {
        ChooserEventListener listener = (ChooserEventListener) m_fields.get(p_attr.m_name).getClientProperty(CHOOSER_LISTENER);
        if (listener != null && !listener.chooserShowing(newChooserEvent(p_attr.m_name)))
        {
            return;
        }
        Object chosen;
        if (p_fileChooser)
        {
            String[] parts = String.valueOf(p_attr.m_componentValue).split("\\|");
            String dir = m_context instanceof FormContext ? ((FormContext) m_context).getProjectDir() : null;
            JFileChooser fileChooser = new JFileChooser(dir);
            fileChooser.setDialogTitle(parts[0]);
            fileChooser.setFileSelectionMode(parts.length > 1 && "DIRECTORIES_ONLY".equals(parts[1])
                ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (parts.length > 3 && !parts[2].isEmpty() && !"*".equals(parts[2]))
            {
                fileChooser.setFileFilter(new FileNameExtensionFilter(parts[3], parts[2].split(",")));
            }
            if (fileChooser.showDialog(this, parts.length > 4 ? parts[4] : "Select") != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            chosen = fileChooser.getSelectedFile();
        }
        else
        {
            chosen = m_choosers.get(p_attr.m_name).choose(this);
        }
        if (chosen != null)
        {
            choose(p_attr.m_name, chosen);
        }
    }

    private ChooserEvent newChooserEvent(String p_attrName)
    {
        return new ChooserEvent(m_context, this, m_spec, m_spec.getAttributeIndex(p_attrName), p_attrName);
    }

    /**
     * A chooser of the attribute chose the entity or File: its name (or absolute path) goes into
     * the field and the attribute's chooser listener is told.
     */
    public void choose(String p_attrName, Object p_chosen)
    {
        String text = p_chosen instanceof File ? ((File) p_chosen).getAbsolutePath() : ((GenericEntity) p_chosen).getFullName();
        JComponent field = m_fields.get(p_attrName);
        GenericDialogHelper.setComponentValue(field, text);
        ChooserEventListener listener = (ChooserEventListener) field.getClientProperty(CHOOSER_LISTENER);
        if (listener != null)
        {
            ChooserEvent event = newChooserEvent(p_attrName);
            event.setChooserObject(p_chosen);
            event.setSelectedText(text);
            listener.chooserActionPerformed(event);
        }
    }

    // ---- validation and closing ---------------------------------------------------------------

    /**
     * The errors of the shown fields: each attribute's handler decides whether it is validated
     * (callOnValidateAttributeValue) and how (validateAttributeValue); without a handler the
     * standard mandatory and format checks apply.
     */
    public List<String> validateFields()
    {
        List<String> errors = new ArrayList<String>();
        for (Map.Entry<String, JComponent> entry : m_fields.entrySet())
        {
            String name = entry.getKey();
            JComponent field = entry.getValue();
            if (!isShown(field))
            {
                continue;
            }
            Object value = GenericDialogHelper.getComponentValue(field);
            // an attribute that names no handler is validated by the dialog's first handler
            IGenericDialogHandler handler = m_attrHandlers.containsKey(name) || m_handlers.isEmpty()
                ? m_attrHandlers.get(name) : m_handlers.values().iterator().next();
            List<String> fieldErrors = null;
            if (handler instanceof BaseDialogHandler)
            {
                BaseDialogHandler base = (BaseDialogHandler) handler;
                if (base.callOnValidateAttributeValue(m_context, this, m_spec, name))
                {
                    fieldErrors = base.validateAttributeValue(m_context, this, m_spec, name, field, value);
                }
            }
            else
            {
                fieldErrors = GenericDialogHelper.performFormatValidationForAttribute(m_context, this, m_spec, name, field, value, null);
            }
            if (fieldErrors != null)
            {
                errors.addAll(fieldErrors);
            }
        }
        return errors;
    }

    /** Whether the field's row and its tab are on show (the tab need not be the selected one). */
    public boolean isShown(JComponent p_field)
    {
        for (Component c = p_field; c != null; c = c.getParent())
        {
            if (c == this || c == getContentPane())
            {
                return true;
            }
            if (!c.isVisible() && !(c.getParent() instanceof JTabbedPane))
            {
                return false;
            }
        }
        return false;
    }

    /** OK: validates, stores the fields' values in the spec's attributes and closes. */
    protected void okPressed()
    {
        List<String> errors = validateFields();
        if (!errors.isEmpty())
        {
            JOptionPane.showMessageDialog(this, String.join("\n", errors), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        for (Map.Entry<String, JComponent> entry : m_fields.entrySet())
        {
            Object value = GenericDialogHelper.getComponentValue(entry.getValue());
            if (value != null && !(entry.getValue() instanceof JLabel))
            {
                m_spec.setAttribute(entry.getKey(), value);
            }
        }
        m_result = true;
        closeDialog(CLOSE_OK);
    }

    protected void setResult(boolean p_result)
    {
        m_result = p_result;
    }

    /** Tells the handlers that the dialog closes, then closes it. */
    public void closeDialog(int p_closeAction)
    {
        for (IGenericDialogHandler handler : m_handlers.values())
        {
            if (handler instanceof BaseDialogHandler)
            {
                ((BaseDialogHandler) handler).closeDialog(m_context, this, m_spec, p_closeAction);
            }
        }
        setVisible(false);
        dispose();
    }

    // ---- field kinds --------------------------------------------------------------------------

    /** A combo option given as "value^label": the value stored, the label shown. */
    public static class ComboOption
    {
        public final String m_value;
        public final String m_label;

        public ComboOption(String p_value, String p_label)
        {
            m_value = p_value;
            m_label = p_label;
        }

        @Override
        public String toString()
        {
            return m_label;
        }
    }

    /** Radio buttons of one attribute; each tells its action listeners with the attribute's name. */
    public static class ButtonGroupPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private final ButtonGroup m_group = new ButtonGroup();
        private final List<JRadioButton> m_buttons = new ArrayList<JRadioButton>();

        public ButtonGroupPanel(String p_attrName, String[] p_options)
        {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            for (String option : p_options)
            {
                JRadioButton button = new JRadioButton(option);
                button.setActionCommand(p_attrName);
                m_group.add(button);
                m_buttons.add(button);
                add(button);
            }
        }

        public List<JRadioButton> getButtons()
        {
            return m_buttons;
        }

        public String getSelectedValue()
        {
            for (JRadioButton button : m_buttons)
            {
                if (button.isSelected())
                {
                    return button.getText();
                }
            }
            return null;
        }

        public void setSelectedValue(String p_value)
        {
            for (JRadioButton button : m_buttons)
            {
                button.setSelected(button.getText().equals(p_value));
            }
        }

        public void addActionListener(ActionListener p_listener)
        {
            for (JRadioButton button : m_buttons)
            {
                button.addActionListener(p_listener);
            }
        }
    }
}
