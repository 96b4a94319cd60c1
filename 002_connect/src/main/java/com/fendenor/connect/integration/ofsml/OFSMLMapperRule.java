/*
 * Configures an integration rule based on XMLMapperRule: it registers its display name, supplies
 * the OFSMLMapperSerialiser, and before each evaluation stores "Y" or "N" in the
 * IS_WRITE_THEN_READ session variable. The value is "Y" only when the Operation attribute is
 * exactly "Write then Read". OFSMLDataConnection.initialise reads this variable to decide whether
 * to keep the socket reply.
 */
package com.fendenor.connect.integration.ofsml;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.xml.XMLMapperSerialiser;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IIntegrationRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.XMLMapperRule;

public class OFSMLMapperRule extends XMLMapperRule implements IRule, IIntegrationRule, ICustomRule {
    public static final String CLASSNAME = "OFSML Integration Rule";
    /**
     * Shared with OFSMLDataConnection, which reads the flag under this same name.
     */
    public static final String IS_WRITE_THEN_READ_VAR_NAME = "IS_WRITE_THEN_READ";

    static
    {
      //Register the display name of this rule class
      setClassDisplayName("OFSML Integration Rule", "OFSML Integration Rule");
    }

    public static String getClassIdentifier()
    {
      return CLASSNAME;
    }

    public OFSMLMapperRule(FormContext p_formContext)
    {
      super(p_formContext);
    }

    protected XMLMapperSerialiser getSerialiser(FormSession p_formSession)
    {
      // The session argument is unused, and the serialiser comes from a static accessor.
      return OFSMLMapperSerialiser.getXMLMapperSerialiser();
    }

    @Override
    public int evaluate(FormSession p_formSession) throws Exception
    {
      //Take value Operation attribute and store value to variable IS_WRITE_THEN_READ
      p_formSession.setVariable(IS_WRITE_THEN_READ_VAR_NAME, "Write then Read".equals(getAttribute("Operation")) ? "Y" : "N");
      // The flag is written before the superclass evaluation, so anything that reads it during
      // that evaluation sees this operation's value.
      return super.evaluate(p_formSession);
    }

}
