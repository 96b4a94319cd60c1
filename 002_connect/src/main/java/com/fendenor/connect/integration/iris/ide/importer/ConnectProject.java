package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.DataStructure;
import com.acquire.intelligentforms.entities.DictionaryRoot;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.ProductsRoot;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.RulesOnlyPhase;
import com.acquire.intelligentforms.entities.root.DataTypesRoot;
import com.acquire.intelligentforms.entities.root.ListsRoot;
import com.acquire.intelligentforms.entities.root.StructuresRoot;
import com.acquire.intelligentforms.entities.util.DataStoreUtility;
import com.acquire.intelligentforms.ide.ConnectIDE;
import com.acquire.intelligentforms.ide.mappingeditor.util.BaseConnectProject;
import com.acquire.intelligentforms.ide.mappingeditor.util.ImportWizardOptions;
import com.acquire.intelligentforms.rules.GotoRule;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.acquire.util.StringUtils;

import java.util.Map;

import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;

/**
 * Wraps a project and the roots it is edited through. The roots are captured once, at
 * construction.
 */
public class ConnectProject extends BaseConnectProject {

	/**
	 * Stays null until setEdmTypesLookup is called. While null, every EDM type maps to the text
	 * type.
	 */
	Map<EdmSimpleType<?>, String> m_edmNameToConnectTypes = null;
    private Map<String, EdmStructuralType> m_lookupForStructuralTypes = null;
    /**
     * By default all types are generated until setGenerateAllTypes(false) is called.
     */
    private boolean m_generateAllTypes = true;

	
    FormContext m_context;
    Project m_project;
    ListsRoot m_listsRoot;
    DataTypesRoot m_dataTypesRoot;
    StructuresRoot m_structuresRoot;
    DictionaryRoot m_dictionaryRoot;
    ProductsRoot m_processRoot;

    public static final String CONNECT_TEXT_TYPE = "Text";
    public static final String CONNECT_NUMERIC_TYPE = "Number";
    public static final String CONNECT_DATE_TYPE = "Date";
    public static final String CONNECT_DECIMAL_TYPE = "Decimal";
    public static final String CONNECT_YESNO_TYPE = "YesNo List";


    public ConnectProject(String p_fileName) throws Exception {
    	super(new FormContext());
    	// These licence features are switched on through the static ConnectIDE accessor before the
    	// project file is read. The other constructor does not do this.
    	ConnectIDE.getLicenseInfo().setEnterprise(true);
    	ConnectIDE.getLicenseInfo().setAllowComponents(true);
    	ConnectIDE.getLicenseInfo().setAllowDynamicInteraction(true);
    	ConnectIDE.getLicenseInfo().setAllowWidgets(true);
    	
        m_context = getFormContext();
        XmlSerialiser serialiser = new XmlSerialiser();
        serialiser.readProject(m_context, p_fileName, null, null, true);
        updateRootNodesFromContext();
    }

    
    /**
     * Wraps a context that is already loaded. Licence settings are not changed here.
     */
    public ConnectProject(FormContext p_context) {
        super(p_context);
        m_context = p_context;
        updateRootNodesFromContext();
    }

    /** Captures the project and its roots from the context (again after a project file is read into it). */
    protected void updateRootNodesFromContext() {
        m_project = m_context.getProject();
        m_listsRoot = m_project.getTypesRoot().getLists();
        m_dataTypesRoot = m_project.getTypesRoot().getDataTypes();
        m_structuresRoot = m_project.getTypesRoot().getStructures();
        m_dictionaryRoot = m_project.getDictionaryRoot();
        m_processRoot = m_project.getProducts();      
    }
    
    public void write(String p_fileName) throws Exception {
        XmlSerialiser serialiser = new XmlSerialiser();
        serialiser.writeProject(m_context, p_fileName, null, null);
    }

    public DictionaryRoot getDictionaryRoot() {
        return m_dictionaryRoot;
    }


    public StructuresRoot getStructuresRoot() {
        return m_structuresRoot;
    }


    public DataTypesRoot getDataTypesRoot() {
        return m_dataTypesRoot;
    }


    public ListsRoot getListsRoot() {
        return m_listsRoot;
    }
    
    protected void setEdmTypesLookup(Map<EdmSimpleType<?>, String> p_edmNameToConnectTypes) {
    	this.m_edmNameToConnectTypes = p_edmNameToConnectTypes;
    }
    
    /**
     * Falls back to "Text" when there is no lookup, no entry for the type, or the entry is an
     * empty string. For example, with no lookup set, any type gives "Text".
     */
    public String getConnectTypeNameForEDMType(EdmSimpleType<?> p_edmType) {
     
		String connectTypeName = null;
    	
    	if(m_edmNameToConnectTypes != null)
    			connectTypeName = m_edmNameToConnectTypes.get(p_edmType);
    				
				
    	return StringUtils.isNotEmpty(connectTypeName) ? 
					connectTypeName : ConnectProject.CONNECT_TEXT_TYPE;
    	
    }
    
    
    /**
     * Resolution order is: the named parent group if it exists, otherwise the dictionary root,
     * then optionally a new group beneath it. An unknown parent name silently falls back to the
     * dictionary root.
     */
    public PropertyGroup getTopLevelDataGroup(ImportWizardOptions p_importOptions) {
    	Object o = null;
        String parentForDataStore  = p_importOptions.getDataStoreParentName();

        if (StringUtils.isNotEmpty(parentForDataStore)) {
            o = m_context.getEntity(parentForDataStore, PropertyGroup.class);
        }

        if (o == null) {
            o = getDictionaryRoot();
        }

        if (p_importOptions.generateDataStoreInNewGroup()) {
            String newDGName = p_importOptions.getNewDataGroupName(); 
            // An empty new group name skips creating a group, even when a new group was requested.
            if (StringUtils.isNotEmpty(newDGName)) {
                o = getOrCreateDataGroup((PropertyGroup)o, newDGName);
            } 
        }
        
        return (PropertyGroup)o;
    }

    /**
     * Reuses an existing child group with the same name, so repeated calls do not create
     * duplicates.
     */
    public PropertyGroup getOrCreateDataGroup(PropertyGroup p_parent, String name) {

        PropertyGroup childDG = (PropertyGroup) p_parent.getChildWithName(name, PropertyGroup.class);

        if (childDG == null) {
            childDG = makeNewPropertyGroup(name);
            p_parent.addChild(childDG);
            childDG.setName(name);
        }

        return childDG;
    }
    
    public PropertyGroup getOrCreateDataGroup(PropertyGroup p_parent, String p_name, boolean p_isDynamic, int p_maxInstances) {
        PropertyGroup group = getOrCreateDataGroup(p_parent, p_name);
        group.setInstances(p_isDynamic, p_maxInstances);
        return group;
    }

    public PropertyGroup addNewDataGroup(PropertyGroup p_parent, String p_name, boolean p_isDynamic, int p_maxInstances) {
        PropertyGroup group = addNewPropertyGroup(p_parent, p_name);
        group.setInstances(p_isDynamic, p_maxInstances);
        return group;
    }

    public PropertyGroup addNewLinkedDataGroup(PropertyGroup p_parent, String p_name, String p_dataStructureName, boolean p_isDynamic, int p_maxInstances) {
        PropertyGroup group = addNewLinkedDataGroup(p_parent, p_name, p_dataStructureName);
        group.setInstances(p_isDynamic, p_maxInstances);
        return group;
    }

    /**
     * Always creates a new group, even if one with this name already exists under the parent.
     */
    public PropertyGroup addNewLinkedDataGroup(PropertyGroup p_parent, String p_name, String p_dataStructureName) {
        
         PropertyGroup group = makeNewPropertyGroup(p_name);
         group.setLinkedStructureName(p_dataStructureName);
         group.setLinkedToStructure(true);
         
         DataStoreUtility.addPropertyGroup(m_context, p_parent, -1, group);
         
         return group;
    }
    
    public PropertyGroup addNewPropertyGroup(PropertyGroup p_parent, String p_name) {
        
         PropertyGroup group = makeNewPropertyGroup(p_name);
               
         DataStoreUtility.addPropertyGroup(m_context, p_parent, -1, group);
         
         return group;
    }

    private PropertyGroup makeNewPropertyGroup(String name) {
        PropertyGroup group = new PropertyGroup(m_context);
        group.setName(name);
        return group;
    }
    
    /**
     * Always adds a new property, with no check for an existing property of the same name.
     */
    public Property makeNewProperty(PropertyGroup p_parent, String p_name, String p_dataType) {
        
         Property prop = new Property(m_context);
         
         p_parent.addChild(prop);
         prop.setName(p_name);
         prop.setDataTypeName(p_dataType);

         return prop;
    }


    public Property makeNewDataItem(PropertyGroup p_parent, String p_name, String p_dataType) {
        return makeNewProperty(p_parent, p_name, p_dataType);
    }

    /** The data item of that name in the group, else a new one of the data type. */
    public Property getOrCreateDataItem(PropertyGroup p_parent, String p_name, String p_dataType) {
        Property prop = (Property) p_parent.getChildWithName(p_name, Property.class);
        return prop != null ? prop : makeNewProperty(p_parent, p_name, p_dataType);
    }

    /**
     * The structure is always added to the structures root, even if one with this name already
     * exists.
     */
    public DataStructure addNewDataStructure(String p_name) {
        
         DataStructure ds = new DataStructure(m_context);
         
         addNewStructureGroup(ds);
         ds.setName(p_name);
         
         return ds;
    }
    
    public void addNewStructureGroup(DataStructure p_dataStructure) {
        m_structuresRoot.addChild(p_dataStructure);
    }

    
    /**
     * Looks up on the structures root itself. getDataGroupByNameRecursive instead resolves through
     * the form context.
     */
    public PropertyGroup getStructurePropertyGroupByName(String name) {
        return (PropertyGroup)m_structuresRoot.getChildWithAttribute("Name", name);
    }
    
    public PropertyGroup getStructureDataGroupByName(String name) {
        return getStructurePropertyGroupByName(name);
    }

    public PropertyGroup getDataGroupByName(String name) {
        return (PropertyGroup)m_dictionaryRoot.getChildWithAttribute("Name", name);
    }

    public PropertyGroup getDataGroupByNameRecursive(String p_name) {
    	return (PropertyGroup)m_context.getEntity(p_name, PropertyGroup.class);
    }
    
    /**
     * Marks the group as not fixed size.
     */
    public static void setPropertyGroupUnlimitedInstances(PropertyGroup pg) {
        pg.setAttribute("FixedSize", "N");
    }
    
    public FormContext getFormContext() {
        return m_context;
    }
    
    public Project getProject() {
        return m_project;
    }

    public ProductsRoot getProcessRoot() {
        return m_processRoot;
    }

    public Product getProcess(String p_name) {
        return (Product) m_processRoot.getChildWithName(p_name, Product.class);
    }

 
    /**
     * Get-or-create by name. Default values are applied before the new process is added to the
     * tree.
     */
    public Product getOrCreateProcess(String p_name) {
        
        Product process = (Product)m_processRoot.getChildWithName(p_name, Product.class);
        if (process == null) {
            process = new Product(m_context);
            process.applyDefaultValues(true);
            m_processRoot.addChild(process);
            process.setName(p_name);
        }

        return process;
    }
    
    public Phase getOrCreatePhase(Product p_parent, String p_name) {
        
        Phase phase = (Phase) p_parent.getChildWithName(p_name, Phase.class);
        if (phase == null) {
            phase = new Phase(m_context);
            phase.applyDefaultValues(true);
            p_parent.addChild(phase);
            phase.setName(p_name);
        }

        return phase;
    }

    public RulesOnlyPhase getOrCreateRulesOnlyPhase(Product p_parent, String p_name) {
        
        RulesOnlyPhase phase = (RulesOnlyPhase) p_parent.getChildWithName(p_name, RulesOnlyPhase.class);
        if (phase == null) {
            phase = new RulesOnlyPhase(m_context);
            phase.applyDefaultValues(true);
            p_parent.addChild(phase);
            phase.setName(p_name);
        }

        return phase;
    }
    
    /**
     * Phase and operation type are set only when the rule is created. An existing rule with this
     * name keeps its values whatever arguments are passed. p_phaseToGoto must be non-null when a
     * new rule is created.
     */
    public GotoRule getOrCreateGotoRule(GenericNode p_parent, String p_name, String p_gotoType, Phase p_phaseToGoto) {
        
        GotoRule gotoRule = (GotoRule) p_parent.getChildWithName(p_name, GotoRule.class);
        if (gotoRule == null) {
            gotoRule = new GotoRule(m_context);
            p_parent.addChild(gotoRule);
            gotoRule.setName(p_name);
            gotoRule.setAttribute("Phase", p_phaseToGoto.getFullName());
            gotoRule.setAttribute("OperationType", p_gotoType);
        }

        return gotoRule;
    }

    
    /**
     * Finds an EDM type by name.
     * 
     * @param p_fullyQualifiedTypeName name of the entity type.  
     * @return the structural type if found, otherwise null.
     */
    public EdmStructuralType getEDMStructuralTypeByName(String p_fullyQualifiedTypeName) {
       // setLookupForStructuralTypes must be called first. With no lookup set, this throws
       // NullPointerException.
       return this.m_lookupForStructuralTypes.get(p_fullyQualifiedTypeName);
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
