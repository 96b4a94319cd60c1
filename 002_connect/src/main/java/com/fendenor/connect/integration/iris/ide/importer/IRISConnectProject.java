package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ClassWrapperFactory;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.PresentationRoot;
import com.acquire.intelligentforms.entities.presentation.PresentationDefinition;
import com.acquire.intelligentforms.entities.presentation.PresentationType;
import com.acquire.intelligentforms.entities.presentation.html.waihtml.richhtml.RichHTMLPresentationType;
import com.acquire.intelligentforms.entities.presentation.util.PresentationUtility;
import com.acquire.intelligentforms.ide.mappingeditor.util.BaseConnectProject;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.acquire.util.StringUtils;

import java.util.Map;

import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;

/**
 * IRIS Connect project object, read from and written to a Connect project XML file.
 */
public class IRISConnectProject extends ConnectProject {

	// Map in which the EDM types are the keys and the Connect type names are the values.
	private Map<EdmSimpleType<?>, String> m_edmNameToConnectTypes = null;
	/**
	 * Keyed by fully qualified type name. It stays null until setLookupForStructuralTypes is
	 * called.
	 */
	private Map<String, EdmStructuralType> m_lookupForStructuralTypes = null;
	
	/**
	 * When not set, all types are generated.
	 */
	private boolean m_generateAllTypes = true; // Initialised to TRUE by default
	// No initialiser: updateRootNodesFromContext sets it during the super constructor.
	private PresentationRoot m_presentationRoot;
	
	public static final String CONNECT_TEXT_TYPE = "Text";
	public static final String CONNECT_NUMERIC_TYPE = "Number";
	public static final String CONNECT_DATE_TYPE = "Date";
	public static final String CONNECT_DECIMAL_TYPE = "Decimal";
	public static final String CONNECT_YESNO_TYPE = "YesNo List";

	/**
	 * IRISConnectProject constructor.
	 * @throws Exception
	 */
	public IRISConnectProject(String p_fileName) throws Exception {
		// Each project built from a file gets its own fresh FormContext, which readProject then
		// fills.
		super(new FormContext());
		
		XmlSerialiser serialiser = new XmlSerialiser();
		serialiser.readProject(getFormContext(),p_fileName,null,null,true);
        // Must follow readProject, so that the root nodes, including m_presentationRoot, come from
        // the project just loaded.
        updateRootNodesFromContext();
		
	}

	/* (non-Javadoc)
	 * @see com.acquire.intelligentforms.ide.mappingeditor.util.BaseConnectProject#updateRootNodesFromContext()
	 */
	protected void updateRootNodesFromContext() {
		super.updateRootNodesFromContext();
		// getOrCreatePresentation searches this root, so it has to be set before that method is
		// called.
		m_presentationRoot = getProject().getPresentationTypes();
	}

	
	/**
	 * IRISConnectProject constructor.
	 * @param p_context -- FormContext
	 */
	public IRISConnectProject(FormContext p_context) {
		super(p_context);
	}

	
	/**
	 * Writes the Connect project to disk.
	 * @param p_fileName -- String
	 * @throws Exception
	 */
	public void write(String p_fileName) throws Exception {
		XmlSerialiser serialiser = new XmlSerialiser();
		serialiser.writeProject(getFormContext(), p_fileName, null, null);
	}


	protected void setEdmTypesLookup(Map<EdmSimpleType<?>, String> p_edmNameToConnectTypes) {
		m_edmNameToConnectTypes = p_edmNameToConnectTypes;
	}

	/**
	 * Retrieves the Connect Type associated with a given EDM Type. 
	 * If no mapping has been specified for a given EDM Type, the returned value defaults to "Text".
	 *
	 * @param p_edmType -- EdmSimpleType<?>
	 * @return String
	 */
	public String getConnectTypeNameForEDMType(EdmSimpleType<?> p_edmType) {
        String connectTypeName = null;

        if (m_edmNameToConnectTypes != null) {
            connectTypeName = m_edmNameToConnectTypes.get(p_edmType);
        }

        // Falls back to "Text" when no lookup is set, the type is unmapped, or the mapped name is
        // empty. For example, a map holding only Int32 -> "Number" gives "Number" for Int32 and
        // "Text" for Boolean.
        return StringUtils.isNotEmpty(connectTypeName) ? connectTypeName : CONNECT_TEXT_TYPE;
    }

	/**
	 * Searches the PresentationRoot object for an object with the specified name. 
	 * If it does not already exist, create a default RichHTML presentation.
	 * @param p_name -- String
	 * @return PresentationType
	 * @throws Exception
	 */
	public PresentationType getOrCreatePresentation(String p_name) throws Exception {
		 // A name lookup limited to PresentationType children. It returns the existing
		 // presentation unchanged when one is found.
		 PresentationType presentation = (PresentationType)m_presentationRoot.getChildWithName(p_name, PresentationType.class);
		 
		 if (presentation==null){
			 FormContext formContext = getFormContext();
			 presentation = new RichHTMLPresentationType(formContext);
			 // The rich HTML definition class is loaded by its name through the class wrapper
			 // factory.
			 PresentationDefinition presDefn = (PresentationDefinition)ClassWrapperFactory.getClassWrapperForName(formContext,
				    "com.acquire.intelligentforms.entities.presentation.html.waihtml.richhtml.RichHTMLPresentationDefinition").getNewInstance(formContext);

			 // The definition must be attached before createType, because createType reads it back
			 // through getPresentationDefinition().
			 presentation.setPresentationDefinition(presDefn);
		     presentation.setName(p_name);
		   	 PresentationUtility.createType(formContext,presentation.getPresentationDefinition(),presentation,false);
		     // Defaults are applied after the type is created, then the result is added to the
		     // root so a later call with the same name finds it.
		     presentation.applyDefaultValues(true);
			  
			 m_presentationRoot.addChild(presentation);
		 }
		 
		 return presentation;
	}

	public EdmStructuralType getEDMStructuralTypeByName(String p_fullyQualifiedTypeName) {
	    // Callers must set the lookup first, or this throws. An unknown name returns null.
	    return m_lookupForStructuralTypes.get(p_fullyQualifiedTypeName);
	}

	public void setLookupForStructuralTypes(Map<String, EdmStructuralType> lookupForStructuralTypes) {
	    m_lookupForStructuralTypes = lookupForStructuralTypes;
	}
	
    public boolean getGenerateAllTypes() {
    	return m_generateAllTypes;
    }

    public void setGenerateAllTypes(boolean generateAllTypes) {
    	m_generateAllTypes = generateAllTypes;
    }
}
