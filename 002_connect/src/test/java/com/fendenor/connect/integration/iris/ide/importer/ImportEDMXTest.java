package com.fendenor.connect.integration.iris.ide.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.acquire.backend.odata.ODataServer;
import com.acquire.example.RulesExample;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.CustomDataType;
import com.acquire.intelligentforms.entities.DataStructure;
import com.acquire.intelligentforms.entities.FormList;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.Question;
import com.acquire.intelligentforms.entities.presentation.PresentationType;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule.IRISAction;
import com.fendenor.connect.integration.iris.rules.ODataSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.odata4j.edm.EdmEntitySet;

/**
 * ImportEDMX on src/test/resources/iris/bank.edmx (Customers with a navigation property,
 * Accounts, enqCustomers, Errors) into bank-source.ifp.
 */
public class ImportEDMXTest
{
    private static final String DIR = "src/test/resources/iris/";

    private static FormContext read(String p_file) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, p_file, null, null, false);
        return context;
    }

    private static GenericAttributeNode entity(FormContext p_context, String p_name, Class<?> p_class)
    {
        GenericAttributeNode entity = (GenericAttributeNode) p_context.getEntity(p_name, p_class);
        assertNotNull(p_name, entity);
        return entity;
    }

    @Test
    public void mainWritesTheListsTypesAndStructures() throws Exception
    {
        File target = File.createTempFile("bank", ".ifp");
        target.deleteOnExit();
        ImportEDMX.main(new String[] { DIR + "bank.edmx", DIR + "bank-source.ifp", target.getPath() });
        FormContext context = read(target.getPath());

        entity(context, "Branch.Code", Property.class);
        assertEquals(2, entity(context, "ODataLists.EdmBoolean", FormList.class).getChildren().size());
        assertEquals("Decimal", entity(context, "ODataTypes.EdmDecimal", CustomDataType.class).getAttribute("DataType"));
        PropertyGroup customer = (PropertyGroup) entity(context, "Bank_Customer", DataStructure.class);
        assertEquals("CustomerCode", customer.getAttribute("ODataKey"));
        assertEquals("true", ((Property) customer.getChildWithName("CustomerCode")).getAttribute("ODataKey"));
        Property limit = (Property) customer.getChildWithName("Limit");
        assertEquals(Arrays.asList("ODataTypes.EdmDecimal", "Y", "Limit", "Edm.Decimal", "Y"), Arrays.asList(limit.getDataTypeName(),
            limit.getAttribute("ODataUsed"), limit.getAttribute("ODataName"), limit.getAttribute("ODataType"), limit.getAttribute("ODataNullable")));
        assertEquals("N", ((Property) customer.getChildWithName("Name")).getAttribute("ODataNullable"));
        assertEquals("ODataLists.EdmBoolean", ((Property) customer.getChildWithName("Active")).getDataTypeName());
        PropertyGroup address = (PropertyGroup) customer.getChildWithName("Customer_Address");
        assertEquals("Bank_Address", address.getLinkedStructureName());
        assertNotNull(address.getChildWithName("Town"));
        PropertyGroup accounts = (PropertyGroup) customer.getChildWithName("Accounts");
        assertEquals(Integer.MAX_VALUE, accounts.getMaxInstances());
        assertNotNull(accounts.getChildWithName("Balance"));
    }

    @Test
    public void entitySetsGetTheActionsTheirTypesAllow() throws Exception
    {
        Map<String, List<IRISAction>> actions = new LinkedHashMap<String, List<IRISAction>>();
        for (Map.Entry<EdmEntitySet, List<IRISAction>> set : details(new ImportEDMX()).entrySet())
        {
            actions.put(set.getKey().getName(), set.getValue());
        }
        List<IRISAction> versionActions = new ArrayList<IRISAction>(Arrays.asList(IRISAction.values()));
        versionActions.remove(IRISAction.LIST);
        assertEquals(Arrays.asList("Customers", "Accounts", "enqCustomers", "Errors"), new ArrayList<String>(actions.keySet()));
        assertEquals(versionActions, actions.get("Customers"));
        assertEquals(Collections.singletonList(IRISAction.LIST), actions.get("Accounts"));
        versionActions.add(IRISAction.LIST);
        assertEquals(versionActions, actions.get("enqCustomers"));
    }

    @Test
    public void anUnreadableEdmxGivesNoEntitySets() throws Exception
    {
        FileInputStream closed = new FileInputStream(DIR + "bank.edmx");
        closed.close();
        assertTrue(new ImportEDMX().getEntityContainerDetails("closed", closed).isEmpty());
    }

    @Test
    public void aWrongArgumentCountPrintsTheUsageAndExits1() throws Exception
    {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), ImportEDMX.class.getName(), DIR + "bank.edmx").redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("Usage: java " + ImportEDMX.class.getName() + " [source edmx file] [source ifp file] [target ifp file]"));
    }

    private static Map<EdmEntitySet, List<IRISAction>> details(ImportEDMX p_importer) throws Exception
    {
        try (FileInputStream edmx = new FileInputStream(DIR + "bank.edmx"))
        {
            return p_importer.getEntityContainerDetails("bank.edmx", edmx);
        }
    }

    /** Imports Customers (INPUT, GET) and Accounts (LIST) with the data store (or not), the integration and the process into the source project. */
    private static FormContext importWithProcess(boolean p_dataStore, boolean p_asComponents, String p_serviceRoot) throws Exception
    {
        ImportEDMX importer = new ImportEDMX();
        Map<EdmEntitySet, List<IRISAction>> selected = new HashMap<EdmEntitySet, List<IRISAction>>();
        for (EdmEntitySet set : details(importer).keySet())
        {
            if (set.getName().equals("Customers"))
                selected.put(set, Arrays.asList(IRISAction.INPUT, IRISAction.GET));
            else if (set.getName().equals("Accounts"))
                selected.put(set, Collections.singletonList(IRISAction.LIST));
        }
        IRISImportData options = new IRISImportData(true, "Lists", true, "ODataLists", true, "Data Types", true, "ODataTypes", true, p_dataStore,
            null, false, null, false, true, "BankService", Collections.singletonMap("ServiceRootUri", p_serviceRoot), true, p_asComponents,
            true, false, true, "Errors", selected, false, true, true, "Auto");
        FormContext context = read(DIR + "bank-source.ifp");
        assertTrue(importer.performImport(context, options));
        return context;
    }

    @Test
    public void performImportGeneratesTheDataStoreSourceAndProcess() throws Exception
    {
        FormContext context = importWithProcess(true, false, "http://127.0.0.1:1/odata");

        PropertyGroup customer = (PropertyGroup) entity(context, "Bank.Customers.Customer", PropertyGroup.class);
        assertEquals(Arrays.asList("Bank_Customer", "CustomerCode", "Customer"),
            Arrays.asList(customer.getLinkedStructureName(), customer.getAttribute("ODataKey"), customer.getAttribute("ODataName")));
        entity(context, "Bank.Customers.count", Property.class);
        entity(context, "Bank.Accounts.Filter.FilterString", Property.class);
        assertEquals(Integer.MAX_VALUE, ((PropertyGroup) entity(context, "Bank.Accounts.Results.Account", PropertyGroup.class)).getMaxInstances());
        assertEquals("Bank_Errors", ((PropertyGroup) entity(context, "Result", PropertyGroup.class)).getLinkedStructureName());
        entity(context, "Result.OverallResult", Property.class);
        assertEquals("bank.edmx", entity(context, "BankService", ODataSource.class).getAttribute("EDMXFileName"));
        entity(context, "BankService", PresentationType.class);

        GenericAttributeNode get = entity(context, "Invoke IRIS action get for Customers", InvokeIRISRule.class);
        assertEquals(Arrays.asList("BankService", "GET", "Customers", "Bank.Customers.Customer", "Result", "Y"),
            Arrays.asList(get.getAttribute("IRISSource"), get.getAttribute("IRISAction"), get.getAttribute("ResourcePath"),
                get.getAttribute("TargetDataGroup"), get.getAttribute("ResultsDataGroup"), get.getAttribute("StoreCountValue")));
        assertEquals("get", get.getParent().getAttribute("ActionCommand"));
        GenericAttributeNode list = entity(context, "Invoke IRIS action list for Accounts", InvokeIRISRule.class);
        assertEquals("Bank.Accounts.Results.Account[C]", list.getAttribute("TargetDataGroup"));
        assertEquals("$$Bank.Accounts.Filter.FilterString$", list.getAttribute("Filter"));
        assertEquals("Y", ((Question) entity(context, "BankService.Customers", Phase.class)
            .getChildWithAttribute("PropertyKey", "Bank.Customers.Customer.CustomerCode")).getAttribute("Mandatory"));
    }

    @Test
    public void processWithoutTheDataStoreMakesNoProcessItems() throws Exception
    {
        FormContext context = importWithProcess(false, false, "http://127.0.0.1:1/odata");
        entity(context, "BankService", ODataSource.class);
        assertNull(context.getEntity("Invoke IRIS action get for Customers", InvokeIRISRule.class));
    }

    @Test
    public void generatedComponentRulesReachTheODataServer() throws Exception
    {
        ODataServer server = new ODataServer(0, new File(DIR + "bank.edmx"));
        server.start();
        try
        {
            File project = File.createTempFile("bank-components", ".ifp");
            project.deleteOnExit();
            new XmlSerialiser().writeProject(importWithProcess(true, true, "http://127.0.0.1:" + server.getPort() + "/odata"), project.getPath(), null, null);

            // As the rules example does: load the project, run its startup rules, enter the processes' phases.
            FormContext context = read(project.getPath());
            FormSession session = new FormSession(context);
            assertTrue(RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1));
            session.setWorker(new Worker(session));
            session.getSessionDictionary().setPropertyValue("Bank.Customers.Customer.CustomerCode", "200");
            session.getSessionDictionary().setPropertyValue("Bank.Customers.Customer.Name", "ANN");
            RulesExample.enterPhase(session, "Customers-Authorise.Initialise");
            assertEquals("1", session.getSessionDictionary().getPropertyValue("Result.OverallResult"));

            session.getSessionDictionary().deletePropertyGroup("Bank.Customers.Customer[A]");
            session.getSessionDictionary().setPropertyValue("Bank.Customers.Customer.CustomerCode", "200");
            RulesExample.enterPhase(session, "Customers-Get.Initialise");
            assertEquals("ANN", session.getSessionDictionary().getPropertyValue("Bank.Customers.Customer.Name"));
            assertEquals("LDN", session.getSessionDictionary().getPropertyValue("Branch.Code"));
        }
        finally
        {
            server.stop();
        }
    }
}
