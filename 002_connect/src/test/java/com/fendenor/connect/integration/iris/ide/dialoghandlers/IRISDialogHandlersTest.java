package com.fendenor.connect.integration.iris.ide.dialoghandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialogs of an ODataSource, a data item and an InvokeIRISRule of
 * customers.ifp, as the designer opens them (at design time, so the OData tabs are on data items),
 * with their dialog handlers reacting to field changes. Needs a display (Xvfb).
 */
public class IRISDialogHandlersTest
{
    private static FormContext s_context;

    private GenericAttributeNode m_entity;
    private GenericDialog m_dialog;

    @BeforeClass
    public static void readProject() throws Exception
    {
        FormContext.setRuntime(false);
        s_context = new FormContext();
        new XmlSerialiser().readProject(s_context, "src/test/resources/iris/customers.ifp", null, null, false);
    }

    @AfterClass
    public static void runtimeAgain()
    {
        FormContext.setRuntime(true);
    }

    private void open(String p_entityName)
    {
        m_entity = (GenericAttributeNode) s_context.getEntity(p_entityName, GenericAttributeNode.class);
        m_dialog = new GenericDialog(null, s_context, m_entity);
        m_dialog.initialiseDialog();
    }

    private JComponent field(String p_attrName)
    {
        return (JComponent) m_entity.getDisplayComponent(p_attrName);
    }

    private boolean shown(String p_attrName)
    {
        return m_dialog.isShown(field(p_attrName));
    }

    private void choose(String p_attrName, String p_value)
    {
        GenericDialogHelper.setComponentValue(field(p_attrName), p_value);
    }

    @Test
    public void oDataSourceShowsTheCustomEngineClassAndEncodingOnlyWhenChosen()
    {
        open("CustomersBI");
        assertTrue(shown("ODataCustomEngineClass"));
        assertFalse(shown("CustomEncoding"));
        choose("ODataEngine", "IRIS with XML");
        assertFalse(shown("ODataCustomEngineClass"));
        choose("CharacterEncoding", "Custom Encoding");
        assertTrue(shown("CustomEncoding"));
        m_dialog.dispose();
    }

    @Test
    public void dataItemShowsItsT24FieldsAndRejectsATwoCharacterSeparator()
    {
        open("NewCustomer.Limit");
        assertTrue(shown("ODataName"));
        assertFalse(shown("T24Type"));
        ((JCheckBox) field("IsT24Structured")).doClick();
        assertTrue(shown("T24Type"));
        choose("ValueSepType", "CHAR");
        assertTrue(shown("ValueSepChar"));
        assertFalse(shown("ValueSepSize"));

        choose("ValueSepChar", "ab");
        String rejected = "Separator Character: This value should be either a single character or for special characters a numeric character code can be specified, e.g. 10.";
        assertTrue(m_dialog.validateFields().contains(rejected));
        choose("ValueSepChar", "10");
        assertFalse(m_dialog.validateFields().contains(rejected));

        ((JCheckBox) field("ODataUsed")).doClick();
        assertFalse(shown("ODataName"));
        assertFalse(shown("T24Type"));
        m_dialog.dispose();
    }

    @Test
    public void invokeIRISRuleShowsTheFieldsOfItsAction()
    {
        open("Get customer");
        assertFalse(shown("ResourceName"));
        assertFalse(shown("HttpMethod"));
        assertTrue(shown("StoreCountValue"));

        // a click on the first tab's icon shows the preset fields of the pre-built action, disabled, and back
        m_dialog.pack();
        JTabbedPane tabs = m_dialog.getTabbedPane();
        Rectangle icon = tabs.getBoundsAt(0);
        MouseEvent click = new MouseEvent(tabs, MouseEvent.MOUSE_CLICKED, 0, 0, icon.x + 8, icon.y + icon.height / 2, 1, false);
        tabs.dispatchEvent(click);
        assertTrue(shown("ResourceName"));
        assertFalse(field("ResourceName").isEnabled());
        tabs.dispatchEvent(click);
        assertFalse(shown("ResourceName"));

        choose("IRISAction", "Custom");
        assertTrue(shown("ResourceName"));
        assertTrue(field("ResourceName").isEnabled());
        assertTrue(shown("HttpMethod"));
        choose("HttpMethod", "POST");
        assertTrue(shown("IncludeRequest"));

        choose("IRISAction", "DELETE");
        assertFalse(shown("ResourceName"));
        assertFalse(shown("StoreCountValue"));
        assertEquals("DELETE", GenericDialogHelper.getFieldValue(m_entity, "HttpMethod"));
        List<String> errors = m_dialog.validateFields();
        assertTrue(errors.toString(), errors.isEmpty());
        m_dialog.dispose();
    }
}
