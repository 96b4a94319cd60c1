package com.fendenor.connect.integration.iris.ide.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.acquire.backend.odata.ODataServer;
import com.acquire.example.DesignerExample;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;
import com.fendenor.connect.integration.iris.rules.ODataSource;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Through the stand-in designer (needs a display: Xvfb): "Generate Project > from IRIS..." on
 * the designer frame, the wizard's steps driven with Next, then Finish. Message boxes are read and
 * closed as a user would.
 */
public class IRISImportWizardTest
{
    private static final String DIR = "src/test/resources/iris/";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final List<String> m_messages = new CopyOnWriteArrayList<String>();
    private final Timer m_closer = new Timer(100, e -> {
        for (Window window : Window.getWindows())
        {
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponentCount() > 0
                && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
            {
                m_messages.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
                window.dispose();
            }
        }
    });
    private ProjectIDE m_ide;

    @Before
    public void openDesigner() throws Exception
    {
        File project = m_folder.newFile("bank.ifp");
        Files.copy(new File(DIR + "bank-source.ifp").toPath(), project.toPath(), StandardCopyOption.REPLACE_EXISTING);
        m_ide = DesignerExample.openDesigner(project.getPath());
        m_closer.start();
    }

    @After
    public void close()
    {
        m_closer.stop();
        m_ide.dispose();
        FormContext.setRuntime(true);
    }

    /** Runs the menu's action as the user does; returns the wizard once it shows. */
    private IRISImportWizard startWizard() throws Exception
    {
        IRISImportAction action = new IRISImportAction();
        m_ide.addCustomAction(action);
        Thread user = new Thread(() -> action.actionPerformed(null));
        user.setDaemon(true);
        user.start();
        for (int i = 0; i < 100; i++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof IRISImportWizard && window.isShowing())
                {
                    return (IRISImportWizard) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the wizard did not open");
    }

    private static void onScreen(Runnable p_step) throws Exception
    {
        SwingUtilities.invokeAndWait(p_step);
    }

    private static void next(IRISImportWizard p_wizard, int p_times) throws Exception
    {
        for (int i = 0; i < p_times; i++)
        {
            onScreen(() -> assertTrue(p_wizard.getCurrentStepName(), p_wizard.next()));
        }
    }

    /** The wizard of the menu's action, its EDMX given, moved on that many steps from the EDMX step. */
    private IRISImportWizard wizardOn(String p_edmx, int p_steps) throws Exception
    {
        IRISImportWizard wizard = startWizard();
        next(wizard, 1);
        onScreen(() -> GenericDialogHelper.setFieldValue(null, wizard, "EDMXFileName", p_edmx));
        next(wizard, p_steps);
        return wizard;
    }

    @Test
    public void importsAnEdmxFileIntoTheOpenProject() throws Exception
    {
        // EDMX, entity sets, generation options, import details, data store, integration, rule definitions
        IRISImportWizard wizard = wizardOn(DIR + "bank.edmx", 7);
        assertEquals(IRISImportWizard.STEP_SUMMARY, wizard.getCurrentStepName());
        onScreen(() -> assertTrue(wizard.finishPressed()));
        for (int i = 0; i < 50 && wizard.isDisplayable(); i++)
        {
            Thread.sleep(100);
        }
        Thread.sleep(300);

        assertTrue(m_messages.toString(), m_messages.contains("The generation of project items has been successful!"));
        assertTrue(m_ide.getAmendedDataFlag());
        FormContext context = m_ide.getFormContext();
        assertNotNull(context.getEntity("Bank", ODataSource.class));
        PropertyGroup group = (PropertyGroup) context.getEntity("Bank", PropertyGroup.class);
        assertNotNull(group.getChildWithName("Customers"));
        assertFalse(context.getEntitiesListByLookupClass(InvokeIRISRule.class).isEmpty());
    }

    @Test
    public void importsTheMetadataUrlAsOneLibraryPerEntitySet() throws Exception
    {
        ODataServer server = new ODataServer(0, new File(DIR + "customers.edmx"));
        server.start();
        try
        {
            String serviceRoot = "http://127.0.0.1:" + server.getPort() + "/odata/";
            File libraries = m_folder.newFolder("libs");
            IRISImportWizard wizard = wizardOn(serviceRoot + "$metadata", 2);
            onScreen(() -> ((JCheckBox) wizard.getDisplayComponent("GenerateSeperateComponents")).doClick());
            next(wizard, 1);
            onScreen(() -> GenericDialogHelper.setFieldValue(null, wizard, "ComponentBaseLocation", libraries.getPath()));
            assertEquals(serviceRoot, GenericDialogHelper.getFieldValue(wizard, "ServiceRootUri"));
            onScreen(() -> assertTrue(wizard.finishPressed()));
            Thread.sleep(300);

            assertTrue(m_messages.toString(), m_messages.contains("The generation of 1 library projects has been successful!"));
            FormContext library = new FormContext();
            new XmlSerialiser().readProject(library, new File(libraries, "verCustomer_Input/verCustomer_Input.ifp").getPath(), null, null, false);
            assertEquals("Y", library.getProject().getAttribute("ProjectType"));
            assertEquals(serviceRoot, ((ODataSource) library.getEntity("T24", ODataSource.class)).getAttribute("ServiceRootUri"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void importsWithAnExistingSourceChosenInItsChooser() throws Exception
    {
        FormContext context = m_ide.getFormContext();
        ODataSource source = new ODataSource(context);
        source.setName("BankSource");
        source.setAttribute("EDMXFileName", DIR + "bank.edmx");
        context.getProject().getDataMapping().addChild(source);
        IRISImportWizard wizard = startWizard();
        next(wizard, 1);
        onScreen(() -> {
            ((GenericDialog.ButtonGroupPanel) wizard.getDisplayComponent("SourceType")).getButtons().get(0).doClick();
            assertTrue(wizard.isShown((JComponent) wizard.getDisplayComponent("ODataSource")));
            wizard.choose("ODataSource", source);
        });
        assertEquals(DIR + "bank.edmx", GenericDialogHelper.getFieldValue(wizard, "EDMXFileName"));
        // EDMX, entity sets, generation options, import details, data store, rule definitions (no integration step)
        next(wizard, 6);
        assertEquals(IRISImportWizard.STEP_SUMMARY, wizard.getCurrentStepName());
        onScreen(() -> assertTrue(wizard.finishPressed()));
        Thread.sleep(300);

        assertEquals(1, context.getEntitiesListByLookupClass(ODataSource.class).size());
        assertFalse(context.getEntitiesListByLookupClass(InvokeIRISRule.class).isEmpty());
        for (InvokeIRISRule rule : context.getEntitiesListByLookupClass(InvokeIRISRule.class))
        {
            assertEquals("BankSource", rule.getAttribute("IRISSource"));
        }
    }

    @Test
    public void marksTheEntitySetThatAllowsEveryActionAlsoWhenSorted() throws Exception
    {
        IRISImportWizard wizard = wizardOn(DIR + "bank.edmx", 1);
        onScreen(() -> {
            IRISServiceTable table = (IRISServiceTable) wizard.getDisplayComponent("RequiredEntitySets");
            table.getRowSorter().toggleSortOrder(1);
            table.getRowSorter().toggleSortOrder(1);
            for (int row = 0; row < table.getRowCount(); row++)
            {
                java.awt.Component cell = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
                assertEquals(table.getValueAt(row, 1).toString(), "enqCustomers".equals(table.getValueAt(row, 1)),
                    java.awt.Color.pink.equals(cell.getBackground()));
            }
        });
    }

    @Test
    public void refusesToGoOnWithoutAReadableEdmxOrAnEntitySet() throws Exception
    {
        IRISImportWizard wizard = startWizard();
        next(wizard, 1);
        onScreen(() -> {
            GenericDialogHelper.setFieldValue(null, wizard, "EDMXFileName", DIR + "missing.edmx");
            assertFalse(wizard.next());
            GenericDialogHelper.setFieldValue(null, wizard, "EDMXFileName", DIR + "bank.edmx");
            assertTrue(wizard.next());
            ((javax.swing.JButton) wizard.getDisplayComponent("UnSelectAllEntitySets")).doClick();
            assertFalse(wizard.next());
        });
        assertTrue(m_messages.get(0), m_messages.get(0).startsWith("An error occurred whilst processing the EDMX file:"));
        assertTrue(m_messages.get(1), m_messages.get(1).startsWith("Please selected one or more entity sets"));
        assertEquals(IRISImportWizard.STEP_ENTITY_SET, wizard.getCurrentStepName());
    }

    @Test
    public void leavesALibraryProjectThatCannotBeReadAsItWasAndReportsIt() throws Exception
    {
        ODataServer server = new ODataServer(0, new File(DIR + "customers.edmx"));
        server.start();
        try
        {
            File libraries = m_folder.newFolder("libs");
            File existing = new File(libraries, "verCustomer_Input/verCustomer_Input.ifp");
            existing.getParentFile().mkdirs();
            Files.write(existing.toPath(), "not a project".getBytes(StandardCharsets.UTF_8));
            IRISImportWizard wizard = wizardOn("http://127.0.0.1:" + server.getPort() + "/odata/$metadata", 2);
            onScreen(() -> ((JCheckBox) wizard.getDisplayComponent("GenerateSeperateComponents")).doClick());
            next(wizard, 1);
            onScreen(() -> GenericDialogHelper.setFieldValue(null, wizard, "ComponentBaseLocation", libraries.getPath()));
            onScreen(() -> assertTrue(wizard.finishPressed()));
            Thread.sleep(300);

            assertEquals("not a project", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
            assertTrue(m_messages.toString(), m_messages.get(0).startsWith("The generation of the following library projects failed:"));
            assertTrue(m_messages.toString(), m_messages.contains("The generation of 0 library projects has been successful!"));
        }
        finally
        {
            server.stop();
        }
    }
}
