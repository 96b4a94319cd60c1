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
import com.fendenor.connect.integration.iris.utils.IRISHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * R10: the InvokeIRISRules of src/test/resources/iris/customers.ifp run by the stand-in engine against
 * the stand-in OData back-end, through a custom HTTP client named by fendenor.options.irisHttpClientClass.
 */
public class InvokeIRISRuleTest
{
    /** The custom HTTP client: records each request it builds. */
    public static class RecordingClient extends IRISHttpClient
    {
        static final List<String> s_requests = Collections.synchronizedList(new ArrayList<String>());

        public RecordingClient(int p_timeout)
        {
            super(p_timeout);
        }

        @Override
        public HttpUriRequest getRequest(FormSession p_session, String p_url, UxpHttpClient.EHttpMethod p_method, HttpEntity p_entity, IndexList p_headers)
        {
            HttpUriRequest request = super.getRequest(p_session, p_url, p_method, p_entity, p_headers);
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
}
