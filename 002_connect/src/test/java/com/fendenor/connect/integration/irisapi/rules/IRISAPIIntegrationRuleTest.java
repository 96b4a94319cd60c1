package com.fendenor.connect.integration.irisapi.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.backend.irisapi.IRISAPIBackendServer;
import com.acquire.example.RulesExample;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.AcquireCalendar;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The IRIS API rules of src/test/resources/irisapi/customers.ifp run by the stand-in engine against the stand-in back-end. */
public class IRISAPIIntegrationRuleTest
{
    private static IRISAPIBackendServer s_server;
    private static String s_host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        s_server = new IRISAPIBackendServer(port);
        s_server.start();
        s_host = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer()
    {
        s_server.stop();
    }

    /** Loads the project pointed at the test's server, sets the named rules' attributes, runs the startup rules. */
    private static FormSession runStartupRules(String... p_ruleAttrValue) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, "src/test/resources/irisapi/customers.ifp", null, null, false);
        ((IRISAPIDataSource) context.getEntity("PartyAPI", IRISAPIDataSource.class)).setAttribute("APIHost", s_host);
        for (int i = 0; i < p_ruleAttrValue.length; i += 3)
        {
            ((Rule) context.getEntity(p_ruleAttrValue[i], Rule.class)).setAttribute(p_ruleAttrValue[i + 1], p_ruleAttrValue[i + 2]);
        }
        FormSession session = new FormSession(context);
        assertTrue(RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1));
        return session;
    }

    @Test
    public void readsTheRecordIntoTheOutputGroupWithCompactDatesConverted() throws Exception
    {
        SessionDictionary data = runStartupRules().getSessionDictionary();
        assertEquals("200", data.getPropertyValue("ErrorCode"));
        assertEquals("success", data.getPropertyValue("CustomerOut.header.status"));
        // "19800102" into a Date item: the ISO form fails, the T24 date form reads it
        Object birthDate = data.getPropertyValue("CustomerOut.body.birthDate");
        assertTrue(birthDate instanceof AcquireCalendar);
        assertEquals("1980-01-02T00:00:00", birthDate.toString());
        assertEquals("2021-03-01T00:00:00", data.getPropertyValue("CustomerOut.body.accounts[2].openDate").toString());
        assertEquals("1 High Street", data.getPropertyValue("CustomerOut.body.address.street"));
    }

    @Test
    public void writesTheRecordsWithCompactDates() throws Exception
    {
        String id = (String) runStartupRules().getSessionDictionary().getPropertyValue("CustomerOut.header.id");
        try (Scanner in = new Scanner(new URL(s_host + "/v1.0.0/party/customers/" + id).openStream(), "UTF-8"))
        {
            JSONObject body = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("body");
            assertEquals("Ann Jones", body.getString("name"));
            assertEquals("19800102", body.getString("birthDate"));
            assertEquals("091500", body.getString("callTime"));
            assertEquals("20190601", body.getJSONObject("address").getString("moveDate"));
            assertEquals(2, body.getJSONArray("accounts").length());
            assertEquals("20210301", body.getJSONArray("accounts").getJSONObject(1).getString("openDate"));
        }
    }

    @Test
    public void businessErrorsGoOntoTheItemsNamedByFieldIndexAndProperty() throws Exception
    {
        FormSession session = runStartupRules("Create without body", "RuleDisabled", "Y");
        RulesExample.enterPhase(session, "Customer.Errors");
        SessionDictionary data = session.getSessionDictionary();
        assertEquals("400", data.getPropertyValue("ErrorCode"));
        assertEquals("Invalid value 02/01/1980, expected yyyyMMdd", data.getDataItemAttributeValue("CustomerIn.body.birthDate", "ErrorMessage"));
        assertEquals("Invalid value June 2019, expected yyyyMMdd", data.getDataItemAttributeValue("CustomerIn.body.address.moveDate", "ErrorMessage"));
        // "accounts[1].openDate" is the second instance
        assertEquals("Invalid value 2021-02-30, expected yyyyMMdd", data.getDataItemAttributeValue("CustomerIn.body.accounts[2].openDate", "ErrorMessage"));
        assertNull(data.getDataItemAttributeValue("CustomerIn.body.accounts[1].openDate", "ErrorMessage"));
    }

    @Test
    public void systemErrorRaisesTheRulesErrorWithTheMessageItem() throws Exception
    {
        FormSession session = runStartupRules();
        try
        {
            RulesExample.enterPhase(session, "Customer.Errors");
            fail();
        }
        catch (RuleException e)
        {
            assertEquals("The request has no body", e.getMessage());
            assertEquals("400", e.getErrorCode());
        }
    }

    @Test
    public void errorItemListsNotMatchingTheCodesLeaveTheCodeUnmappedAndRaiseTheHttpError() throws Exception
    {
        FormSession session = runStartupRules("Create with bad dates", "AdditionalHTTPCodesToParse", "400,404");
        try
        {
            RulesExample.enterPhase(session, "Customer.Errors");
            fail();
        }
        catch (RuleException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP status 400: {\"error\":{\"type\":\"BUSINESS\""));
        }
    }

    @Test
    public void businessErrorsWithoutAnErrorFieldItemAreNotMapped() throws Exception
    {
        FormSession session = runStartupRules("Create without body", "RuleDisabled", "Y", "Create with bad dates", "ErrorFieldDataItemName", null);
        RulesExample.enterPhase(session, "Customer.Errors");
        SessionDictionary data = session.getSessionDictionary();
        assertEquals("400", data.getPropertyValue("ErrorCode"));
        assertNull(data.getDataItemAttributeValue("CustomerIn.body.birthDate", "ErrorMessage"));
    }
}
