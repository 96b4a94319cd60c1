package com.fendenor.connect.integration.ofsml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.acquire.backend.ofsml.OFSMLServer;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** src/test/resources/xml/ofsml.ifp run by the stand-in engine against the stand-in OFSML server. */
public class OFSMLMapperRuleTest
{
    /** Runs the project's startup rules with its OFSML source pointed at the port. */
    private static boolean run(int p_port, FormSession[] p_session) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, "src/test/resources/xml/ofsml.ifp", null, null, false);
        ((XMLDataSource) context.getEntity("OFSMLServer", XMLDataSource.class)).setAttribute("Port", String.valueOf(p_port));
        p_session[0] = new FormSession(context);
        return RulesEngine.runProjectStartupRules(context, context.getProject(), p_session[0], false, false, -1);
    }

    @Test
    public void writeThenReadPutsTheServersReplyInTheDataItems() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            new Thread(new OFSMLServer(socket)).start();
            FormSession[] session = new FormSession[1];
            assertTrue(run(socket.getLocalPort(), session));
            // name and city were cleared after the Write; Write then Read got them back from the server
            SessionDictionary data = session[0].getSessionDictionary();
            assertEquals("42", data.getPropertyValue("Customer.Id"));
            assertEquals("Ann Smith", data.getPropertyValue("Customer.Name"));
            assertEquals("Leeds", data.getPropertyValue("Customer.City"));
        }
    }

    @Test(timeout = 20000)
    public void aServerThatClosesTheConnectionStopsTheRulesAtOnce() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            new Thread(() -> {
                try (Socket client = socket.accept())
                {
                    client.getInputStream().read(new byte[4]);
                }
                catch (IOException ex)
                {
                    // the test fails on its own
                }
            }).start();
            FormSession[] session = new FormSession[1];
            assertFalse(run(socket.getLocalPort(), session));
            assertEquals("Ann Smith", session[0].getSessionDictionary().getPropertyValue("Customer.Name"));
        }
    }

    @Test
    public void noServerAnsweringStopsTheRules() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        FormSession[] session = new FormSession[1];
        assertFalse(run(port, session));
        // the rules after the failed Write did not run
        assertEquals("Ann Smith", session[0].getSessionDictionary().getPropertyValue("Customer.Name"));
    }
}
