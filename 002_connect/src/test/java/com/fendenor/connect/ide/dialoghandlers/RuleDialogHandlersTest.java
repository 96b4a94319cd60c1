package com.fendenor.connect.ide.dialoghandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.ide.editor.GenericChooser;
import com.acquire.intelligentforms.ide.util.ChooserObject;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/** Each rule's dialog in the stand-in designer (run under Xvfb), with the handler its attribute table names. */
public class RuleDialogHandlersTest
{
    private static FormContext load(String p_file) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, new File("src/test/resources", p_file).getPath(), null, null, false);
        return context;
    }

    private static GenericDialog open(FormContext p_context, String p_ruleName)
    {
        GenericDialog dialog = new GenericDialog(null, p_context, (GenericAttributeNode) p_context.getEntity(p_ruleName, Rule.class));
        dialog.initialiseDialog();
        return dialog;
    }

    private static boolean shown(GenericDialog p_dialog, String p_attrName)
    {
        return p_dialog.isShown(p_dialog.getField(p_attrName));
    }

    private static void set(GenericDialog p_dialog, String p_attrName, Object p_value)
    {
        GenericDialogHelper.setComponentValue(p_dialog.getField(p_attrName), p_value);
    }

    @Test
    public void filterDataStoreShowsTheOutputFieldsThatApply() throws Exception
    {
        GenericDialog dialog = open(load("rules/filter.ifp"), "Filter");
        assertFalse(shown(dialog, "OutputDataGroupInstance"));
        ((AbstractButton) dialog.getField("ResetOutput")).doClick();
        assertTrue(shown(dialog, "OutputDataGroupInstance"));

        // the same store in and out: no output data items
        assertFalse(shown(dialog, "OutputDataItems"));
        set(dialog, "OUTPUT_DataStore", "MainSession");
        assertTrue(shown(dialog, "OutputDataItems"));

        // a data group of the main solution is not checked here
        set(dialog, "OutputDataGroup", "");
        assertEquals(Collections.emptyList(), dialog.validateFields());
        set(dialog, "OUTPUT_DataStore", "CurrentContext");
        assertEquals(Collections.singletonList("Please supply a value for Output Data Group"), dialog.validateFields());
    }

    @Test
    public void xmlMapperCacheShowsMonitorAndResetOnlyForReadingAFile() throws Exception
    {
        FormContext context = load("xml/xmlcache.ifp");
        GenericDialog dialog = open(context, "load branches");
        assertTrue(shown(dialog, "MonitorXMLFile") && shown(dialog, "ResetDataBeforeRead") && shown(dialog, "MonitorInterval"));
        ((AbstractButton) dialog.getField("MonitorXMLFile")).doClick();
        assertFalse(shown(dialog, "MonitorInterval"));
        assertTrue(shown(dialog, "DataGroupToReset"));

        set(dialog, "Operation", "Write");
        assertFalse(shown(dialog, "MonitorXMLFile") || shown(dialog, "ResetDataBeforeRead") || shown(dialog, "DataGroupToReset"));
        set(dialog, "Operation", "Read");
        assertTrue(shown(dialog, "MonitorXMLFile") && shown(dialog, "DataGroupToReset"));

        XMLDataSource socket = new XMLDataSource(context);
        socket.setName("Server");
        socket.setAttribute("ConnectionType", "Socket");
        context.getProject().addChild(socket);
        dialog.choose("DataSourceName", socket);
        assertFalse(shown(dialog, "MonitorXMLFile") || shown(dialog, "ResetDataBeforeRead"));
    }

    @Test
    public void repeatFillsABlankEndInstanceFromTheChosenGroup() throws Exception
    {
        FormContext context = load("async/async-rules.ifp");
        PropertyGroup order = (PropertyGroup) context.getEntity("Order", PropertyGroup.class);
        GenericDialog dialog = open(context, "noChildRule");
        dialog.choose("DataGroupName", order);
        assertEquals("3", GenericDialogHelper.getFieldValue(dialog.getSpec(), "EndInstance"));

        set(dialog, "EndInstance", "");
        dialog.choose("DataGroupName", order);
        assertEquals("$$Order.lastInstance()$", GenericDialogHelper.getFieldValue(dialog.getSpec(), "EndInstance"));
    }

    @Test
    public void waitForAsyncShowsTheFieldsOfItsChoices() throws Exception
    {
        FormContext context = load("async/async-rules.ifp");
        GenericAttributeNode rule = (GenericAttributeNode) context.getEntity("waitForBackground", Rule.class);
        rule.setAttribute("WaitFor", "- Please Choose");
        GenericDialog dialog = open(context, "waitForBackground");
        assertFalse(shown(dialog, "AsyncRule") || shown(dialog, "RuleToWaitFor") || shown(dialog, "TimeToWait"));

        set(dialog, "WaitFor", "ALL");
        set(dialog, "AsyncRule", "");
        assertTrue(shown(dialog, "AsyncRule") && !shown(dialog, "RuleToWaitFor"));
        assertEquals(Collections.singletonList("Please supply a value for Async Rule"), dialog.validateFields());

        set(dialog, "WaitFor", "SPECIFIC");
        assertTrue(shown(dialog, "RuleToWaitFor"));
        assertEquals("Async Rule", ((JLabel) dialog.getField("AsyncRule").getClientProperty(GenericDialog.LABEL)).getText());
        assertTrue(dialog.validateFields().isEmpty());
        set(dialog, "WaitType", "TIME");
        assertTrue(shown(dialog, "TimeToWait"));

        // the rule choosers start at the products or, filtered to rules, at the rules root
        ChooserObject chooser = GenericDialogHelper.getChooserObject(dialog, dialog.getSpec(), "AsyncRule");
        GenericChooser tree = new GenericChooser(dialog, chooser);
        Object original = chooser.getChooserConfigurator().configureChooser(tree, chooser);
        assertSame(context.getProject().getProducts(), chooser.getRoot());
        set(dialog, "ChooserType", "RULES_EDITOR");
        chooser.getChooserConfigurator().configureChooser(tree, chooser);
        assertSame(context.getProject().getRules(), chooser.getRoot());
        assertEquals(Arrays.asList("order1", "order2", "order3"), tree.getTree().getTreeViewModel().getChildren(chooser.getRoot())
            .stream().map(p_rule -> p_rule.getName()).collect(java.util.stream.Collectors.toList()));
        chooser.getChooserConfigurator().restoreChooser(tree, chooser, original);
        assertSame(original, tree.getTree().getTreeViewModel());
    }

    @Test
    public void securityModelShowsTheFieldsOfTheInputTypeAndStoresTheFileInTheProjectFolder() throws Exception
    {
        FormContext context = load("securitymodel/security.ifp");
        GenericDialog dialog = open(context, "Security model");
        assertTrue(shown(dialog, "ServiceDataItem") && shown(dialog, "OperationDataItem"));
        assertFalse(shown(dialog, "InputDataGroup") || shown(dialog, "InputFile"));

        set(dialog, "InputType", "Input File");
        assertTrue(shown(dialog, "InputFile"));
        assertFalse(shown(dialog, "ServiceDataItem") || shown(dialog, "OperationDataItem") || shown(dialog, "InputDataGroup"));

        dialog.choose("InputFile", new File(context.getProjectDir(), "security-model.xml").getAbsoluteFile());
        assertEquals("security-model.xml", ((JTextField) dialog.getField("InputFile")).getText());
    }
}
