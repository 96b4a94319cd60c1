package com.fendenor.connect.securitymodel;

import static org.junit.Assert.assertEquals;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import org.junit.Test;

/**
 * security.ifp builds a model with SecurityModelRule, then asks the SECURITY_MODEL and
 * SECURITY_MODEL_SIMPLE system words; the answers land in Access.*.
 */
public class SecurityModelTest
{
    /** Runs the project's startup rules, with the named rule's attributes changed first (rule, name, value, ...). */
    private static SessionDictionary run(String... p_ruleAttrValue) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, "src/test/resources/securitymodel/security.ifp", null, null, false);
        for (int i = 0; i < p_ruleAttrValue.length; i += 3)
        {
            ((Rule) context.getProject().getRules().getChildWithName(p_ruleAttrValue[i])).setAttribute(p_ruleAttrValue[i + 1],
                p_ruleAttrValue[i + 2]);
        }
        FormSession session = new FormSession(context);
        RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1);
        return session.getSessionDictionary();
    }

    /** Loaded, Loan, LoanLookup, LoanCreate, CustomerLookup, Failed as one line. */
    private static String access(SessionDictionary p_data)
    {
        StringBuilder result = new StringBuilder();
        for (String item : new String[] {"Loaded", "Loan", "LoanLookup", "LoanCreate", "CustomerLookup", "Failed"})
        {
            result.append(item).append('=').append(p_data.getPropertyValue("Access." + item)).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void modelFromNestedDataItems() throws Exception
    {
        assertEquals("Loaded=Y Loan=SVC_LOAN LoanLookup=TXN_LOOKUP LoanCreate= CustomerLookup=Y Failed=null", access(run()));
    }

    @Test
    public void modelFromDataGroupAndFromFlatDataItems() throws Exception
    {
        String granted = "Loaded=Y Loan=SVC_LOAN LoanLookup= LoanCreate=TXN_CREATE CustomerLookup=Y Failed=null";
        assertEquals(granted, access(run("Security model", "InputType", "Input Data Group")));
        assertEquals(granted, access(run("Security model", "ServiceDataItem", "Grant[A].service", "Security model",
            "OperationDataItem", "Grant[A].operation")));
    }

    @Test
    public void modelFromXmlFileCarriesTheServiceToRowsWithoutOne() throws Exception
    {
        assertEquals("Loaded=Y Loan=SVC_LOAN LoanLookup=TXN_LOOKUP LoanCreate=TXN_CREATE CustomerLookup=N Failed=null",
            access(run("Security model", "InputType", "Input File")));
    }

    @Test
    public void accessAllAreasConditionGrantsEverythingBeforeAnyInputIsRead() throws Exception
    {
        assertEquals("Loaded=Y Loan=SVC_LOAN LoanLookup=TXN_LOOKUP LoanCreate=TXN_CREATE CustomerLookup=Y Failed=null",
            access(run("Role", "FromValue", "admin", "Security model", "InputType", "Unknown")));
    }

    @Test
    public void unknownInputTypeBadItemNameOrMissingFileStoreNoModel() throws Exception
    {
        String refused = "Loaded=N Loan= LoanLookup= LoanCreate= CustomerLookup=N Failed=Y";
        assertEquals(refused, access(run("Security model", "InputType", "Unknown")));
        assertEquals(refused, access(run("Security model", "ServiceDataItem", "Svc.name")));
        assertEquals(refused, access(run("Security model", "InputType", "Input File", "Security model", "InputFile", "missing.xml")));
    }
}
