package com.fendenor.connect.integration.irisapi.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.acquire.backend.irisapi.IRISAPIBackendServer;
import com.acquire.example.DesignerExample;
import com.acquire.example.RulesExample;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.fendenor.connect.integration.irisapi.ide.dialogs.IRISAPIImportWizard;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIDataSource;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIIntegrationRule;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The IRIS API import and the IRIS API rule's dialog in the stand-in designer (run under Xvfb), against the stand-in IRIS API back-end. */
public class IRISAPIImportTest
{
    private static IRISAPIBackendServer s_server;
    private static String s_host;

    @org.junit.Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** Closes each message box, keeping its text. */
    private final List<String> m_messages = new CopyOnWriteArrayList<String>();
    private final Timer m_closer = new Timer(100, e -> {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
            {
                m_messages.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
                window.dispose();
            }
    });

    @Before
    public void startCloser()
    {
        m_closer.start();
    }

    @After
    public void stopCloser()
    {
        m_closer.stop();
        FormContext.setRuntime(true);
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_server = new IRISAPIBackendServer(0);
        s_server.start();
        s_host = "http://127.0.0.1:" + s_server.getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        s_server.stop();
    }

    /** Moves the wizard on to its Swagger Document step and chooses the source type. */
    private static void toDocumentStep(IRISAPIImportWizard p_wizard, String p_sourceType)
    {
        assertTrue(p_wizard.next());
        for (AbstractButton button : ((GenericDialog.ButtonGroupPanel) p_wizard.getField("SourceType")).getButtons())
            if (button.getText().equals(p_sourceType))
                button.doClick();
    }

    /** Types the catalogue's location and leaves the field; the service list it gives. */
    private static List<String> typeCatalogue(IRISAPIImportWizard p_wizard, String p_location)
    {
        JTextField field = (JTextField) p_wizard.getField("ServiceCatalog");
        field.setText(p_location);
        for (FocusListener listener : field.getFocusListeners())
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        return services(p_wizard);
    }

    private static List<String> services(IRISAPIImportWizard p_wizard)
    {
        JComboBox<?> list = (JComboBox<?>) p_wizard.getField("SwaggerList");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getItemCount(); i++)
            titles.add(list.getItemAt(i).toString());
        return titles;
    }

    private static Object attr(FormContext p_context, String p_entity, String p_attrName)
    {
        return ((GenericNode) p_context.getEntity(p_entity, GenericEntity.class)).getAttribute(p_attrName);
    }

    @Test
    public void catalogueChoiceImportsTheAPIAndTheGeneratedRulesRun() throws Exception
    {
        // the designer's "Generate Project > from IRIS API..." as the user runs it
        File projectFile = m_folder.newFile("demo.ifp");
        Files.write(projectFile.toPath(), "<node class=\"Project\" name=\"Demo\"/>".getBytes(StandardCharsets.UTF_8));
        ProjectIDE ide = DesignerExample.openDesigner(projectFile.getPath());
        JMenu generate = (JMenu) ide.getJMenuBar().getMenu(1).getItem(0);
        assertEquals("Generate Project", generate.getText());
        JMenuItem item = generate.getItem(1);
        assertEquals("from IRIS API...", item.getText());
        Thread user = new Thread(() -> item.getAction().actionPerformed(null));
        user.start();
        IRISAPIImportWizard wizard = null;
        for (int i = 0; i < 100 && wizard == null; i++, Thread.sleep(100))
            for (Window window : Window.getWindows())
                if (window instanceof IRISAPIImportWizard && window.isShowing())
                    wizard = (IRISAPIImportWizard) window;
        FormContext context = ide.getFormContext();
        toDocumentStep(wizard, IRISAPIImportWizard.SOURCE_TYPE_SERVICE_CATALOG);
        assertTrue(wizard.isShown(wizard.getField("ServiceCatalog")));

        // the catalogue from a file (one object), then from the back-end's URL
        File catalogue = m_folder.newFile("catalogue.json");
        Files.write(catalogue.toPath(), ("{\"body\":{\"key\":\"party\",\"title\":\"Customers\",\"url\":\"" + s_host + "/meta/apidocs/party\"}}")
            .getBytes(StandardCharsets.UTF_8));
        wizard.choose("ServiceCatalog", catalogue);
        assertEquals("[- Please Choose, Customers]", services(wizard).toString());
        assertEquals("[- Please Choose]", typeCatalogue(wizard, s_host + "/meta/nothing").toString());
        assertTrue(m_messages.get(0).startsWith("An error occurred whilst invoking the service: " + s_host + "/meta/nothing. Error: HTTP 404"));
        assertEquals("[- Please Choose, Party API, Holdings API]", typeCatalogue(wizard, s_host + IRISAPIBackendServer.API_DOCS).toString());

        // choosing a service fills the document
        ((JComboBox<?>) wizard.getField("SwaggerList")).setSelectedIndex(1);
        assertEquals(s_host + "/meta/apidocs/party", GenericDialogHelper.getFieldValue(wizard, "SwaggerDocument"));
        assertTrue(wizard.next());
        assertTrue(wizard.next());
        assertEquals(s_host, GenericDialogHelper.getFieldValue(wizard, "APIHost"));
        assertEquals("/v1.0.0", GenericDialogHelper.getFieldValue(wizard, "APIBasePath"));
        assertFalse(wizard.isShown(wizard.getField("EndPointURL")));
        assertTrue(wizard.finishPressed());
        user.join(10000);
        assertTrue(ide.getAmendedDataFlag());
        ide.dispose();
        FormContext.setRuntime(true);

        // the source, the version, the rules with their error handling, the containers around them
        IRISAPIDataSource source = (IRISAPIDataSource) context.getEntity("PartyAPI", IRISAPIDataSource.class);
        assertEquals(s_host, source.getAttribute("APIHost"));
        assertEquals("/v1.0.0", source.getAttribute("APIBasePath"));
        assertEquals("IRIS API Engine", source.getAttribute("Engine"));
        Project project = context.getProject();
        assertEquals("1.0.0", project.getAttribute("Major") + "." + project.getAttribute("Minor") + "." + project.getAttribute("Revision"));
        IRISAPIIntegrationRule create = (IRISAPIIntegrationRule) context.getEntity("PartyAPI.createCustomer.createCustomer", IRISAPIIntegrationRule.class);
        assertEquals("[Reset Response Data, Prepare IRIS API Request, createCustomer, Process IRIS API Response]", create.getParent().getChildren().toString());
        assertEquals("Y", attr(context, "PartyAPI.createCustomer.Reset Response Data", "ResetErrorMessageAttribute"));
        assertEquals("400", create.getAttribute("AdditionalHTTPCodesToParse"));
        assertEquals("errorResponse.error[1].errorDetails[C].fieldName", create.getAttribute("ErrorFieldDataItemName"));
        assertEquals("customerResponse.body[1]", create.getAttribute("DataGroupToMapErrors"));
        assertEquals("customerRequest.body[1]", create.getAttribute("InputBodyDataGroup"));
        assertEquals("$$errorResponse.error[1].type$ == 'SYSTEM'", create.getAttribute("ErrorConditionExpression"));
        assertEquals("errorResponse.error[1].message", create.getAttribute("MsgOnErrorDataItemName"));
        assertEquals("party/customers/$$getCustomerParameters.customerId$", attr(context, "PartyAPI.getCustomer.getCustomer", "ResourcePath"));

        // the generated rules run against the back-end: create, read back, then a business error mapped onto the reply
        FormSession session = new FormSession(context);
        SessionDictionary data = session.getSessionDictionary();
        data.setPropertyValue("customerRequest.body.name", "Ann Smith");
        data.setPropertyValue("customerRequest.body.birthDate", "1980-01-02");
        RulesExample.enterPhase(session, "PartyAPI.createCustomer");
        assertEquals("200", data.getPropertyValue("ErrorCode"));
        data.setPropertyValue("getCustomerParameters.customerId", data.getPropertyValue("customerResponse.header.id"));
        data.deletePropertyGroup("customerResponse[A]");
        RulesExample.enterPhase(session, "PartyAPI.getCustomer");
        assertEquals("Ann Smith", data.getPropertyValue("customerResponse.body.name"));
        data.setPropertyValue("customerRequest.body.birthDate", "02/01/1980");
        RulesExample.enterPhase(session, "PartyAPI.createCustomer");
        assertEquals("400", data.getPropertyValue("ErrorCode"));
        assertEquals("Invalid value 02/01/1980, expected yyyyMMdd", data.getDataItemAttributeValue("customerResponse.body.birthDate", "ErrorMessage"));
    }

    @Test
    public void urlImportOfAnAPIWithA500ReplyChecksTheStatusForASystemError()
    {
        FormContext context = new FormContext();
        IRISAPIImportWizard wizard = new IRISAPIImportWizard(null, context, false);
        wizard.startWizard(IRISAPIImportWizard.CLASSNAME);
        toDocumentStep(wizard, "URL");
        assertFalse(wizard.isShown(wizard.getField("ServiceCatalog")));
        GenericDialogHelper.setFieldValue(context, wizard, "SwaggerDocument", s_host + IRISAPIBackendServer.API_DOCS + "/holdings");
        assertTrue(wizard.next());
        assertTrue(wizard.finishPressed());

        Project project = context.getProject();
        assertEquals("1.2.3", project.getAttribute("Major") + "." + project.getAttribute("Minor") + "." + project.getAttribute("Revision"));
        IRISAPIIntegrationRule rule = (IRISAPIIntegrationRule) context.getEntity("HoldingsAPI.getAccounts.getAccounts", IRISAPIIntegrationRule.class);
        assertEquals("$$ErrorCode$ == '500'", rule.getAttribute("ErrorConditionExpression"));
        // no error details: no mapping to data items; the reply's body still has its error messages reset
        assertEquals("N", rule.getAttribute("MapErrorsToDI"));
        assertEquals("accountsResponse.body[C]", attr(context, "HoldingsAPI.getAccounts.Reset Response Data", "DIResetPropertyGroup"));
    }

    @Test
    public void ruleDialogShowsTheErrorTabsByTheirCheckboxes()
    {
        FormContext context = new FormContext();
        IRISAPIIntegrationRule rule = new IRISAPIIntegrationRule(context);
        rule.setName("call");
        rule.setAttribute("MapErrorsToDI", "Y");
        context.getProject().getRules().addChild(rule);
        GenericDialog dialog = new GenericDialog(null, context, rule);
        dialog.initialiseDialog();
        assertFalse(((JComponent) dialog.getField("SourceName").getClientProperty(GenericDialog.BUTTON)).isVisible());
        assertEquals("Business Errors", dialog.getTabbedPane().getTitleAt(dialog.getTabbedPane().indexOfTab("Advanced Response") + 1));
        assertEquals(-1, dialog.getTabbedPane().indexOfTab("System Error Condition"));

        ((AbstractButton) dialog.getField("CheckConditionForError")).doClick();
        assertEquals("System Error Condition", dialog.getTabbedPane().getTitleAt(dialog.getTabbedPane().indexOfTab("Business Errors") + 1));
        // the input data group to copy is shown only while errors are mapped to items and copying is on
        ((AbstractButton) dialog.getField("OnErrorCopyInputToOutput")).doClick();
        assertTrue(dialog.isShown(dialog.getField("InputBodyDataGroup")));
        ((AbstractButton) dialog.getField("MapErrorsToDI")).doClick();
        assertEquals(-1, dialog.getTabbedPane().indexOfTab("Business Errors"));
        assertFalse(dialog.isShown(dialog.getField("InputBodyDataGroup")));
    }
}
