package com.fendenor.connect.integration.iris.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.backend.odata.ODataServer;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.RuleList;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;
import com.fendenor.connect.FendenorOptions;
import com.fendenor.connect.integration.iris.serialiser.IRISSerialiser;
import com.fendenor.connect.integration.iris.serialiser.XMLIRISSerialiser;
import com.fendenor.connect.integration.iris.utils.IRISHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The InvokeIRISRules of src/test/resources/iris/customers.ifp run by the stand-in engine against
 * the stand-in OData back-end, through a custom HTTP client named by fendenor.options.irisHttpClientClass.
 */
public class InvokeIRISRuleTest
{
    /** The custom HTTP client: records each request it builds. */
    public static class RecordingClient extends IRISHttpClient
    {
        static final List<String> s_requests = Collections.synchronizedList(new ArrayList<String>());
        /** How long each request waits before it is sent, in milliseconds. */
        static volatile long s_delay;

        public RecordingClient(int p_timeout)
        {
            super(p_timeout);
        }

        @Override
        public HttpUriRequest getRequest(FormSession p_session, String p_url, UxpHttpClient.EHttpMethod p_method, HttpEntity p_entity, IndexList p_headers)
        {
            HttpUriRequest request = super.getRequest(p_session, p_url, p_method, p_entity, p_headers);
            try
            {
                Thread.sleep(s_delay);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            s_requests.add(request.getMethod() + " " + request.getURI() + (request.containsHeader("If-Match") ? " If-Match" : ""));
            return request;
        }
    }

    private static ODataServer s_server;
    private static String s_root;
    private static SessionDictionary s_data;

    @BeforeClass
    public static void runProject() throws Exception
    {
        System.setProperty(FendenorOptions.PROP_IRIS_HTTP_CLIENT_CLASS, RecordingClient.class.getName());
        s_server = new ODataServer(0, new File("src/test/resources/iris/customers.edmx"));
        s_server.start();
        s_root = "http://127.0.0.1:" + s_server.getPort() + "/odata";
        FormSession session = load();
        assertTrue(RulesEngine.runProjectStartupRules(session.getFormContext(), session.getFormContext().getProject(), session, false, false, -1));
        s_data = session.getSessionDictionary();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        s_server.stop();
    }

    /** The demo project with its sources pointed at the test's server. */
    private static FormSession load() throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, "src/test/resources/iris/customers.ifp", null, null, false);
        for (ODataSource source : context.getEntitiesListByLookupClass(ODataSource.class))
        {
            source.setAttribute("ServiceRootUri", s_root);
        }
        return new FormSession(context);
    }

    private static Object value(String p_name)
    {
        return s_data.getPropertyValue(p_name);
    }

    @Test
    public void inputSendsEachInstanceAndTheServerStoresIt()
    {
        assertEquals("1", value("InputOutcome.OverallResult"));
        assertEquals("BOB & CO", value("AllCustomers[2].Mnemonic"));
        assertEquals("2500.5", value("AllCustomers[1].Limit").toString());
        assertTrue(RecordingClient.s_requests.contains("POST " + s_root + "/verCustomer_Input(%27102%27)"));
    }

    @Test
    public void rejectedInputPutsTheErrorsInTheResultGroupAndOnTheItems()
    {
        assertEquals("0", value("BadOutcome.OverallResult"));
        assertEquals("MISSING", value("BadOutcome.Messages[1].Code"));
        assertEquals("Customer.Limit", value("BadOutcome.Messages[2].Info"));
        assertEquals("Mnemonic is mandatory", s_data.getDataItemAttributeValue("BadCustomer.Mnemonic", "ErrorMessage"));
        assertEquals("Limit must be a number", s_data.getDataItemAttributeValue("BadCustomer.Limit", "ErrorMessage"));
    }

    @Test
    public void getReadsTheEntityAndStoresItsETagThatTheUpdateSends()
    {
        assertEquals("1000", value("Customer.Sector"));
        assertEquals("W/\"1\"", value("Customer.ETag"));
        assertTrue(RecordingClient.s_requests.contains("POST " + s_root + "/verCustomer_Input(%27101%27) If-Match"));
        assertEquals("99", value("AllCustomers[2].Limit").toString());
    }

    @Test
    public void listRunsBothTargetsAsynchronouslyWithTheCount()
    {
        assertEquals("101", value("SectorA[2].CustomerCode"));
        assertEquals("103", value("SectorB[2].CustomerCode"));
        assertEquals(2, s_data.getLastInstance("SectorB"));
        assertEquals("2", value("ListCount"));
        assertTrue(RecordingClient.s_requests.contains("GET " + s_root + "/verCustomer_Input?$inlinecount=allpages&$filter=Sector%20eq%20%271000%27"));
    }

    @Test
    public void deleteRemovesTheEntity()
    {
        assertEquals("1", value("DeleteOutcome.OverallResult"));
        assertTrue(RecordingClient.s_requests.contains("DELETE " + s_root + "/verCustomer_Input(%27103%27)/delete"));
        assertEquals(3, s_data.getLastInstance("AllCustomers"));
    }

    @Test
    public void jsonEngineReadsEachListItemIntoItsOwnInstance()
    {
        assertEquals("100", value("SectorJ[1].CustomerCode"));
        assertEquals("101", value("SectorJ[2].CustomerCode"));
        assertEquals("2", value("JsonCount"));
        // a GET into a group whose name has three characters
        assertEquals("CAT", value("Got[1].Mnemonic"));
    }

    @Test
    public void customEngineReadsTheODataFourValueArray()
    {
        assertEquals("102", value("AllCustomers[3].CustomerCode"));
        assertEquals("CAT", value("AllCustomers[3].Mnemonic"));
    }

    @Test
    public void jsonEnginesReadNestedGroupsIntoTheirOwnInstances()
    {
        assertEquals("1 HIGH ST", value("RichGot.Address.Street"));
        assertEquals("INK", value("RichGot.Orders[2].Item"));
        assertEquals("1 HIGH ST", value("RichList.Address.Street"));
        assertEquals("INK", value("RichList.Orders[2].Item"));
    }

    /** Reads an entry with the given properties into the group, with the XML engine, as IRISConnection hands a reply on. */
    private static void read(FormSession p_session, String p_group, String p_properties) throws Exception
    {
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><content type=\"application/xml\"><m:properties>"
            + p_properties + "</m:properties></content></entry>";
        new XMLIRISSerialiser().readOData(p_session.getSessionDictionary(), new IRISConnection(false).new IRISActionResponse(s_root, entry, 200,
            new HashMap<String, String>()), new IRISSerialiser.DataStoreLocations(p_group, null, null), new IRISConnection.IRISReadDataHandler());
    }

    @Test
    public void aLanguageCodeGroupGivesItsValueToTheItemItNames() throws Exception
    {
        FormSession session = load();
        read(session, "Got", "<d:Version_NameMvGroup><d:LanguageCode>GB</d:LanguageCode><d:Name>Ann Smith</d:Name></d:Version_NameMvGroup>");
        assertEquals("Ann Smith", session.getSessionDictionary().getPropertyValue("Got.Name"));
    }

    @Test
    public void unformattedAmountsKeepTheirThousandsAndTheirSign() throws Exception
    {
        FormSession session = load();
        session.setSystemVariable("!UNFORMAT_IRIS_AMOUNTS", "Y");
        read(session, "Customer", "<d:Limit>1,000</d:Limit>");
        assertEquals("1000", session.getSessionDictionary().getPropertyValue("Customer.Limit").toString());
        read(session, "Customer", "<d:Limit>-1.234,50</d:Limit>");
        assertEquals("-1234.5", session.getSessionDictionary().getPropertyValue("Customer.Limit").toString());
    }

    @Test(timeout = 10000)
    public void structuredFieldWithSizeZeroIsSentWhole() throws Exception
    {
        FormSession session = load();
        SessionDictionary data = session.getSessionDictionary();
        data.setPropertyValue("Noted.CustomerCode", "300");
        data.setPropertyValue("Noted.Mnemonic", "FAY");
        data.setPropertyValue("Noted.Notes", "CALL BACK");
        RulesEngine.evaluateRule(session, null, new RuleList(), (InvokeIRISRule) session.getFormContext().getEntity("Input noted customer", InvokeIRISRule.class), 1);
        assertEquals("CALL BACK", data.getPropertyValue("Noted.Notes"));
    }

    @Test
    public void unacceptableStatusAndUnloadableEngineRaiseTheRuleError() throws Exception
    {
        FormSession session = load();
        session.getSessionDictionary().setPropertyValue("Customer.CustomerCode", "101");
        session.getSessionDictionary().setPropertyValue("Customer.ETag", "W/\"0\"");
        for (String rule : new String[] { "Update customer", "Get customer" })
        {
            try
            {
                RulesEngine.evaluateRule(session, null, new RuleList(), (InvokeIRISRule) session.getFormContext().getEntity(rule, InvokeIRISRule.class), 1);
                fail(rule + " must fail");
            }
            catch (RuleException ex)
            {
                // a stale ETag gives 412, then a missing entity 404
                assertTrue(ex.getMessage(), ex.getMessage().contains(rule.startsWith("Update") ? "412" : "404"));
            }
            session.getSessionDictionary().setPropertyValue("Customer.CustomerCode", "999");
        }
        ((ODataSource) session.getFormContext().getEntity("CustomersBI", ODataSource.class)).setAttribute("ODataCustomEngineClass", "no.such.Engine");
        try
        {
            RulesEngine.evaluateRule(session, null, new RuleList(), (InvokeIRISRule) session.getFormContext().getEntity("List with the custom engine", InvokeIRISRule.class), 1);
            fail("the engine cannot be loaded");
        }
        catch (RuleException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to load Custom OData Engine Class: 'no.such.Engine'"));
        }
    }

    @Test
    public void asyncCallsThatOutlastTheThreadTimeoutRaiseTheTimeout() throws Exception
    {
        FormSession session = load();
        InvokeIRISRule rule = (InvokeIRISRule) session.getFormContext().getEntity("List two sectors", InvokeIRISRule.class);
        rule.setAttribute("ThreadTimeout", "200");
        RecordingClient.s_delay = 3000;
        try
        {
            RulesEngine.evaluateRule(session, null, new RuleList(), rule, 1);
            fail("the calls take longer than the thread timeout");
        }
        catch (RuleException ex)
        {
            assertEquals("Timeout after: 200 millis, for AsyncIRISInvokerTask - Invoking IRIS list for verCustomer_Input", ex.getMessage());
        }
        finally
        {
            RecordingClient.s_delay = 0;
        }
    }

    @Test
    public void moreTargetsThanResultGroupsPutTheOutcomeInTheFirstResultGroup() throws Exception
    {
        FormSession session = load();
        InvokeIRISRule rule = (InvokeIRISRule) session.getFormContext().getEntity("List two sectors", InvokeIRISRule.class);
        rule.setAttribute("RunAsync", "N");
        rule.setAttribute("TargetDataGroup", "SectorA,SectorB,SectorJ");
        rule.setAttribute("Filter", "Sector eq '1000',Sector eq '2000',Sector eq '1000'");
        rule.setAttribute("ResultsDataGroup", "InputOutcome,BadOutcome");
        assertEquals(1, RulesEngine.evaluateRule(session, null, new RuleList(), rule, 1));
        assertEquals("1", session.getSessionDictionary().getPropertyValue("InputOutcome.OverallResult"));
        assertEquals("101", session.getSessionDictionary().getPropertyValue("SectorJ[2].CustomerCode"));
    }

    @Test
    public void aFilterWithANestedFunctionCallStaysOneFilter() throws Exception
    {
        InvokeIRISRule rule = new InvokeIRISRule(new FormContext());
        rule.setAttribute("Filter", "substringof(tolower(Mnemonic),'ann') eq true,Sector eq '2000'");
        assertEquals(Arrays.asList("substringof(tolower(Mnemonic),'ann') eq true", "Sector eq '2000'"), rule.getFilterToApply(null, 2));
        rule.setAttribute("Filter", "substringof('(',Mnemonic) eq true,Sector eq '2000'");
        assertEquals(Arrays.asList("substringof('(',Mnemonic) eq true", "Sector eq '2000'"), rule.getFilterToApply(null, 2));
    }

    @Test
    public void aNewRuleWithoutAnActionVerifies()
    {
        FormContext context = new FormContext();
        InvokeIRISRule rule = new InvokeIRISRule(context);
        rule.setName("new");
        List<String> errors = new ArrayList<String>();
        rule.verifyAttributes(context, errors, new HashMap<Object, Object>());
        assertTrue(errors.toString(), errors.contains("new: IRIS Action is required."));
    }
}
