package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.CustomDataType;
import com.acquire.intelligentforms.entities.DataStructure;
import com.acquire.intelligentforms.entities.FormButton;
import com.acquire.intelligentforms.entities.FormList;
import com.acquire.intelligentforms.entities.FormTable;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Heading;
import com.acquire.intelligentforms.entities.ItemGroup;
import com.acquire.intelligentforms.entities.ListItem;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.PropertyGroup.InstanceIndex;
import com.acquire.intelligentforms.entities.Question;
import com.acquire.intelligentforms.entities.RulesOnlyPhase;
import com.acquire.intelligentforms.entities.TypeGroup;
import com.acquire.intelligentforms.entities.navigation.Menu;
import com.acquire.intelligentforms.entities.navigation.MenuItem;
import com.acquire.intelligentforms.entities.presentation.util.PresentationUtility;
import com.acquire.intelligentforms.entities.root.TypesRoot;
import com.acquire.intelligentforms.rules.ContainerRule;
import com.acquire.intelligentforms.rules.EvaluateRule;
import com.acquire.intelligentforms.rules.ResetDataRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.SetValueRule;
import com.acquire.intelligentforms.util.ChildLookupDefinition;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ConvertUtility;
import com.acquire.util.FileUtility;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule.IRISAction;
import com.fendenor.connect.integration.iris.rules.ODataSource;
import com.fendenor.connect.integration.iris.serialiser.IRISSerialiser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.odata4j.core.NamespacedAnnotation;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.xml.EdmxFormatParser;
import org.odata4j.stax2.XMLEventReader2;
import org.odata4j.stax2.util.StaxUtil;
import org.slf4j.Logger;

/**
 * This class is an importer for EDMX files. It can be used to import an EDMX
 * file into an ifp file. It uses the odata4j library. It will read an EDMX file
 * via an InputStream and generate Connect categories, data structures, entities
 * and services.
 */
public class ImportEDMX
{
    /**
     *  Logger
     */
    private static final Logger LOG = UxpLoggerFactory.getLogger(ImportEDMX.class);

    /**
     * Appended to the store name for permitted values.
     */
    protected static final String PERMVALUES_SUFFIX = "_permvalues";

    /**
     * The namespace for fendenor annotations on the EDMX
     */
    public static final String ANNOTATION_NAMESPACE_URI = "http://odata.fendenor.com/tap";

    /**
     * The parsed edm data object
     */
    protected EdmDataServices m_edmDataServices;

    /**
     * The connect project which will be populated, configured with the odata4j edm types
     */
    protected IRISConnectProject m_connectProject;

    /**
     * These are the names of the generated custom types and of the boolean list.
     */
    public static final String ODATA_GROUP = "ODataTypes";
    public static final String ODATA_LIST = "ODataLists";
    public static final String EDM_STRING = "EdmString";
    public static final String EDM_INT64 = "EdmInt64";
    public static final String EDM_INT32 = "EdmInt32";
    public static final String EDM_INT16 = "EdmInt16";
    public static final String EDM_DECIMAL = "EdmDecimal";
    public static final String EDM_DOUBLE = "EdmDouble";
    public static final String EDM_BOOLEAN = "EdmBoolean";
    public static final String EDM_DATETIME = "EdmDateTime";
    public static final String EDM_DATETIMEOFFSET = "EdmDateTimeOffset";

    /**
     * These are the child names of search groups. The generated filter and target paths are built
     * from them.
     */
    protected static final String DS_FILTER_NAME = "Filter";
    protected static final String DS_FILTER_STRING_NAME = "FilterString";
    protected static final String DS_RESULTS_NAME = "Results";

    /**
     * This is the suffix of interactive structure names, followed by the names of that structure's
     * two child groups.
     */
    public static final String STRUCTURE_GROUP_SUFFIX = "Interactive";
    public static final String CURRENT_ENTITY_GROUP = "Entity";
    public static final String PERMVALUES_GROUP = "PermValues";

    /**
     *
     * This is the main method when running as a Java Application.  
     * The arguments are
     * 1 The EDMX file that will be read in
     * 2 The connect project file which will be used as a base project
     * 3 The connect project file that will be written.
     *
     * @param args The main arguments
     * @throws Exception If anything goes wrong
     */
    public static void main(String[] args)
        throws Exception
    {
        // Exactly three arguments are required. Anything else prints the usage and ends the
        // process with status 1.
        if (args.length != 3)
        {
            LOG.error("Invalid number of argument");
            printUsage();
            System.exit(1);
        }

        String sourceEdmxFile = args[0];
        String sourceConnectProject = args[1];
        String targetConnectProject = args[2];

        ImportEDMX importer = new ImportEDMX();
        importer.importFromFile(sourceEdmxFile, sourceConnectProject, targetConnectProject);
        LOG.debug("Done");
    }

    /**
     * Prints the usage for this command
     */
    public static void printUsage()
    {
        LOG.info("");
        LOG.info("Usage: java {} [source edmx file] [source ifp file] [target ifp file]", ImportEDMX.class.getName());
        LOG.info("");
    }

    /**
     * Reads our EDMX data from a Stream
     *
     * @param p_inputStream the input stream
     * @return the entity data model
     * @throws UnsupportedOperationException If there is a problem deserialising the stream
     */
    public static EdmDataServices readOdataV1EDMXFromStream(InputStream p_inputStream)
        throws UnsupportedOperationException
    {
        EdmDataServices metadata = null;
        // Closing the reader also closes the stream passed in, so callers do not need to close it
        // themselves.
        try (InputStreamReader streamReader = new InputStreamReader(p_inputStream, StandardCharsets.UTF_8))
        {
            EdmxFormatParser parser = new EdmxFormatParser();
            XMLEventReader2 reader = StaxUtil.newXMLEventReader(streamReader);

            metadata = parser.parseMetadata(reader);
        }
        catch (UnsupportedOperationException ex)
        {
            throw ex; //We need to rethrow not catch this so we can hyjack the error later
        }
        catch (IOException e)
        {
            //Not worrying about this IO exception
        }
        // This is null when an IOException was swallowed. An unsupported-markup failure never
        // reaches this line because it is rethrown.
        return metadata;

    }

    /**
     * Reads our EDMX data from a Stream
     *
     * @param p_inputStream the input stream
     * @return the entity data model
     */
    public static EdmDataServices readEDMXFromStream(InputStream p_inputStream)
    {
        String result = null;
        try (InputStreamReader streamReader = new InputStreamReader(p_inputStream))
        {
            // The whole stream is read into a string first because a stream can be consumed only
            // once. If the first parse rejects the markup as unsupported, the same text is
            // rewritten and parsed a second time in the catch block below.
            result = IOUtils.toString(p_inputStream, StandardCharsets.UTF_8);
            return readOdataV1EDMXFromStream(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
        }
        catch (IOException ex)
        {
            //Not worrying about this IO exception
        }
        catch (UnsupportedOperationException exception)
        {
            // A null result means the text was never read, so there is nothing to rewrite. The
            // failure is only logged, and null is returned.
            if (result == null)
            {
                LOG.warn("Could not read EDMX services", exception);
                return null;
            }
            // This runs when the markup is not accepted as it stands. Each key of the substitution
            // table is replaced literally, with no pattern matching, everywhere in the text, and
            // the result is parsed again. The table comes from a properties file in the current
            // working directory when one can be loaded.
            Properties csdlV4ToV1 = new Properties();
            try (FileInputStream propertiesFileInputStream = new FileInputStream("csdlV4toV1substitutions.properties"))
            {
                csdlV4ToV1.load(propertiesFileInputStream);
            }
            catch (IOException ex)
            {
                //File not found or fails to load
                csdlV4ToV1.put("Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"",
                        "xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" Version=\"1.0\"");
                // With no loadable properties file, two built-in substitutions are used instead.
                // The version 4.0 edmx header becomes a version 1.0 header that declares the older
                // edmx, data services and metadata namespaces. The version 4 edm namespace becomes
                // the older edm namespace.
                csdlV4ToV1.put("http://docs.oasis-open.org/odata/ns/edm",
                        "http://schemas.microsoft.com/ado/2006/04/edm");
            }
            // Properties iterates in hash order, so no substitution may rely on another one having
            // run before it, and no key should occur inside another key's replacement.
            for (Map.Entry<Object,Object> entry : csdlV4ToV1.entrySet())
            {
                result = result.replace((String)entry.getKey(), (String)entry.getValue());
            }

            // If this second parse still fails as unsupported, the exception propagates out of the
            // method. A catch block is not covered by its sibling catch clauses.
            return readOdataV1EDMXFromStream(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
        }
        // This is reached only after an IOException was swallowed. Callers get null here, the same
        // as for an unreadable model.
        return null;

    }

    /**
     * Imports an EDMX file into a connect file
     *
     * @param edmxfileName the name of the edmx file to read
     * @param connectSource the name of the connect file
     * @param connectTarget the name of the connect target
     * @throws Exception If anything goes wrong
     */
    public void importFromFile(String edmxfileName, String connectSource, String connectTarget)
        throws Exception
    {
        LOG.info("importFromFile edmxFile: {} connectProject: {}", edmxfileName, connectSource);
        m_importedFrom = edmxfileName;
        m_edmDataServices = readEDMXFromStream(FileUtility.newFileInputStream(edmxfileName));
        // m_importOptions is not set on this path, so the field's default options apply.
        m_connectProject = new IRISConnectProject(connectSource);
        importEDMXToConnect(connectTarget);
    }

    /**
     * Sets an attribute on a node. If the attribute value is different 
     * to the current value the change is logged.
     * 
     * @param p_node
     *            the node to set the attribute on.
     * @param p_nodeName
     *            for logging
     * @param p_attrName
     *            the attribute name
     * @param p_attrValue
     *            the new attribute value
     * @param p_checkExisting
     *            if true we check to see if the existing value is different and log a message indicating the attribute has been updated.
     */
    public void setOrUpdateAttribute(GenericAttributeNode p_node, String p_nodeName, String p_attrName, String p_attrValue,
                                     boolean p_checkExisting)
    {
        if (p_checkExisting)
        {
            String existingValue = (String) p_node.getAttribute(p_attrName);
            // With p_checkExisting set, p_attrValue must not be null and the current attribute
            // must be a String. A change is only logged; the value is written either way.
            if (!p_attrValue.equals(existingValue))
            {
                LOG.info("  Updated {} attribute: {}, for {}, ({} -> {})", p_node.getEntityClassDisplayName(), p_attrName,
                           p_nodeName, existingValue, p_attrValue);
            }
        }
        p_node.setAttribute(p_attrName, p_attrValue);
    }

    /**
     * Adds a set of simple EDMX properties to a Property Group or Entity
     * 
     * @param project
     *            the project to add to
     * @param propertyGroup
     *            the Connect propertyGroup or Entity to add data items to
     * @param properties
     *            the odata4j EDMX properties to add
     */
    protected void addSimpleProperties(IRISConnectProject project, PropertyGroup propertyGroup, Iterable<EdmProperty> properties)
    {
        // Only groups flagged IsT24Structured, and only when automatic structured types are
        // enabled, drop their valuePosition and subValuePosition fields.
        boolean ignoreValPos = false;
        if (m_importOptions.useAutoT24Types())
        {
            ignoreValPos = propertyGroup.getAttributeOrDefaultValueAsBoolean("IsT24Structured");
        }
        for (EdmProperty property : properties)
        {
            String name = property.getName();
    
            // Names ending in _permvalues are left to addPropertiesForPermValues.
            if (!name.endsWith(PERMVALUES_SUFFIX) && (!ignoreValPos || (!"valuePosition".equals(name) && !"subValuePosition".equals(name))))
            {
                // Store names are shortened. For example, "AddressMvGroup" becomes "Address", and
                // while entity set type "Customer" is current, "Customer_Name" becomes "Name".
                name = getDataStoreName(property, name);

                EdmType type = property.getType();
                // Structural types are skipped here and handled by addReferenceProperties.
                if (type instanceof EdmSimpleType)
                {
                    Property dataItem = null;
                    String connectType = convertEDMXTypeToConnectType((EdmSimpleType<?>)type);

                    // Existing items are first looked up through the OData name cache, using the
                    // raw EDMX name. Only when that finds nothing is the shortened store name
                    // tried below.
                    dataItem = (Property) ChildLookupDefinition.getChildWithAttributes(project.getFormContext(), IRISSerialiser.ODATA_NAME_CACHE, propertyGroup,
                            new String[] { "Y", property.getName() },
                            Property.class);
                    if (dataItem == null)
                    {
                        Object child = propertyGroup.getChildWithName(name);
                        if (child instanceof PropertyGroup)
                        {
                        }
    
                        // When a data group already holds this name, neither branch runs, and
                        // nothing is added or changed for this property.
                        if (child == null)
                        {
                            //Add new item
                            dataItem = project.getOrCreateDataItem(propertyGroup, name, connectType);
                            LOG.info("  Simple property added: {}", name);
                        }
                        else  if (child instanceof Property)
                        {
                            dataItem = (Property) child;
                            String existingType = dataItem.getDataTypeName();
                            if (!connectType.equals(existingType))
                            {
                                dataItem.setDataTypeName(connectType);
                                LOG.info("  Updated type on property: {}, ({} -> {})", name, existingType, connectType);
                            }
                        }
    
                        // Only items that were just created or matched by store name get their
                        // OData attributes written. Items matched through the cache keep theirs
                        // and can only change type.
                        if (dataItem != null)
                        {
                            configureDataItem(dataItem, property);
                        }
                    }
                    else
                    {
                        String existingType = dataItem.getDataTypeName();
                        //Found by OData name but types differ; a Text type is kept as is
                        if (!connectType.equals(existingType) && !"Text".equals(existingType))
                        {
                            dataItem.setDataTypeName(connectType);
                            LOG.info("  Updated type on property: {}, ({} -> {})", name, existingType, connectType);
                        }
                    }
                    
                }
            }
        }
    }

    /**
     * 
     * Adds the property groups for permitted values
     * @param project
     *            the project to add to
     * @param propertyGroup
     *            the Connect propertyGroup into which to add items
     * @param properties
     *            the odata4j EDMX properties to add
     */
    protected void addPropertiesForPermValues(IRISConnectProject project, PropertyGroup propertyGroup, Iterable<EdmProperty> properties)
    {
        for (EdmProperty property : properties)
        {
            String name = property.getName();
            if (name.endsWith(PERMVALUES_SUFFIX))
            {
                // For example, "status_permvalues" gives the group name "status".
                String nameNoSuffix = name.substring(0, name.length() - PERMVALUES_SUFFIX.length());
                EdmType type = property.getType();
                if (type instanceof EdmComplexType)
                {
                    EdmComplexType complexType = (EdmComplexType)type;
                    Object child = propertyGroup.getChildWithName(nameNoSuffix);
                    // Any existing child of that name, whether item or group, is removed and
                    // rebuilt. Each import therefore replaces the permitted-values group along
                    // with any changes made to it in the project.
                    if (child != null)
                    {
                        propertyGroup.removeChild(child);
                    }

                    // The group is dynamic with 0 as its maximum, which means unlimited instances.
                    PropertyGroup complexGroup = project.addNewDataGroup(propertyGroup, nameNoSuffix, true, 0);

                    for (EdmProperty complexProp : complexType.getDeclaredProperties())
                    {
                        EdmType propertyType = complexProp.getType();
                        // Every field of a permitted-values complex type is handled as a simple
                        // type. Its items are created without OData attributes.
                        String connectType = convertEDMXTypeToConnectType((EdmSimpleType<?>)propertyType);

                        project.makeNewDataItem(complexGroup, complexProp.getName(), connectType);
                    }
                    LOG.info("  PermValues propertyGroup added: {}", nameNoSuffix);
                }
            }
        }
    }

    /**
     * Adds the structural (reference) properties as data groups.
     * 
     * @param project
     *            the project to add to
     * @param propertyGroup
     *            the parent group to add items to
     * @param properties
     *            the properties to add. Simple properties will be ignored.
     */
    private void addReferenceProperties(IRISConnectProject project, PropertyGroup propertyGroup, Iterable<EdmProperty> properties)
    {
        for (EdmProperty property : properties)
        {
            String name = property.getName();
            EdmType type = property.getType();

            if ((type instanceof EdmStructuralType) && !name.endsWith(PERMVALUES_SUFFIX))
            {
                String referredFQN = getConnectFQName((EdmStructuralType) type);

                // A group that already carries this OData name is repopulated recursively from the
                // referred type rather than being relinked.
                PropertyGroup childGroup = (PropertyGroup) ChildLookupDefinition.getChildWithAttributes(project.getFormContext(), IRISSerialiser.ODATA_NAME_CACHE, propertyGroup,
                        new String[] { "Y", name },
                        PropertyGroup.class);
                if (childGroup == null)
                {
                    // Names recognised as structured fields may already be served by a special
                    // data item. In that case no group is made.
                    IRISSerialiser.T24StructuredField structuredField = IRISSerialiser.T24StructuredField.getPossibleStructureType(name);
                    if (structuredField != null)
                    {
                        Property childDataItem = (Property) ChildLookupDefinition.getChildWithAttributes(project.getFormContext(), IRISSerialiser.T24_SPECIAL_CACHE, propertyGroup,
                                new String[] { "Y", "Y", structuredField.name(), name },
                                Property.class);

                        //Only if we cannot create a data item for the structure field (eg: Address)
                        //Then we add this property as a data group
                        if (childDataItem != null)
                        {
                            continue;
                        }
                    }

                    //Add new property group referencing the structure
                    String dataGroupName = getDataStoreName(property, name);
                    // The fallback match is by shortened store name. A child of that name that is
                    // a data item is left alone.
                    Object child = propertyGroup.getChildWithName(dataGroupName);
                    if (child == null)
                    {
                        // The raw name is passed because addReferencedDataGroup shortens it again
                        // with the same rules.
                        addReferencedDataGroup(propertyGroup, name, referredFQN, property, false, 1);
                        LOG.info("Reference property group added: {}", name);
                    }
                    else if (child instanceof PropertyGroup)
                    {
                        //Update existing data group referring to a structure
                        PropertyGroup linkedChildGroup = (PropertyGroup)child;

                        // An existing group of that name becomes a link to the referred structure,
                        // and any earlier link target is replaced.
                        if (!linkedChildGroup.isLinkedToStructure())
                        {
                            linkedChildGroup.setLinkedToStructure(true);
                            LOG.info("  Set linkedStructure on true on property group: {}", name);
                        }
                        String existingReferredFQN = linkedChildGroup.getLinkedStructureName();
                        if (!referredFQN.equals(existingReferredFQN))
                        {
                            linkedChildGroup.setLinkedStructureName(referredFQN);
                            LOG.info("  Updated ref type on property group: {}, ({} -> {})",
                                     name, existingReferredFQN, referredFQN);
                        }
                    }
                }
                else
                {
                    populateDataGroupFromEdmStructuralType((EdmStructuralType) type, childGroup);
                }
            }
        }
    }

    /**
     * Adds an entity set to the datastore. This creates a new data group for the version/query and a nested one
     * for the query results. It includes an instances counter in the result data group for the number of 
     * instances returned.
     * If possible it also uses structures and linked structures, otherwise it creates data items directly on the
     * children of the new data group.
     * 
     * @param p_project the project to which the data store items will be added
     * @param p_parentToAddTo the parent data group to add the new data groups to
     * @param p_entitySet Entity set to be added
     * @param p_createAsSearchDataGroup indicates whether the entity set should be created as a search data group
     * @return the newly created data group
     */
    private PropertyGroup addEntitySetToDataStore(IRISConnectProject p_project,
                                                  PropertyGroup p_parentToAddTo,
                                                  EdmEntitySet p_entitySet,
                                                  boolean p_createAsSearchDataGroup)
    {
        // getDataStoreName strips "<entity type name>_" prefixes using this field, so it must be
        // set before any group of this entity set is added. It stays set after this method
        // returns, and it affects every later name until the next entity set replaces it.
        m_entitySet = p_entitySet; //Used for reducing the group name prefix
        String entitySetName = p_entitySet.getName();
        
        PropertyGroup group = null;
        
        //Default the group name to the entity name
        if (p_parentToAddTo.getName().equals(entitySetName))
        {
            group = p_parentToAddTo;
        }
        else
        {
            group = p_project.getOrCreateDataGroup(p_parentToAddTo, entitySetName, false, 1);
        }     
    
        EdmEntityType entityType = p_entitySet.getType();
        String connectFQName = getConnectFQName(entityType);
        String typeName = entityType.getName();
        // Search groups get Filter.FilterString as input, plus a Results group that holds an
        // unlimited list of the type and a count. Process generation later looks up these children
        // by DS_FILTER_NAME and DS_RESULTS_NAME on the returned group.
        if (p_createAsSearchDataGroup)
        {
            PropertyGroup queryOptions = p_project.getOrCreateDataGroup(group, DS_FILTER_NAME, false, 1);
            p_project.getOrCreateDataItem(queryOptions, DS_FILTER_STRING_NAME, "Text");
    
            PropertyGroup results = p_project.getOrCreateDataGroup(group, DS_RESULTS_NAME , false, 1);
            // No EDM property is passed, so the type name is not shortened and no property
            // attributes are set. The entity set attributes are written just below instead.
            PropertyGroup list = addReferencedDataGroup(results, typeName, connectFQName, null, true, 0);
            m_connectProject.getOrCreateDataItem(results , "count", "Number"); //Add counter of number of results on Results
    
            configureODataAttributesForDataStore(list, p_entitySet);
            generateLinksDataGroup(p_project, list);
        }
        else
        {
            //Add Entity DG to parent
            PropertyGroup data = addReferencedDataGroup(group, typeName, connectFQName, null, false, 1);
            m_connectProject.getOrCreateDataItem(group , "count", "Number"); //Add counter of number of instances on parent
    
            configureODataAttributesForDataStore(data, p_entitySet);
            generateLinksDataGroup(p_project, data);
            
            // Version entity sets return the entity group itself. Search entity sets return the
            // enclosing entity set group, which holds Filter and Results.
            return data;
        }
        return group;           
    }

    /**
     * Adds a Links data group to the parent group with attributes to hold the Links semantics, these are:
     * <ul>
     * <li>rel - Text</li>
     * <li>title - Text</li>
     * <li>href - Text</li>
     * </ul>
     * @param p_project project to add data group to
     * @param p_parentDataGroup parent data group for the Links data group
     */
    protected void generateLinksDataGroup(IRISConnectProject p_project, PropertyGroup p_parentDataGroup)
    {
        // The Links group is dynamic with no maximum. addQuestionsForDataGroup never creates
        // questions for groups named "Links".
        PropertyGroup linksDataGroup = p_project.getOrCreateDataGroup(p_parentDataGroup, "Links", true, 0);

        p_project.getOrCreateDataItem(linksDataGroup, "rel", "Text");
        p_project.getOrCreateDataItem(linksDataGroup, "title", "Text");
        p_project.getOrCreateDataItem(linksDataGroup, "href", "Text");
    }

    /**
     * Checks if an entity set is used for version actions.
     * 
     * @param p_entitySet the entity set to check
     * @return true if entity set is used for version actions, otherwise returns false
     */
    protected boolean isEntitySetUsedForVersionActions(EdmEntitySet p_entitySet)
    {
        Map<EdmEntitySet, List<IRISAction>> entitySetsToGenerate = m_importOptions.getEntitySetsToGenerate();
        List<IRISAction> actionList = entitySetsToGenerate != null ? entitySetsToGenerate.get(p_entitySet) : null;
        // An entity set counts as an enquiry when there is no selection map or the set is not in
        // it. For example, [LIST] gives false, while [GET] or [LIST, GET] gives true. An empty
        // list also gives true, because its size is not 1.
        if (actionList != null)
        {
            //If actionList does not just contain the LIST action then it must contain some version actions
            return (actionList.size() != 1 || !actionList.contains(IRISAction.LIST));
        }

        return false;
    }

    /**
     * Creates a new linked data group, if data structures are enabled
     * otherwise a non linked data group is created and
     * populated with the properties of the structure
     * 
     * @param p_parentDG parent data group
     * @param p_dataGroupName name of property group to add
     * @param p_typeName type of property group to add
     * @param p_edmProperty odata4j EDMX type reference for the new property group
     * @param p_isDynamic
     *            indicates if the data group accepts multiple instances
     * @param p_maxInstances
     *            indicates max number of instances, if 0 is passed then unlimited is assumed
     * 
     * @return the newly added linked data group
     */
    protected PropertyGroup addReferencedDataGroup(PropertyGroup p_parentDG,
                                                   String p_dataGroupName,
                                                   String p_typeName,
                                                   EdmProperty p_edmProperty,
                                                   boolean p_isDynamic,
                                                   int p_maxInstances)
    {
        String dataGroupName = getDataStoreName(p_edmProperty, p_dataGroupName);
        
        // With data structures enabled, the group links to one shared structure. Otherwise the
        // type's fields are copied into the group.
        if (m_importOptions.generateDataStructures())
        {
            // When not every type was built up front, the structure for a referred type is created
            // and populated on its first reference. On later references it already exists by name
            // and is only linked.
            if (!m_connectProject.getGenerateAllTypes() &&
                m_connectProject.getStructureDataGroupByName(p_typeName) == null)
            {
                //We should create the underlying type so we can linked to it
                DataStructure newDS = m_connectProject.addNewDataStructure(p_typeName);
                populateDataGroupFromStructuralType(p_typeName, newDS);
            }
            
            PropertyGroup linkedDG = m_connectProject.addNewLinkedDataGroup(p_parentDG, dataGroupName, p_typeName, p_isDynamic, p_maxInstances);
            
            // The structure's ODataKey is copied onto the linked group. The primary key item can
            // then be found from the group itself during process generation.
            if (linkedDG.getOriginalEntity() != null)
            {
                String odataKeyName = (String) linkedDG.getOriginalEntity().getAttribute("ODataKey");
                linkedDG.setAttribute("ODataKey", odataKeyName);
            }
            
            configureDataGroup(linkedDG, p_edmProperty);
            return linkedDG;
        }
        else
        {
            //Populate non linked property group with underlying reference data
            PropertyGroup newDG = m_connectProject.getOrCreateDataGroup(p_parentDG, dataGroupName, p_isDynamic, p_maxInstances);
            configureDataGroup(newDG, p_edmProperty);
            
            populateDataGroupFromStructuralType(p_typeName, newDG);
            return newDG;
        }
    }

    /**
     * Gets the name of data group in the datastore
     * 
     * @param p_edmProperty the edm property (if there is one)
     * @param p_name name of the property group to generate the name for
     * @return name of data store data group
     */
    protected String getDataStoreName(EdmProperty p_edmProperty, String p_name)
    {
        String dsName = p_name;
        // Without an EDM property, as for entity set, result and Links groups, the name is
        // returned unchanged.
        if (p_edmProperty != null)
        {
            // At most one of the MvGroup and SvGroup suffixes is removed, then the entity type
            // prefix. For example, with entity set type "Customer", "Customer_AddressMvGroup"
            // becomes "Customer_Address" and then "Address".
            if (p_name.endsWith("MvGroup"))
            {
                dsName = dsName.substring(0, dsName.length() - "MvGroup".length());
            }
            else if (dsName.endsWith("SvGroup"))
            {
                dsName = dsName.substring(0, dsName.length() - "SvGroup".length());
            }

            // When no entity set has been processed yet, no prefix is removed.
            if (m_entitySet != null && m_entitySet.getType() != null)
            {
                String entitySetTypeName = m_entitySet.getType().getName();
                if (dsName.startsWith(entitySetTypeName + "_"))
                {
                    dsName = dsName.substring(entitySetTypeName.length() + 1);
                }
            }
        }
        return dsName;
    }

    /**
     * Configures a data group based on what have been defined by the edm property.
     * 
     * @param p_dataGroup data group to be configured
     * @param p_edmProperty the edm property it represents
     */
    protected void configureDataGroup(PropertyGroup p_dataGroup, EdmProperty p_edmProperty)
    {
        if (p_edmProperty != null)
        {
            // The structured-field type is looked up from the property name alone.
            IRISSerialiser.T24StructuredField t24StructuredField = IRISSerialiser.T24StructuredField.getPossibleStructureType(p_edmProperty.getName());
            if (m_importOptions.useAutoT24Types() && t24StructuredField != null)
            {
                p_dataGroup.setAttribute("IsT24Structured", "Y");
                p_dataGroup.setAttribute("T24Type", t24StructuredField.name());
            }

            EdmProperty.CollectionKind collectionKind = p_edmProperty.getCollectionKind(); 
            if (collectionKind != null)
            {
                // Any collection kind except NONE makes the group hold unlimited instances. A null
                // kind leaves both the instances and ODataCollectionKind untouched.
                if (collectionKind != EdmProperty.CollectionKind.NONE)
                {
                    p_dataGroup.setInstances(true, 0);
                }
                // Structured fields never record List; they are recorded as Bag.
                if (collectionKind == EdmProperty.CollectionKind.List && t24StructuredField != null)
                {
                    collectionKind = EdmProperty.CollectionKind.Bag;
                }
                p_dataGroup.setAttribute("ODataCollectionKind", collectionKind.name());
            }

            configureODataAttributesForDataStore(p_dataGroup, p_edmProperty);
        }
    }

    /**
     * Configures a data item based on what have been defined by the edm property.
     * 
     * @param p_dataItem data item to be configured
     * @param p_edmProperty the edm property it represents
     */
    protected void configureDataItem(Property p_dataItem, EdmProperty p_edmProperty)
    {
        configureODataAttributesForDataStore(p_dataItem, p_edmProperty);
    }

    /**
     * Configures attributes about a generic entity based on what have been defined by the edm property.
     * 
     * @param p_dsNode data item or data group to be configured
     * @param p_edmProperty the edm property it represents
     */
    protected void configureODataAttributesForDataStore(GenericAttributeNode p_dsNode, EdmProperty p_edmProperty)
    {
        if (p_edmProperty != null)
        {
            // ODataName is what the primary key lookups later match against, so it holds the EDMX
            // name, not the shortened store name.
            p_dsNode.setAttribute("ODataUsed", "Y");
            p_dsNode.setAttribute("ODataName", p_edmProperty.getName());
            EdmType edmType = p_edmProperty.getType();
            if (edmType != null)
            {
                p_dsNode.setAttribute("ODataType", edmType.getFullyQualifiedTypeName());
            }
            // ODataNullable is "Y" or "N", taken from the EDM nullable facet.
            p_dsNode.setAttribute("ODataNullable", p_edmProperty.isNullable() ? "Y" : "N");
        }
    }

    /**
     * Configures attributes about a generic entity based on what have been defined by the edm entity set.
     * 
     * @param p_dsNode data item or data group to be configured
     * @param p_entitySet the edm entity set it represents
     */
    protected static void configureODataAttributesForDataStore(GenericAttributeNode p_dsNode, EdmEntitySet p_entitySet)
    {
        // Entity set nodes are always marked not nullable, and they are named after the entity
        // type rather than the entity set.
        if (p_entitySet != null)
        {
            p_dsNode.setAttribute("ODataUsed", "Y");
            p_dsNode.setAttribute("ODataName", p_entitySet.getType().getName());
            EdmType edmType = p_entitySet.getType();
            if (edmType != null)
            {
                p_dsNode.setAttribute("ODataType", edmType.getFullyQualifiedTypeName());
            }
            p_dsNode.setAttribute("ODataNullable", "N");
        }
    }

    /**
     * Populates a data group from the structural type registered under the passed type name
     * 
     * @param p_typeName
     *            the type name to populate
     * @param p_groupToPopulate
     *            the recursively populated group
     */
    protected void populateDataGroupFromStructuralType(String p_typeName, PropertyGroup p_groupToPopulate)
    {
        // An unknown type name leaves the group as it is.
        EdmStructuralType edmStructuralType = m_connectProject.getEDMStructuralTypeByName(p_typeName);
        if (edmStructuralType != null)
        {
            if (edmStructuralType instanceof EdmComplexType)
            {
                populateDataGroupFromEdmStructuralType(edmStructuralType, p_groupToPopulate);
            }
            else if (edmStructuralType instanceof EdmEntityType)
            {
                // Entity types also get their keys, their interactive structure and their
                // navigation properties. Complex types get their fields only.
                populateDataGroupFromEdmEntityType(p_typeName, (EdmEntityType) edmStructuralType, p_groupToPopulate);
                populateDataGroupWithNavigationPropertiesFromEdmEntityType((EdmEntityType) edmStructuralType, p_groupToPopulate, p_typeName);
            }
        }
    }

    /**
     * returns the namespace plus the "_" plus the entityname
     * @param p_edmType
     *            the data type to create the full name for
     * @return the connect full name of the pass edm type
     */
    protected String getConnectFQName(EdmStructuralType p_edmType)
    {
        String namespace = p_edmType.getNamespace();
        String entityTypeName = p_edmType.getName();
        return getConnectFQName(namespace, entityTypeName);
    }

    /**
     * 
     * @param p_namespace the namespace of the type
     * @param p_entityTypeName the name of the type
     * @return the calculated Connect FQ name
     */
    protected String getConnectFQName(String p_namespace, String p_entityTypeName)
    {
        // For example, namespace "Bank.Core" and type "Customer" give "Bank.Core_Customer"; the
        // dots are kept.
        return p_namespace + "_" + p_entityTypeName;
    }

    /**
     * Imports the EDMX data into the connect project and writes the project out
     * @param connectTarget the name/path of the target connect file to write out
     * @throws Exception
     *            if something fails during the import
     */
    protected void importEDMXToConnect(String connectTarget)
                    throws Exception
    {
        // The project is written only after the whole import has completed without an exception.
        importEDMXToConnectProject();
        //write out connect project
        m_connectProject.write(connectTarget);
    }

    /**
     * This is used to do the work to import the import data from the EDMX file into the connect project.
     * 
     * @throws Exception if anything goes wrong
     */
    protected void importEDMXToConnectProject()
                    throws Exception
    {
        // Generation mode is switched on for this thread for the whole import and switched off
        // again at its end.
        GenericEntity.setGenerationModeWithinThread(true);
        // The EDM-to-Connect type map must be installed before any property is converted, because
        // convertEDMXTypeToConnectType reads it.
        m_connectProject.setEdmTypesLookup(addListsAndCustomTypes(m_connectProject.getFormContext(), m_importOptions));
        // Types are built up front only when data structures are enabled and either nothing is
        // selected or every entity set of the model is selected. A single unselected entity set
        // clears the flag, and the three nested loops stop scanning.
        boolean generateAllTypes = m_importOptions.generateDataStructures();
        Map<EdmEntitySet, List<IRISAction>> p_entitySetsToImport = m_importOptions.getEntitySetsToGenerate();
        if (p_entitySetsToImport != null && !p_entitySetsToImport.isEmpty())
        {
            //Check if all entity sets have been selected, if not there is no need to build all the types
            for (EdmSchema schema : m_edmDataServices.getSchemas())
            {
                for (EdmEntityContainer container : schema.getEntityContainers())
                {
                    for (EdmEntitySet entitySet : container.getEntitySets())
                    {
                        if (p_entitySetsToImport.get(entitySet) == null)
                        {
                            generateAllTypes = false;
                            break;
                        }
                    }
                    if (!generateAllTypes)
                    {
                        break;
                    }
                }
                if (!generateAllTypes)
                {
                    break;
                }
            }
        }

        if (generateAllTypes)
        {
            // Every structure is created before any is populated, so a reference from one type to
            // another finds its target regardless of declaration order.
            resetExistingTypes(m_connectProject, m_edmDataServices);
            Map<String, PropertyGroup> entityTypeMap = new HashMap<>();

            //Pass through the simple properties
            for (EdmSchema schema : m_edmDataServices.getSchemas())
            {
                for (EdmComplexType complexType : schema.getComplexTypes())
                {
                    String fullyQualifiedName = getConnectFQName(complexType);
                    LOG.info("Computing type: {}", fullyQualifiedName);
                    PropertyGroup structGroup = m_connectProject.getStructureDataGroupByName(fullyQualifiedName);

                    populateDataGroupFromEdmStructuralType(complexType, structGroup);
                }

                for (EdmEntityType entityType : schema.getEntityTypes())
                {
                    String fullyQualifiedName = getConnectFQName(entityType);
                    LOG.info("Computing type: {}", fullyQualifiedName);
                    PropertyGroup structGroup = m_connectProject.getStructureDataGroupByName(fullyQualifiedName);

                    entityTypeMap.put(fullyQualifiedName, structGroup);
                    populateDataGroupFromEdmEntityType(fullyQualifiedName, entityType, structGroup);
                }
            }

            //Pass through the navigation properties
            for (EdmSchema schema : m_edmDataServices.getSchemas())
            {
                for (EdmEntityType entityType : schema.getEntityTypes())
                {
                    String connectFQName = getConnectFQName(entityType);
                    populateDataGroupWithNavigationPropertiesFromEdmEntityType(entityType,
                            entityTypeMap.get(connectFQName), connectFQName);
                }
            }
        }
        else
        {
            // Otherwise structures are created lazily by addReferencedDataGroup, from this lookup,
            // on the first reference to each type.
            m_connectProject.setGenerateAllTypes(generateAllTypes);
            m_connectProject.setLookupForStructuralTypes(createLookupForTypes(m_edmDataServices));
        }

        PropertyGroup resultDataGroup = null;
        
        FormContext formContext = m_connectProject.getFormContext();

        Map<EdmEntitySet, PropertyGroup> createdDataGroupsByEntitySet = new HashMap<>();

        if (m_importOptions.generateDataStore())
        {
            // An extra level named after the namespace is used whenever nothing is selected or
            // more than one entity set is selected.
            boolean multipleEntitySets = (p_entitySetsToImport == null || p_entitySetsToImport.size() > 1);
            String errorTypeToGenerate = m_importOptions.getErrorTypeToGenerate();
            boolean generateErrors = StringUtils.isNotEmpty(errorTypeToGenerate);

            PropertyGroup topLevelDataGroup = null;

            for (EdmSchema schema : m_edmDataServices.getSchemas())
            {
                for (EdmEntityContainer container : schema.getEntityContainers())
                {
                    PropertyGroup entitySetContainerDG = null;

                    for (EdmEntitySet entitySet : container.getEntitySets())
                    {
                        boolean create = (p_entitySetsToImport == null || p_entitySetsToImport.get(entitySet) != null);

                        if (create)
                        {
                            // The container group is made on the first selected entity set. A
                            // container with nothing selected therefore adds no group.
                            if (entitySetContainerDG == null)
                            {
                                if (topLevelDataGroup == null)
                                {
                                    topLevelDataGroup = m_connectProject.getTopLevelDataGroup(m_importOptions);
                                }
                                String entityContainerName = schema.getNamespace();
                                // A schema with several containers reuses the same namespace
                                // group, because that group is found again by name.
                                if (multipleEntitySets && !topLevelDataGroup.getName().equals(entityContainerName))
                                {
                                    //If there are multiple entity sets to be generated then generate an extra data group level
                                    //named after the schema namespace
                                    entitySetContainerDG = m_connectProject.getOrCreateDataGroup(topLevelDataGroup, entityContainerName, false, 1);
                                }
                                else
                                {
                                    entitySetContainerDG = topLevelDataGroup;
                                }
                            }
                            PropertyGroup entitySetDataGroup = addEntitySetToDataStore(m_connectProject,
                                    entitySetContainerDG, entitySet, !isEntitySetUsedForVersionActions(entitySet));
                            createdDataGroupsByEntitySet.put(entitySet, entitySetDataGroup);
                            
                            // When the error entity set is itself imported, its result group is
                            // looked up inside the generated group.
                            if (entitySet.getName().equals(errorTypeToGenerate))
                            {
                                resultDataGroup = getResultDataGroupFromGeneratedErrorEntitySet(errorTypeToGenerate, entitySetDataGroup);
                            }
                        }
                        else if (generateErrors && entitySet.getName().equals(errorTypeToGenerate))
                        {
                            if (topLevelDataGroup == null)
                            {
                                topLevelDataGroup = m_connectProject.getTopLevelDataGroup(m_importOptions);
                            }
                            // This is set so that the error type prefix is stripped from its
                            // nested group names.
                            m_entitySet = entitySet; //Used for reducing the group name prefix
                            EdmEntityType entityType = entitySet.getType();
                            String connectFQName = getConnectFQName(entityType);
                            resultDataGroup = addReferencedDataGroup(topLevelDataGroup, "Result", connectFQName, null, false, 1);
                            m_connectProject.getOrCreateDataItem(resultDataGroup, "OverallResult", "Text");
                            
                            generateErrors = false;
                        }
                    }
                }
            }
        }

        ODataSource oDataSource = null;

        String oDataSourceName = m_importOptions.getODataSourceName();
        if (StringUtils.isNotEmpty(oDataSourceName))
        {
            if (m_importOptions.generateIntegration())
            {
                // An existing source with that name is reused. A new one is added under the data
                // mapping.
                oDataSource = (ODataSource) formContext.getEntity(oDataSourceName, ODataSource.class);

                // Attribute changes are logged only for a source that existed before this import.
                boolean updateExisting = (oDataSource != null);

                if (oDataSource == null)
                {
                    oDataSource = new ODataSource(formContext);

                    m_connectProject.getProject().getDataMapping().addChild(oDataSource);
                    oDataSource.setName(oDataSourceName);
                }

                //Set mandatory attributes on ODataSource
                setOrUpdateAttribute(oDataSource, oDataSourceName, "EDMXFileName", m_importedFrom, updateExisting);

                //set any custom attributes defined in import options
                Map<String, String> sourceAttrs = m_importOptions.getODataSourceAttributes();
                if (sourceAttrs != null)
                {
                    Iterator<Entry<String, String>> attrIter = sourceAttrs.entrySet().iterator();
                    while (attrIter.hasNext())
                    {
                        Entry<String, String> attr = attrIter.next();
                        setOrUpdateAttribute(oDataSource, oDataSourceName, attr.getKey(), attr.getValue(), updateExisting);
                    }
                }
            }
            else
            {
                // Without integration generation, the source is only looked up and may stay null.
                // Generated rules still refer to it by name.
                oDataSource = (ODataSource) formContext.getEntity(oDataSourceName, ODataSource.class);
            }
        }

        if (m_importOptions.generatePresentation())
        {
            m_connectProject.getOrCreatePresentation(oDataSourceName);
        }

        if (m_importOptions.generateProcess())
        {
            // A null result path means invoke rules get neither a reset rule nor a
            // ResultsDataGroup attribute.
            String resultDGName = (resultDataGroup != null) ? resultDataGroup.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE) : null;

            boolean ruleProcessMetadata = m_importOptions.getRuleProcessMetadata();
            boolean ruleMapErrorsToDI = m_importOptions.getRuleMapErrorsToDI();
            boolean ruleStoreCountValue = m_importOptions.getRuleStoreCountValue();
            String ruleCountLocation = m_importOptions.getRuleCountLocation(); 
    
            for (EdmSchema schema : m_edmDataServices.getSchemas())
            {
                // Process state is reset for each schema. The first container of the schema that
                // has a selected entity set names that schema's process.
                Product entityContainerProcess = null; //one process per schema
                Phase homePhase = null;
                Menu navMenu = null;
                MenuItem enquiryMenu = null;
                MenuItem versionMenu = null;

                for (EdmEntityContainer container : schema.getEntityContainers())
                {
                    for (EdmEntitySet entitySet : container.getEntitySets())
                    {
                        String entitySetName = entitySet.getName();
                        String entitySetType = entitySet.getType()!=null ? entitySet.getType().getFullyQualifiedTypeName() : "";

                        // Process items are built on the entity set's generated data group, so
                        // none are made for a set without one, as when data store generation is off.
                        boolean create = (p_entitySetsToImport == null || p_entitySetsToImport.get(entitySet) != null)
                                && createdDataGroupsByEntitySet.containsKey(entitySet);
                        if (create)
                        {
                            Property primaryKeyDataItem = null;
                            PropertyGroup generatedDataGroup = createdDataGroupsByEntitySet.get(entitySet);
                            if (generatedDataGroup != null)
                            {
                                // The key is found only when the generated group carries ODataKey,
                                // as linked and populated entity groups do.
                                String primaryKeyName = (String)generatedDataGroup.getAttribute("ODataKey");
                                if (StringUtils.isNotEmpty(primaryKeyName))
                                {
                                    primaryKeyDataItem = (Property) generatedDataGroup.getChildWithAttribute(null,
                                            "ODataName", primaryKeyName, Property.class);
                                }
                            }

                            boolean isVersion = isEntitySetUsedForVersionActions(entitySet); 

                            // In component mode, each action becomes its own rules-only process
                            // instead of a button on a phase.
                            if (m_importOptions.publishAsComponent())
                            {
                                if (isVersion)
                                {
                                    String genDGName = generatedDataGroup.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                    List<IRISAction> actionList = p_entitySetsToImport != null ? p_entitySetsToImport.get(entitySet) : new ArrayList<>();

                                    //Create component out of the generated data group and the result data group
                                    ConnectComponentGenerator componentGenerator = new ConnectComponentGenerator();
                                    // This generator is shared by the VALIDATE, INPUT, REVERSE,
                                    // AAPOPULATE, HOLD and DELETE processes below.
                                    componentGenerator.addDataGroupAndChildrenToComponentMapping(generatedDataGroup, true, true, true, false);
                                    componentGenerator.addDataGroupAndChildrenToComponentMapping(resultDataGroup, true, false, true, false);
                                    
                                    if (actionList.contains(IRISAction.GET))
                                    {
                                        //Get rule with primary key as input parameter
                                        ConnectComponentGenerator primaryKeyComponentGenerator = new ConnectComponentGenerator();

                                        primaryKeyComponentGenerator.addDataGroupAndChildrenToComponentMapping(generatedDataGroup, true, false, true, false);
                                        if (primaryKeyDataItem != null)
                                        {
                                            primaryKeyComponentGenerator.addNewDataStoreComponentMappingConfigurator(primaryKeyDataItem, true, true, true);
                                        }

                                        primaryKeyComponentGenerator.addDataGroupAndChildrenToComponentMapping(resultDataGroup, true, false, true, false);
                                        
                                        // Process names take the form "<entity set>-<action>", for
                                        // example "Customers-Get".
                                        Rule contRule = createRulesOnlyComponent(formContext, primaryKeyComponentGenerator, entitySetName + "-Get", "Get " + entitySetName +" from IRIS");
                                        
                                        // Only GET and LIST invoke rules carry the count settings.
                                        createIRISInvokeRuleWithStoreCount(formContext, IRISAction.GET, oDataSourceName, entitySetName, entitySetType,
                                                                           genDGName, resultDGName, null, ruleProcessMetadata, ruleMapErrorsToDI,
                                                                           ruleStoreCountValue, ruleCountLocation, contRule);
                                    }
                                    if (actionList.contains(IRISAction.POPULATE))
                                    {
                                        //Populate rule with primary key as input parameter
                                        ConnectComponentGenerator primaryKeyComponentGenerator = new ConnectComponentGenerator();

                                        primaryKeyComponentGenerator.addDataGroupAndChildrenToComponentMapping(generatedDataGroup, true, false, true, false);
                                        if (primaryKeyDataItem != null)
                                        {
                                            primaryKeyComponentGenerator.addNewDataStoreComponentMappingConfigurator(primaryKeyDataItem, true, true, true);
                                        }

                                        primaryKeyComponentGenerator.addDataGroupAndChildrenToComponentMapping(resultDataGroup, true, false, true, false);
                                        
                                        Rule contRule = createRulesOnlyComponent(formContext, primaryKeyComponentGenerator, entitySetName + "-Populate", "Populate " + entitySetName +" from IRIS");
                                        
                                        createIRISInvokeRule(formContext, IRISAction.POPULATE, oDataSourceName, entitySetName, entitySetType,
                                                             genDGName, resultDGName, null, ruleProcessMetadata, ruleMapErrorsToDI, contRule);
                                    }
                                    if (actionList.contains(IRISAction.NEW))
                                    {
                                        //New rule, primary key as output only
                                        ConnectComponentGenerator primaryKeyComponentGenerator = new ConnectComponentGenerator();

                                        if (primaryKeyDataItem != null)
                                        {
                                            primaryKeyComponentGenerator.addNewDataStoreComponentMappingConfigurator(primaryKeyDataItem, false, true, false);
                                        }

                                        primaryKeyComponentGenerator.addDataGroupAndChildrenToComponentMapping(resultDataGroup, true, false, true, false);
                                        
                                        Rule contRule = createRulesOnlyComponent(formContext, primaryKeyComponentGenerator, entitySetName + "-New", "New " + entitySetName +" on IRIS");

                                        createIRISInvokeRule(formContext, IRISAction.NEW, oDataSourceName, entitySetName, entitySetType,
                                                             genDGName, resultDGName, null, ruleProcessMetadata, ruleMapErrorsToDI, contRule);

                                    }
                                    if (actionList.contains(IRISAction.VALIDATE))
                                    {
                                        String processName = entitySetName;
                                        String ruleName = null;
                                        boolean combined = actionList.contains(IRISAction.VALIDATE);
                                        if (combined)
                                        {
                                            processName = entitySetName + "-Validate";
                                            ruleName = "Validate " + entitySetName +" on IRIS";
                                        }
                                        else
                                        {
                                            processName = entitySetName + "-New";
                                            ruleName = "New " + entitySetName +" on IRIS";
                                        }
                                        
                                        Rule contRule = createRulesOnlyComponent(formContext, componentGenerator, processName, ruleName);

                                        // A null root rule means the process already existed, so
                                        // no rules are added to it. A repeat import therefore
                                        // leaves an existing validate process as it is.
                                        if (contRule != null)
                                        {
                                            Rule parentRule = contRule;
                                            if (combined)
                                            {
                                                //create setValue rule to set the overall result to success
                                                SetValueRule setValueRule = new SetValueRule(formContext);
                                                contRule.addTrueRule(setValueRule, false);

                                                //set value to the result datagroup
                                                setValueRule.setName("Initialse overall result to TRUE");
                                                setValueRule.setAttribute("Type", "Data Item");
                                                setValueRule.setAttribute("PropertyName", resultDGName + ".OverallResult");
                                                setValueRule.setAttribute("FromType", "Value");
                                                setValueRule.setAttribute("FromValue", "1");

                                                String odataKeyName = (String)generatedDataGroup.getAttribute("ODataKey");
                                                //evaluate rule on key value add child rules
                                                EvaluateRule evalForRef = new EvaluateRule(formContext);
                                                contRule.addTrueRule(evalForRef, false);
                                                evalForRef.setName("Check if " + odataKeyName + " has a value");
                                                // For example, group "Customers.Customer" and key
                                                // "id" give $$Customers.Customer.id$ == ''.
                                                evalForRef.setAttribute("Expression", "$$"+genDGName+"."+odataKeyName+"$ == ''");

                                                parentRule = evalForRef;
                                            }
                                            createIRISInvokeRule(formContext, IRISAction.NEW, oDataSourceName, entitySetName, entitySetType,
                                                                 genDGName, resultDGName, null, ruleProcessMetadata, ruleMapErrorsToDI, parentRule);
                                            if (combined)
                                            {
                                                EvaluateRule evalNewAction = new EvaluateRule(formContext);
                                                contRule.addTrueRule(evalNewAction, false);
                                                evalNewAction.setName("Check if new action worked");
                                                // For example, result group "Result" gives
                                                // $$Result.OverallResult$ == '1'.
                                                evalNewAction.setAttribute("Expression", "$$"+resultDGName+".OverallResult$ == '1'");
                                                createIRISInvokeRule(formContext, IRISAction.VALIDATE, oDataSourceName, entitySetName, entitySetType,
                                                                     genDGName, resultDGName, null, ruleProcessMetadata, ruleMapErrorsToDI, evalNewAction);
                                            }
                                        }
                                    }
                                    if (actionList.contains(IRISAction.INPUT))
                                    {
                                        // Each of these actions adds the primary key item to the
                                        // shared generator before its process is created.
                                        addRulesOnlyInvokeIRISRule(formContext, oDataSourceName, resultDGName, entitySetName,
                                                entitySetType, primaryKeyDataItem, genDGName, componentGenerator, IRISAction.INPUT,
                                                "-Authorise", "Input and Authorise ");
                                    }
                                    if (actionList.contains(IRISAction.REVERSE))
                                    {
                                        addRulesOnlyInvokeIRISRule(formContext, oDataSourceName, resultDGName, entitySetName,
                                                entitySetType, primaryKeyDataItem, genDGName, componentGenerator, IRISAction.REVERSE,
                                                "-Reverse", "Reverse ");
                                    }
                                    if (actionList.contains(IRISAction.AAPOPULATE))
                                    {
                                        addRulesOnlyInvokeIRISRule(formContext, oDataSourceName, resultDGName, entitySetName,
                                                entitySetType, primaryKeyDataItem, genDGName, componentGenerator, IRISAction.AAPOPULATE,
                                                "-Aapopulate", "Aapopulate ");
                                    }
                                    if (actionList.contains(IRISAction.HOLD))
                                    {
                                        addRulesOnlyInvokeIRISRule(formContext, oDataSourceName, resultDGName, entitySetName,
                                                entitySetType, primaryKeyDataItem, genDGName, componentGenerator, IRISAction.HOLD,
                                                "-Hold", "Hold ");
                                    }
                                    if (actionList.contains(IRISAction.DELETE))
                                    {
                                        addRulesOnlyInvokeIRISRule(formContext, oDataSourceName, resultDGName, entitySetName,
                                                entitySetType, primaryKeyDataItem, genDGName, componentGenerator, IRISAction.DELETE,
                                                "-Delete", "Delete ");
                                    }
                                }
                                else
                                {
                                    ConnectComponentGenerator componentGenerator = new ConnectComponentGenerator();
                                    // The returned group of a search entity set holds Filter and
                                    // Results, and either may be absent.
                                    PropertyGroup queryOptionsDG = (PropertyGroup)generatedDataGroup.getChildWithName(DS_FILTER_NAME, PropertyGroup.class);
                                    if (queryOptionsDG != null)
                                    {
                                        componentGenerator.addDataGroupAndChildrenToComponentMapping(queryOptionsDG, true, true, false, false);
                                    }
                                    PropertyGroup resultsDG = (PropertyGroup)generatedDataGroup.getChildWithName(DS_RESULTS_NAME, PropertyGroup.class);
                                    if (resultsDG != null)
                                    {
                                        componentGenerator.addDataGroupAndChildrenToComponentMapping(resultsDG, true, false, true, false);
                                    }
                                    componentGenerator.addDataGroupAndChildrenToComponentMapping(resultDataGroup, true, false, true, false);

                                    Rule contRule = createRulesOnlyComponent(formContext, componentGenerator, entitySetName, "Process " + entitySetName);

                                    String queryString = null;                                
                                    if (queryOptionsDG != null)
                                    {
                                        String queryGroup = queryOptionsDG.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                        // For example, filter group "Customers.Filter" gives
                                        // $$Customers.Filter.FilterString$.
                                        queryString = "$$" + queryGroup + "." + DS_FILTER_STRING_NAME + "$";
                                    }
                                    
                                    String targetDGName = null;
                                    if (resultsDG != null)
                                    {
                                        String resultsGroup = resultsDG.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                        
                                        EdmEntityType entityType = entitySet.getType();
                                        String typeName = entityType.getName();
                                        // For example, results group "Customers.Results" and type
                                        // "Customer" give "Customers.Results.Customer[C]".
                                        targetDGName = resultsGroup + "." + typeName + "[C]";
                                    }
                                    
                                    createIRISInvokeRuleWithStoreCount(formContext, IRISAction.LIST, oDataSourceName, entitySetName, entitySetType,
                                                                          targetDGName, resultDGName, queryString, ruleProcessMetadata, ruleMapErrorsToDI,
                                                                          ruleStoreCountValue, ruleCountLocation, contRule);
                                }
                            }
                            else
                            {
                                if (entityContainerProcess == null)
                                {
                                    // The container process is built once per schema, on its first
                                    // selected entity set. getOrCreateNode lets a re-import reuse
                                    // its existing nodes.
                                    entityContainerProcess = (Product) m_connectProject.getOrCreateNode(m_connectProject.getProcessRoot(), 
                                                                                 "Name", container.getName(), true, Product.class);
                                    RulesOnlyPhase initPhase = (RulesOnlyPhase) m_connectProject.getOrCreateNode(entityContainerProcess, 
                                                                                    "Name", "Init", true, RulesOnlyPhase.class);
                                    // Init is a rules-only phase whose only rule goes forward to
                                    // Home.
                                    entityContainerProcess.setInitialPhaseName(initPhase.getFullName());

                                    homePhase = (Phase) m_connectProject.getOrCreateNode(entityContainerProcess, 
                                                                                   "Name", "Home", true, Phase.class);

                                    //Add message
                                    String headingText = "Please choose your required Enquiry or Version from the menu";
                                    // Headings, menu items and buttons are added only when
                                    // missing, so re-imports do not duplicate them.
                                    if (homePhase.getChildWithAttribute("HeaderText", headingText) == null)
                                    {
                                        Heading phaseHeading = new Heading(formContext);
                                        phaseHeading.setHeadingText(headingText);
                                        homePhase.addDisplayElement(phaseHeading, false);
                                    }

                                    navMenu = (Menu)m_connectProject.getOrCreateNode(entityContainerProcess,
                                              "NavigationDisplayName", container.getName(), false, Menu.class);
                                    // Existing Versions and Enquiries menu items are reused.
                                    // Missing ones are created below, on first need.
                                    versionMenu = (MenuItem) navMenu.getChildWithAttribute("NavigationText", "Versions");
                                    enquiryMenu = (MenuItem) navMenu.getChildWithAttribute("NavigationText", "Enquiries");

                                    //Go from the init phase to the Home phase
                                    m_connectProject.getOrCreateGotoRule(initPhase, "Goto Home", "Go Forward to a Named Phase", homePhase);
                                }

                                String entitySetDGName = generatedDataGroup.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                
                                //Add phase
                                Phase entitySetPhase = (Phase) m_connectProject.getOrCreateNode(entityContainerProcess, 
                                                                 "Name", entitySetName, true, Phase.class);

                                //Add to menu based on version/enquiry
                                if (isVersion && versionMenu == null)
                                {
                                    versionMenu = new MenuItem(formContext);
                                    navMenu.addDisplayElement(versionMenu, -1, false);
                                    versionMenu.setAttribute("NavigationText", "Versions");
                                }
                                else if (!isVersion && enquiryMenu == null)
                                {
                                    enquiryMenu = new MenuItem(formContext);
                                    navMenu.addDisplayElement(enquiryMenu, -1, false);
                                    enquiryMenu.setAttribute("NavigationText", "Enquiries");
                                }

                                MenuItem parentMenu = isVersion ? versionMenu : enquiryMenu;
                                MenuItem menuItem = (MenuItem) parentMenu.getChildWithAttribute("NavigationText", entitySetName);  
                                if (menuItem == null)
                                {
                                    menuItem = new MenuItem(formContext);
                                    parentMenu.addDisplayElement(menuItem, -1, false);

                                    menuItem.setAttribute("NavigationText", entitySetName);
                                }

                                //Reset data for menu
                                createResetDataRule(menuItem, "Reset " + entitySetName + " data", entitySetDGName, entitySetDGName);

                                m_connectProject.getOrCreateGotoRule(menuItem, "Goto " + entitySetName, "Jump out to Named Phase", entitySetPhase);
                                if (entitySetPhase.getChildWithAttribute("HeaderText", entitySetName) == null)
                                {
                                    Heading phaseHeading = new Heading(formContext);
                                    phaseHeading.setHeadingText(entitySetName);
                                    entitySetPhase.addDisplayElement(phaseHeading, false);
                                }

                                if (isVersion)
                                {
                                    //Add actions where rules directly before button
                                    GeneratedActionItems generatedItems = new GeneratedActionItems();

                                    String genDGName = generatedDataGroup.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                    List<IRISAction> actionList = p_entitySetsToImport != null ? p_entitySetsToImport.get(entitySet) : new ArrayList<>();

                                    // One button is added per action, in selection order.
                                    for (IRISAction action : actionList)
                                    {
                                        addEntityActionButtonAndIRISRule(formContext, action, oDataSourceName, entitySetName, entitySetType,
                                                genDGName, resultDGName, ruleProcessMetadata, ruleMapErrorsToDI, ruleStoreCountValue,
                                                ruleCountLocation, entitySetPhase, generatedDataGroup, generatedItems);
                                    }
                                }
                                else
                                {
                                    PropertyGroup queryOptionsDG = (PropertyGroup) generatedDataGroup.getChildWithName(DS_FILTER_NAME, PropertyGroup.class);
                                    PropertyGroup resultsDG = (PropertyGroup) generatedDataGroup.getChildWithName(DS_RESULTS_NAME, PropertyGroup.class);
                                    
                                    String queryString = null;
                                    if (queryOptionsDG != null)
                                    {
                                        String queryGroup = queryOptionsDG.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                        queryString = "$$" + queryGroup + "." + DS_FILTER_STRING_NAME + "$";
                                        // The filter question is optional, and it is matched by
                                        // its data path.
                                        Question filterQuestion = (Question) m_connectProject.getOrCreateNode(entitySetPhase, "PropertyKey", queryGroup + "." + DS_FILTER_STRING_NAME, false, Question.class);
                                                filterQuestion.setAttribute("QuestionText", "Filter");
                                                filterQuestion.setMandatory(false);
                                    
                                    }

                                    //Add list button (with query string and result) at end of query data
                                    FormButton actionButton = (FormButton) m_connectProject.getOrCreateNode(entitySetPhase, "ActionCommand", entitySetName, false, FormButton.class);

                                    ContainerRule contRule = (ContainerRule)m_connectProject.getOrCreateNode(actionButton, "Name", "Process " + entitySetName, false, ContainerRule.class);
                                
                                    String targetDGName = null;
                                    if (resultsDG != null)
                                    {
                                        String resultsGroup = resultsDG.getPropertyGroupKey(null, InstanceIndex.CURRENT_INSTANCE);
                                        
                                        EdmEntityType entityType = entitySet.getType();
                                        String typeName = entityType.getName();
                                        targetDGName = resultsGroup + "." + typeName + "[C]";

                                        PropertyGroup targetDG = (PropertyGroup)resultsDG.getChildWithName(typeName, PropertyGroup.class);
                                        if (targetDG != null)
                                        {
                                            // Results are shown in a table whose questions are
                                            // read-only.
                                            FormTable table = (FormTable)m_connectProject.getOrCreateNode(entitySetPhase, "TableTitle", typeName, false, FormTable.class);
                                            table.setSelectorMandInd(false);
                                            table.setAutoSelector(false);

                                            addQuestionsForDataGroup(formContext, table, targetDG, true);
                                        }
                                    }
                                    

                                    createIRISInvokeRuleWithStoreCount(formContext, IRISAction.LIST, oDataSourceName, entitySetName, entitySetType,
                                                                          targetDGName, resultDGName, queryString,
                                                                          ruleProcessMetadata, ruleMapErrorsToDI, ruleStoreCountValue,
                                                                          ruleCountLocation, contRule);
                                }

                                // Only one Forward button is added per phase.
                                if (entitySetPhase.getChildWithAttribute("ButtonType", "Forward") == null)
                                {
                                    FormButton continueButton = new FormButton(formContext);
                                    entitySetPhase.addDisplayElement(continueButton, false);
                                    continueButton.setButtonType("Forward");
                                }
                            }
                        }
                    }
                }

                if (entityContainerProcess != null)
                {
                    // Presentation settings are updated once per schema, after all of its phases
                    // exist.
                    PresentationUtility.updatePresentationConfigurable(entityContainerProcess.getParent(), entityContainerProcess, true);
                }
            }
        }
        
        GenericEntity.setGenerationModeWithinThread(false);
    }

    private PropertyGroup getResultDataGroupFromGeneratedErrorEntitySet(String p_errorTypeToGenerate,
                                                                        PropertyGroup p_entitySetDataGroup)
    {
        // This searches the generated groups for one whose ODataName equals the error entity set
        // name. The first match wins, and null means none matched.
        List<PropertyGroup> listOfErrorDG = p_entitySetDataGroup.getChildrenOfType(PropertyGroup.class, new ArrayList<>(), true);
        for (PropertyGroup propGroup : listOfErrorDG)
        {
            if (p_errorTypeToGenerate.equals(propGroup.getAttribute("ODataName")))
            {
                return propGroup;
            }
        }
        return null;    
    }

    /**
     * Adds an IRIS rule, inside its own component, for an action.
     * 
     * @param p_actionType the action to invoke
     * @param p_ruleNameSuffix suffix appended to the entity set name for the process name
     * @param p_ruleDescriptionPrefix prefix of the rule name
     */
    public void addRulesOnlyInvokeIRISRule(FormContext formContext,
                                           String oDataSourceName,
                                           String resultDGName,
                                           String entitySetName,
                                           String entitySetType,
                                           Property primaryKeyDataItem,
                                           String genDGName,
                                           ConnectComponentGenerator componentGenerator,
                                           IRISAction p_actionType,
                                           String p_ruleNameSuffix,
                                           String p_ruleDescriptionPrefix)
    {
        // The key item is added to the generator passed in, so a shared generator gains one key
        // mapping per action.
        if (primaryKeyDataItem != null)
        {
            componentGenerator.addNewDataStoreComponentMappingConfigurator(primaryKeyDataItem, true, true, true);
        }

        // For example, suffix "-Hold" and prefix "Hold " give process "Customers-Hold" and rule
        // "Hold Customers on IRIS".
        Rule contRule = createRulesOnlyComponent(formContext, componentGenerator, entitySetName + p_ruleNameSuffix, p_ruleDescriptionPrefix +entitySetName +" on IRIS");
        
        // This overload sets neither ProcessMetadata nor MapErrorsToDI.
        createIRISInvokeRule(formContext, p_actionType, oDataSourceName, entitySetName, entitySetType,
                             genDGName, resultDGName, null, contRule);
    }

    /**
     * Holds the questions already created on one entity set's phase, so several action buttons
     * share a single key question and input group.
     */
    protected class GeneratedActionItems
    {
        private Question m_primaryKeyQuestion;
        private ItemGroup m_inputGroupQuestions;

        public Question getPrimaryKeyQuestion()
        {
            return m_primaryKeyQuestion;
        }

        public void setPrimaryKeyQuestion(Question primaryKeyQuestion)
        {
            m_primaryKeyQuestion = primaryKeyQuestion;
        }

        public ItemGroup getInputGroupQuestions()
        {
            return m_inputGroupQuestions;
        }

        public void setInputGroupQuestions(ItemGroup inputGroupQuestions)
        {
            m_inputGroupQuestions = inputGroupQuestions;
        }
    }

    /**
     * Adds an action button with its IRIS rule to the entity set phase, together with the
     * primary key question and data questions when the action needs them.
     * 
     * @param p_oDataSourceName name of the oData source
     * @param p_entitySetName the name of the entity
     * @param p_targetDGName target Datagroup
     * @param p_resultDGName result DataGroup
     * @param p_generatedItems the items already created
     */
    protected void addEntityActionButtonAndIRISRule(FormContext p_formContext, IRISAction p_irisAction, String p_oDataSourceName,
        String p_entitySetName, String p_entitySetType, String p_targetDGName, String p_resultDGName,
        boolean p_ruleProcessMetadata, boolean p_ruleMapErrorsToDI, boolean p_ruleStoreCountValue, String p_ruleCountLocation,
        Phase p_entitySetPhase, PropertyGroup p_generatedDataGroup, GeneratedActionItems p_generatedItems)
    {
        // The key question is created once, as mandatory, for the first action that needs the key
        // as a parameter or query.
        if ((p_irisAction.includePrimaryKeyAsParam() || p_irisAction.includePrimaryKeyAsQuery()) && p_generatedItems.getPrimaryKeyQuestion() == null)
        {
            String primaryKeyName = (String)p_generatedDataGroup.getAttribute("ODataKey");
            if (StringUtils.isNotEmpty(primaryKeyName))
            {
                Property primaryKeyDataItem = (Property)p_generatedDataGroup.getChildWithAttribute("ODataName", primaryKeyName);
                Question primaryKeyQuestion = (Question) m_connectProject.getOrCreateNode(p_entitySetPhase, 
                                                                    "PropertyKey", primaryKeyDataItem.getPropertyKey(null, InstanceIndex.CURRENT_INSTANCE), false, Question.class);
                                primaryKeyQuestion.setAttribute("QuestionText", primaryKeyDataItem.getName());
                                primaryKeyQuestion.setMandatory(true);

                p_generatedItems.setPrimaryKeyQuestion(primaryKeyQuestion);
            }
        }

        // The first action that sends data adds an item group of all fields. Its key question is
        // kept only if none has been set yet.
        if (p_irisAction.includeDataInRequest() && p_generatedItems.getInputGroupQuestions() == null)
        {
            ItemGroup itemGroup = (ItemGroup) m_connectProject.getOrCreateNode(p_entitySetPhase, "GroupName", p_generatedDataGroup.getName(), false, ItemGroup.class);

            Question primaryKeyQuestion = addQuestionsForDataGroup(p_formContext, itemGroup, p_generatedDataGroup, false);
            if (primaryKeyQuestion != null && p_generatedItems.getPrimaryKeyQuestion() == null)
            {
                p_generatedItems.setPrimaryKeyQuestion(primaryKeyQuestion);
            }
            
            p_generatedItems.setInputGroupQuestions(itemGroup);
        }

        //add button
        FormButton actionButton = (FormButton) m_connectProject.getOrCreateNode(p_entitySetPhase, "ActionCommand", p_irisAction.displayText(), false, FormButton.class);

        if (p_irisAction == IRISAction.GET || p_irisAction == IRISAction.LIST)
        {
            createIRISInvokeRuleWithStoreCount(p_formContext, p_irisAction, p_oDataSourceName, p_entitySetName, p_entitySetType,
                                                  p_targetDGName, p_resultDGName, null,
                                                  p_ruleProcessMetadata, p_ruleMapErrorsToDI, p_ruleStoreCountValue,
                                                  p_ruleCountLocation, actionButton);
        }
        else
        {
            createIRISInvokeRule(p_formContext, p_irisAction, p_oDataSourceName, p_entitySetName, p_entitySetType,
                                 p_targetDGName, p_resultDGName, null, p_ruleProcessMetadata, p_ruleMapErrorsToDI, actionButton);
        }
    }

    /**
     * Recursively adds questions to a group, including sub groups (nested tables) for a data group
     * 
     * @param p_parentProcessItem the process object to add questions to
     * @param p_dataGroup the data group to create these questions for
     * @param p_readOnly indicates if the questions should be read only
     * @return the question for the primary key data item, if any
     */
    protected Question addQuestionsForDataGroup(FormContext p_formContext, GenericNode p_parentProcessItem, PropertyGroup p_dataGroup, boolean p_readOnly)
    {
        Question primaryKeyQuestion = null;
        Property primaryKeyDataItem = null;
        String primaryKeyName = (String)p_dataGroup.getAttribute("ODataKey");
        if (StringUtils.isNotEmpty(primaryKeyName))
        {
            // The key is compared by identity below, so only a key item directly in this group is
            // recognised. Key questions found in nested groups are dropped.
            primaryKeyDataItem = (Property)p_dataGroup.getChildWithAttribute(p_dataGroup.getChildrenIndexList(), "ODataName", primaryKeyName, Property.class);
        }

        IndexList children = p_dataGroup.getChildrenIndexList();
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.getKey(i);
            if (child instanceof Property)
            {
                Question question = (Question) m_connectProject.getOrCreateNode(p_parentProcessItem, "PropertyKey", ((Property)child).getPropertyKey(null, InstanceIndex.CURRENT_INSTANCE), false,
                                Question.class);
                question.setAttribute("QuestionText", ((Property)child).getName());
                question.setMandatory(false);
                question.setReadOnly(p_readOnly);

                if (child == primaryKeyDataItem)
                {
                    primaryKeyQuestion = question;
                }
            }
            else if (child instanceof PropertyGroup && !((PropertyGroup)child).getName().equals("Links") )
            {
                // Groups with more than one instance become tables, and the others become item
                // groups.
                if (((PropertyGroup)child).getMaxInstances() > 1)
                {
                    FormTable table = (FormTable)m_connectProject.getOrCreateNode(p_parentProcessItem, "TableTitle", ((PropertyGroup)child).getName(), false, FormTable.class);
                    table.setSelectorMandInd(false);
                    table.setAutoSelector(false);

                    addQuestionsForDataGroup(p_formContext, table, (PropertyGroup)child, p_readOnly);
                }
                else
                {
                    ItemGroup itemGroup = (ItemGroup)m_connectProject.getOrCreateNode(p_parentProcessItem, "GroupName", ((PropertyGroup)child).getName(), false, ItemGroup.class);
                    addQuestionsForDataGroup(p_formContext, itemGroup, (PropertyGroup)child, p_readOnly);
                }
            }
        }
        return primaryKeyQuestion;
    }

    /**
     * Creates a generic IRIS Invoke Rule.
     * Note: No error process handling attributes set.
     * 
     * @see com.fendenor.connect.integration.iris.rules.InvokeIRISRule
     * 
     * @param p_action the rule action
     * @param p_oDataSourceName the name of the odata source to use
     * @param p_entitySetName the name of the entity set
     * @param p_entitySetType the name of the entity type
     * @param p_targetDGName IRIS result field to property name
     * @param p_queryString IRIS filter text
     * @param p_parent the parent for the rule
     * 
     * @return the created rule
     */
    protected Rule createIRISInvokeRule(FormContext p_formContext, IRISAction p_action, String p_oDataSourceName, String p_entitySetName, 
        String p_entitySetType, String p_targetDGName, String p_resultDGName, String p_queryString, GenericNode p_parent)
    {
        // A null parent creates nothing and returns null. This lets callers pass the possibly null
        // root rule of an existing process without a check.
        if (p_parent != null)
        {
            if (StringUtils.isNotEmpty(p_resultDGName))
            {
                // The reset rule is created before the invoke rule, under the same parent. It
                // resets the result group in the data store and the target group in the data
                // interface.
                createResetDataRule(p_parent, "Reset result data group", p_resultDGName, p_targetDGName);
            }
            
            // Rules are matched by name, so a repeat import updates the same rule rather than
            // adding another. Names take the form "Invoke IRIS action <resource name> for <entity
            // set>".
            InvokeIRISRule irisRule = (InvokeIRISRule) m_connectProject.getOrCreateNode(p_parent, "Name", "Invoke IRIS action " + p_action.getResourceName() + " for " + p_entitySetName, false, InvokeIRISRule.class);
            
            irisRule.setErrorHandlingType("Pass Up");
            
            irisRule.setAttribute("IRISSource", p_oDataSourceName);
            irisRule.setAttribute("IRISAction", p_action.name());
            irisRule.setAttribute("ResourcePath", p_entitySetName);
            
            // CategoryTerm is set only for actions that send data.
            if (p_action.includeDataInRequest() && StringUtils.isNotEmpty(p_entitySetType))
            {
                irisRule.setAttribute("CategoryTerm", p_entitySetType);
            }
    
            // Empty values leave the matching attribute unset.
            if (StringUtils.isNotEmpty(p_targetDGName))
            {
                irisRule.setAttribute("TargetDataGroup", p_targetDGName);
            }
            
            if (StringUtils.isNotEmpty(p_resultDGName))
            {
                irisRule.setAttribute("ResultsDataGroup", p_resultDGName);
            }

            if (StringUtils.isNotEmpty(p_queryString))
            {
                irisRule.setAttribute("Filter", p_queryString);
            }
            
            return irisRule;
        }
        return null;
    }

    /**
     * Creates a generic IRIS Invoke Rule.
     * 
     * @see com.fendenor.connect.integration.iris.rules.InvokeIRISRule
     * 
     * @param p_action the rule action
     * @param p_oDataSourceName the name of the odata source to use
     * @param p_entitySetName the name of the entity set
     * @param p_entitySetType the name of the entity type
     * @param p_targetDGName IRIS result field to property name
     * @param p_queryString IRIS filter text
     * @param p_processMetadata true if metadata should be enabled, false otherwise
     * @param p_mapErrorsToDI true if the errors should be mapped, false otherwise
     * @param p_parent the parent for the rule
     * 
     * @return the created rule
     */
    protected Rule createIRISInvokeRule(FormContext p_formContext, IRISAction p_action, String p_oDataSourceName, String p_entitySetName, 
        String p_entitySetType, String p_targetDGName, String p_resultDGName, String p_queryString,
        boolean p_processMetadata, boolean p_mapErrorsToDI, GenericNode p_parent)
    {
        InvokeIRISRule irisRule = (InvokeIRISRule)createIRISInvokeRule(p_formContext, p_action, p_oDataSourceName, p_entitySetName,
            p_entitySetType, p_targetDGName, p_resultDGName, p_queryString, p_parent);

        if (irisRule == null)
        {
            return null;
        }

        // Only true values are written. A false option therefore leaves whatever value an
        // existing, reused rule already carries.
        if (p_processMetadata)
        {
            irisRule.setAttribute("ProcessMetadata", ConvertUtility.convertToString(p_processMetadata));
        }
        
        if (p_mapErrorsToDI)
        {
            irisRule.setAttribute("MapErrorsToDI", ConvertUtility.convertToString(p_mapErrorsToDI));
        }

        return irisRule;
    }

    /**
     * Creates a generic IRIS Invoke Rule.
     * 
     * @see com.fendenor.connect.integration.iris.rules.InvokeIRISRule
     * 
     * @param p_action the rule action
     * @param p_oDataSourceName the name of the odata source to use
     * @param p_entitySetName the name of the entity set
     * @param p_entitySetType the name of the entity type
     * @param p_targetDGName IRIS result field to property name
     * @param p_queryString IRIS filter text
     * @param p_processMetadata true if metadata should be enabled, false otherwise
     * @param p_mapErrorsToDI true if the errors should be mapped, false otherwise
     * @param p_storeCountValue true if the count value should be stored
     * @param p_countLocation where the count value is stored
     * @param p_parent the parent for the rule
     * 
     * @return the created rule
     */
    protected Rule createIRISInvokeRuleWithStoreCount(FormContext p_formContext, IRISAction p_action, String p_oDataSourceName, String p_entitySetName, 
        String p_entitySetType, String p_targetDGName, String p_resultDGName, String p_queryString,
        boolean p_processMetadata, boolean p_mapErrorsToDI, boolean p_storeCountValue, String p_countLocation, GenericNode p_parent)
    {

        InvokeIRISRule irisRule = (InvokeIRISRule)createIRISInvokeRule(p_formContext, p_action, p_oDataSourceName, p_entitySetName,
            p_entitySetType, p_targetDGName, p_resultDGName, p_queryString, p_processMetadata, p_mapErrorsToDI, p_parent);

        if (irisRule == null)
        {
            return null;
        }        
        
        // As above, StoreCountValue is written only when true, and an empty location leaves
        // CountLocation untouched on a reused rule.
        if (p_storeCountValue)
        {
            irisRule.setAttribute("StoreCountValue", ConvertUtility.convertToString(p_storeCountValue));
        }

        if (StringUtils.isNotEmpty(p_countLocation))
        {
            irisRule.setAttribute("CountLocation", p_countLocation);
        }

        return irisRule;
    }

    /**
     * Adds a new generic action component, this will created a plain function, not a isolated component
     * 
     * @param p_formContext the form context
     * @param p_componentGenerator resources that will be used to create the component
     * @param p_processName the name of the process to create for this component
     * @param p_ruleName the name of the rule
     * 
     * @return the root rule if the process has been created, otherwise null
     */
    protected Rule createRulesOnlyComponent(FormContext p_formContext, ConnectComponentGenerator p_componentGenerator, String p_processName, String p_ruleName)
    {
        ContainerRule contRule = null;
        // When the process already exists it is not changed, and null is returned. Callers use
        // that null to skip adding rules to it.
        Product process = m_connectProject.getProcess(p_processName);
        if (process == null)
        {
            //Add new process
            process = (Product) m_connectProject.getOrCreateNode(m_connectProject.getProcessRoot(), "Name", p_processName, true, Product.class);
            RulesOnlyPhase initPhase = (RulesOnlyPhase) m_connectProject.getOrCreateNode(process, "Name", "Initialise", true, RulesOnlyPhase.class);
            
            contRule = (ContainerRule)m_connectProject.getOrCreateNode(initPhase, "Name", p_ruleName, false, ContainerRule.class);
            process.setInitialPhaseName(initPhase.getFullName());
        }
    
        // The process is republished as a component even when it already existed, so its component
        // mapping follows the generator passed in.
        p_componentGenerator.publishProductAsComponent(p_formContext, process, true, false);
    
        return contRule;
    }

    /**
     * Adds the navigation properties of an entity type as data groups.
     * Permitted value navigation properties of interactive types go into the PermValues group
     * of the interactive structure.
     * @param p_entityType
     *            the entity type whose navigation properties are added
     * @param p_rootType
     *            the group to add the navigation properties to
     * @param p_fullyQualifiedName
     *            the full name [in connect] of the entity type
     */
    private void populateDataGroupWithNavigationPropertiesFromEdmEntityType(EdmEntityType p_entityType,
                                                                            PropertyGroup p_rootType,
                                                                            String p_fullyQualifiedName)
    {
        if (m_importOptions.generateItemsFromNavigationProperties())
        {
            // Interactive types send their *_permvalues navigation properties to the PermValues
            // group of their interactive structure. All other navigation properties go onto the
            // type group.
            boolean interactive = isInteractiveType(p_entityType);
            if (interactive)
            {
                // For example, "ns_Customer" gives "ns_CustomerInteractive". This structure is
                // made by populateDataGroupFromEdmEntityType, which must run first.
                String structureName = p_fullyQualifiedName + STRUCTURE_GROUP_SUFFIX;
                PropertyGroup structureGroup = m_connectProject.getStructureDataGroupByName(structureName);    
                PropertyGroup permValuesGroup = (PropertyGroup)(structureGroup.getChildWithName(PERMVALUES_GROUP) );

                //Iterate properties
                for (EdmNavigationProperty navProp : p_entityType.getNavigationProperties())
                {
                    if (navProp.getName().endsWith(PERMVALUES_SUFFIX))
                    {
                        String groupName = navProp.getName();
                        // For example, "status_permvalues" gives "status".
                        groupName = groupName.substring(0, groupName.length()-PERMVALUES_SUFFIX.length());
                        addNavigationProperties(m_connectProject, permValuesGroup, navProp, groupName);
                    }
                    else
                    {
                        //add new property group without using suffix this could collide with existing items
                        addNavigationProperties(m_connectProject, p_rootType, navProp, navProp.getName());
                    }
                }
            }
            else
            {
                //Iterate properties
                for (EdmNavigationProperty navProp : p_entityType.getNavigationProperties())
                {
                    //add new property group without using suffix this could collide with existing items
                    addNavigationProperties(m_connectProject, p_rootType, navProp, navProp.getName());
                }
            }
        }
    }

    /**
     * Populates a data group from an entity type, including its primary keys and,
     * for interactive types, the interactive structure.
     * @param p_fullyQualifiedName
     *            the full name [in connect] to populate
     * @param p_entityType
     *            the entity type to iterate doing the population
     * @param p_groupToPopulate
     *            the current group to populate
     */
    protected void populateDataGroupFromEdmEntityType(String p_fullyQualifiedName,
                                                      EdmEntityType p_entityType,
                                                      PropertyGroup p_groupToPopulate)
    {
        // Fields are added first, so the key items exist when they are marked below.
        populateDataGroupFromEdmStructuralType(p_entityType, p_groupToPopulate);

        List<String> primaryKeys = p_entityType.getKeys();
    
        boolean useSinglePrimaryKey = m_importOptions.allowSinglePrimaryKeyOnly();
        String singlePrimaryKey = null;
        // Key names that do not match a data item in the group are not marked.
        for (String keyName : primaryKeys)
        {
            Object keyNode = p_groupToPopulate.getChildWithName(keyName);
            if (keyNode instanceof Property)
            {
                ((Property)keyNode).setAttribute("ODataKey", true);
                if (useSinglePrimaryKey && singlePrimaryKey == null)
                {
                    singlePrimaryKey = keyName; //save first primary key
                }
            }
        }
        // The list form is trimmed of its brackets, so keys [id, code] give "id, code". With the
        // single-key option, the first matched key alone is used, such as "id"; if none matched,
        // the full list is used. No keys give "".
        String keys = (useSinglePrimaryKey && singlePrimaryKey != null) ? singlePrimaryKey : primaryKeys.toString();
        if (keys.startsWith("["))
        {
            keys = keys.substring(1);
        }
        if (keys.endsWith("]"))
        {
            keys = keys.substring(0, keys.length() -1);
        }
        p_groupToPopulate.setAttribute("ODataKey", keys);    
        
        boolean interactive = isInteractiveType(p_entityType);

        // The interactive structure is built after the keys are set.
        if (interactive)
        {
            addInteractiveStructure(m_connectProject, p_groupToPopulate, p_entityType, p_fullyQualifiedName);
        }
    }

    /**
     * Populates a data group with the simple and reference properties of a structural type.
     * @param p_structuralType
     *            the structure type to iterate doing the population
     * @param p_groupToPopulate
     *            the current group to populate
     */
    protected void populateDataGroupFromEdmStructuralType(EdmStructuralType p_structuralType,
                                                          PropertyGroup p_groupToPopulate)
    {
        // Simple fields are added before groups.
        addSimpleProperties(m_connectProject, p_groupToPopulate, p_structuralType.getProperties());
        addReferenceProperties(m_connectProject, p_groupToPopulate, p_structuralType.getProperties());
    }

    /**
     * Checks if the type has interactive set to true
     * 
     * @param type the entity type
     * @return true if interactive, false otherwise
     */
    protected boolean isInteractiveType(EdmEntityType type)
    {
        // A type is interactive only when its InteractiveEdition annotation is "true", ignoring
        // case.
        NamespacedAnnotation<?> interactiveAnnotation = type.findAnnotation(ANNOTATION_NAMESPACE_URI, "InteractiveEdition");
        boolean interactive = (interactiveAnnotation != null && interactiveAnnotation.getValue() != null &&
                    "true".equalsIgnoreCase(interactiveAnnotation.getValue().toString()));
        return interactive;
    }

    /**
     * Construct an interactive structure containing a group linked to the entity type
     * and a group of permitted values
     * @param project the connect project to add to
     * @param propertyGroup
     *            the group of the entity type
     * @param entityType the entity type
     * @param mainEntityGroupName the name of the entity type structure
     */
    protected void addInteractiveStructure(IRISConnectProject project, PropertyGroup propertyGroup, EdmEntityType entityType, String mainEntityGroupName)
    {
        String structureName = mainEntityGroupName + STRUCTURE_GROUP_SUFFIX;
        PropertyGroup structureGroup = m_connectProject.getStructureDataGroupByName(structureName);

        if (structureGroup != null)
        {
            LOG.info("Property group : {} is in the way, trying to update it.", structureName);
        }
        else
        {
            structureGroup = project.addNewDataStructure(structureName);
        }

        // Entity links to the main structure, and PermValues holds the permitted-value groups.
        String entityGroupName = structureName + "." + CURRENT_ENTITY_GROUP;
        PropertyGroup entityGroup = (PropertyGroup)structureGroup.getChildWithName(CURRENT_ENTITY_GROUP);
        if (entityGroup != null)
        {
            LOG.info("Property group : {} is in the way, trying to update it.", entityGroupName);
            entityGroup.setLinkedStructureName(mainEntityGroupName);
            entityGroup.setLinkedToStructure(true);
        }
        else
        {
            entityGroup = project.addNewLinkedDataGroup(structureGroup, CURRENT_ENTITY_GROUP, mainEntityGroupName, false, 1);
        }

        String permValuesGroupName = structureName + "." + PERMVALUES_GROUP;
        PropertyGroup permValuesGroup = (PropertyGroup)structureGroup.getChildWithName(PERMVALUES_GROUP);
        if (permValuesGroup != null)
        {
            LOG.info("Property group : {} is in the way, trying to update it.", permValuesGroupName);
            // An existing PermValues group is unlinked, and its permitted-value groups are
            // rebuilt.
            permValuesGroup.setLinkedToStructure(false);
            addPropertiesForPermValues(m_connectProject, permValuesGroup, entityType.getProperties());
        }
        else
        {
            permValuesGroup = project.addNewDataGroup(structureGroup, PERMVALUES_GROUP, false, 1);
            addPropertiesForPermValues(m_connectProject, permValuesGroup, entityType.getProperties());
        }
    }

    /**
     * Adds a navigation property as a property group populated from the target entity type.
     * @param project
     *            the project to add items to
     * @param propertyGroup
     *            the group to add the new property group to
     * @param navProp
     *            the navigation property
     * @param groupName the name of the property group
     */
    protected void addNavigationProperties(IRISConnectProject project, PropertyGroup propertyGroup, EdmNavigationProperty navProp, String groupName)
    {
        EdmAssociation assoc = navProp.getRelationship();
        EdmAssociationEnd assocTarget1 = assoc.getEnd1();
        EdmAssociationEnd assocTarget2 = assoc.getEnd2();

        // The group holds unlimited instances if either end is MANY, and one instance otherwise.
        boolean isDynamic = assocTarget1.getMultiplicity() == EdmMultiplicity.MANY || assocTarget2.getMultiplicity() == EdmMultiplicity.MANY;
        // The target type is always taken from the second end.
        EdmEntityType targetType = assocTarget2.getType();

        PropertyGroup linkedStructure = null;
        Object child = propertyGroup.getChildWithName(groupName);
        // A child with that name that is a data item is left as it is.
        if (child == null)
        {
            LOG.info("Adding navigation property: {} to entity: {}", groupName, propertyGroup.getName());
            linkedStructure = project.addNewDataGroup(propertyGroup, groupName, isDynamic, (isDynamic ? 0 : 1)); 
        }
        else if (child instanceof PropertyGroup)
        {
            LOG.info("Updating navigation property: {} to entity: {}", groupName, propertyGroup.getName());
            linkedStructure = (PropertyGroup)child;
        }
        
        //Get structure from entity type
        if (linkedStructure != null)
        {
            populateDataGroupFromEdmStructuralType(targetType, linkedStructure);
        }
    }

    /**
     * Adds a new linked data group for a navigation property.
     * @param project the IRIS connect project object
     * @param propertyGroup
     *            the new linked data group will be added to this property group
     * @param navProp
     *            the navigation property
     * @param entityTypeMap a map of full EntityType names to Property Groups
     */
    protected void addLinkedNavigationProperties(IRISConnectProject project, PropertyGroup propertyGroup, EdmNavigationProperty navProp, Map<String, PropertyGroup> entityTypeMap)
    {
        String name = navProp.getName();
        LOG.info("Adding navigation property: {} to entity: {}", name, propertyGroup.getName());

        EdmAssociation assoc = navProp.getRelationship();
        EdmAssociationEnd assocTarget = assoc.getEnd2();
        EdmEntityType targetType = assocTarget.getType();

        String fullyQualifiedName = getConnectFQName(targetType);

        // Only entity types in the map are linked; others are skipped without a log entry.
        PropertyGroup originalStructure = entityTypeMap.get(fullyQualifiedName);
        //only link to known entity types
        if (originalStructure != null)
        {
            project.addNewLinkedDataGroup(propertyGroup, name, fullyQualifiedName, false, 1);
        }
    }

    /**
     * Import by mapping the EDMX type to the connect short short names
     * 
     * @param p_edmType
     *            the edm type to map
     * @return the short type name to use
     */
    protected String convertEDMXTypeToConnectType(EdmSimpleType<?> p_edmType)
    {
        // Types without a mapping fall back to the one for Edm.String.
        String connectTypeName = m_connectProject.getConnectTypeNameForEDMType(p_edmType);
        if (connectTypeName == null)
        {
            //Assume types are string
            connectTypeName = m_connectProject.getConnectTypeNameForEDMType(EdmSimpleType.STRING);
        }
        return connectTypeName;
    }

    /**
     * Creates a lookup of odata4j complex and entity types which will be imported, based on their fully qualified names
     * 
     * @param p_edmDataServices
     *            the odata4j edmx data model
     * @return the full named lookup of structural types
     */
    protected Map<String, EdmStructuralType> createLookupForTypes(EdmDataServices p_edmDataServices)
    {
        // A type with the same full name as an earlier one replaces it.
        Map<String, EdmStructuralType> typeLookup = new HashMap<>();
        for (EdmSchema schema : p_edmDataServices.getSchemas())
        {
            for (EdmComplexType complexType : schema.getComplexTypes())
            {
                typeLookup.put(getConnectFQName(complexType), complexType);
            }
            for (EdmEntityType entityType : schema.getEntityTypes())
            {
                typeLookup.put(getConnectFQName(entityType), entityType);
            }
        }
        return typeLookup;
    }

    /**
     * Adds the schemas to the data structure typed categories
     * 
     * @param p_connectProject the ifp project representation
     * @param p_edmDataServices the odata4j edmx representation
     */
    protected void resetExistingTypes(IRISConnectProject p_connectProject, EdmDataServices p_edmDataServices)
    {
        // Only missing structures are created. Existing ones are kept, and their content is not
        // cleared.
        if (m_importOptions.generateDataStructures())
        {
            for (EdmSchema schema : p_edmDataServices.getSchemas())
            {
                for (EdmComplexType complexType : schema.getComplexTypes())
                {
                    String fullyQualifiedName = getConnectFQName(complexType);

                    PropertyGroup structGroup = p_connectProject.getStructureDataGroupByName(fullyQualifiedName);
                    if (structGroup != null)
                    {
                        LOG.info("existing ComplexType: {}", fullyQualifiedName);
                    }
                    else
                    {
                        LOG.info("new ComplexType: {}", fullyQualifiedName);
                        structGroup = p_connectProject.addNewDataStructure(fullyQualifiedName);
                    }
                }

                for (EdmEntityType entityType : schema.getEntityTypes())
                {
                    String fullyQualifiedName = getConnectFQName(entityType);
                    PropertyGroup structGroup = p_connectProject.getStructureDataGroupByName(fullyQualifiedName);
                    if (structGroup != null)
                    {
                        LOG.info("Existing EntityType: {}", fullyQualifiedName);
                    }
                    else
                    {
                        LOG.info("New EntityType: {}", fullyQualifiedName);
                        structGroup = p_connectProject.addNewDataStructure(fullyQualifiedName);
                    }
                }
            }
        }
    }

    /**
     * Checks if enum attribute is set or not on property
     *
     * @param property the edm property
     * @return true if enum attribute is set on property false if not
     */
    public static boolean isEnum(EdmProperty property)
    {
        String enumName = getEnumName(property);
        // Null and empty annotation values both count as no enum.
        return enumName != null && enumName.length() > 0;
    }
    
    /**
     * Gets the name of enum attribute for property
     * 
     * @param property the edm property
     * @return enum attribute name if present or null
     */
    public static String getEnumName(EdmProperty property)
    {
        NamespacedAnnotation<?> enumAnnotation = property.findAnnotation(ANNOTATION_NAMESPACE_URI, "enum");
        if (enumAnnotation != null && enumAnnotation.getValue() != null)
        {
            return enumAnnotation.getValue().toString();
        }
        return null;
    }


    /**
     * Get the entity container details map from the given odata file
     * @param p_fileName the EDMX file to read
     * @return Map with EntitySet key and list of IRISAction as its value, <> will be returned if EDMX can't be processed
     * @throws FileNotFoundException if the file cannot be opened
     */
    public Map<EdmEntitySet, List<IRISAction>> getEntityContainerDetailsFromFile(String p_fileName) throws FileNotFoundException
    {
        InputStream is = null;
        try
        {
            is = FileUtility.newFileInputStream(p_fileName);
            return getEntityContainerDetails(p_fileName, is);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException e)
            {}
        }
    }

    /**
     * Get the entity container details map from the given input stream
     * @param p_importedFrom the source of the EDMX
     * @param p_inputStream the input stream
     * @return Map with EntitySet key and list of IRISAction as its value, <> will be returned if EDMX can't be processed
     */
    public Map<EdmEntitySet, List<IRISAction>> getEntityContainerDetails(String p_importedFrom, InputStream p_inputStream)
    {
        // Insertion order follows the EDMX.
        Map<EdmEntitySet, List<IRISAction>> entityContainerDetails = new LinkedHashMap<EdmEntitySet, List<IRISAction>>();
        m_importedFrom = p_importedFrom;

        // The model is kept in m_edmDataServices, which performImport later imports.
        m_edmDataServices = readEDMXFromStream(p_inputStream);
        
        if (m_edmDataServices == null)
        {
            LOG.warn("Could not read EDMX services from {}", p_importedFrom);
            return entityContainerDetails;
        }
        
        List<IRISAction> versionActions = new ArrayList<IRISAction>();
        for (IRISAction action : IRISAction.values())
        {
            if (action != IRISAction.LIST)
            {
                versionActions.add(action);
            }
        }
        List<IRISAction> enquiryActions = new ArrayList<IRISAction>();
        enquiryActions.add(IRISAction.LIST);

        for (EdmSchema schema : m_edmDataServices.getSchemas())
        {
            for (EdmEntityContainer container : schema.getEntityContainers())
            {
                for (EdmEntitySet entitySet : container.getEntitySets())
                {
                    EdmEntityType entityType = entitySet.getType();
                    List<IRISAction> actionList = new ArrayList<IRISAction>();
                    entityContainerDetails.put(entitySet, actionList);
                    if (entityType != null)
                    {
                        // Types with navigation properties get every action except LIST. Types
                        // without them get LIST only, which makes them enquiries.
                        actionList.addAll(entityType.getNavigationProperties().count() > 0 ? versionActions : enquiryActions);

                        // Types whose name starts with "enq" and that have navigation properties
                        // also get LIST, appended after the version actions. A null entity type
                        // gets an empty list, which isEntitySetUsedForVersionActions treats as
                        // version actions.
                        if (entityType.getNavigationProperties().count() > 0 && entityType.getName().startsWith("enq"))
                        {
                            actionList.addAll(enquiryActions); //add enquiry to the end of versions to show it is also allowed
                        }
                    }
                }
            }
        }

        return entityContainerDetails;
    }

    /**
     * Get odata4j edm data services
     * 
     * @return edm data services
     */
    public EdmDataServices getEdmDataServices()
    {
        return m_edmDataServices;
    }

    /**
     * Performs an IRIS interface import
     * 
     * @param p_context the form context to import with
     * @param p_importOptions the import options to use
     * @return true when the import has been performed
     * @throws Exception if anything goes wrong
     */
    public boolean performImport(FormContext p_context, IRISImportData p_importOptions)
        throws Exception
    {
        // This imports the model read by an earlier getEntityContainerDetails call.
        m_connectProject = new IRISConnectProject(p_context);

        // Null options mean the defaults are used.
        m_importOptions = (p_importOptions != null ? p_importOptions : IRISImportData.DEFAULT_IMPORT_OPTIONS);
        
        importEDMXToConnectProject();

        return true;
    }

    /**
     * Adds the default Connect types odata4j
     * 
     * @param p_formContext the Connect form context
     */
    public static void addBaseTypes(FormContext p_formContext)
    {
        addListsAndCustomTypes(p_formContext, IRISImportData.DEFAULT_IMPORT_OPTIONS);
    }

    /**
     * Adds the default Connect types for the edm sample types into the connect project data structure and list categories
     * and returns the map of the edm base types to connect type. If custom types are not being generated
     * then the returned map will have the equivalent built in connect types for each edm type stored
     * 
     * @param p_formContext the Connect form context
     * @param p_importOptions the import options
     * @return the default Connect types for the common edm sample types
     */
    public static Map<EdmSimpleType<?>, String> addListsAndCustomTypes(FormContext p_formContext, IRISImportData p_importOptions)
    {
        Map<EdmSimpleType<?>, String> edmNameToConnectTypes = new HashMap<>();

        Project project = p_formContext.getProject();
        TypesRoot typesRoot = project.getTypesRoot();

        if (p_importOptions.generateLists())
        {
            String parentNameForLists = p_importOptions.getListsParentName();

            GenericNode parentForLists = null;
            // An empty name or "Lists" means the top-level lists category.
            if (StringUtils.isNotEmpty(parentNameForLists) && !"Lists".equals(parentNameForLists))
            {
                parentForLists = (GenericNode) p_formContext.getEntity(parentNameForLists, TypeGroup.class);
            }
            if (parentForLists == null)
            {
                parentForLists = typesRoot.getLists();
            }

            boolean generateNewListCategory = p_importOptions.generateListsInNewCategory();
            if (generateNewListCategory)
            {
                String newCategoryName = p_importOptions.getNewListCategoryName();
                TypeGroup typeGroup = (TypeGroup) parentForLists.getChildWithName(newCategoryName, TypeGroup.class);
                if (typeGroup == null)
                {
                    typeGroup = new TypeGroup(p_formContext);
                    parentForLists.addChild(typeGroup);
                    typeGroup.setName(newCategoryName);
                }
                parentForLists = typeGroup;
            }
    
            // An existing EdmBoolean list is reused as it is. Only a newly created one is
            // registered through addList.
            FormList edmBoolean = (FormList) parentForLists.getChildWithName(EDM_BOOLEAN);
            if (edmBoolean == null)
            {
                edmBoolean = new FormList(p_formContext);
                ListItem yesItem = new ListItem(p_formContext);
                // The keys are 1 for Yes and 0 for No.
                yesItem.setKey("1");
                yesItem.setValue("Yes");
                edmBoolean.addChild(yesItem);
                ListItem noItem = new ListItem(p_formContext);
                noItem.setKey("0");
                noItem.setValue("No");
                edmBoolean.addChild(noItem);
                parentForLists.addChild(edmBoolean);
                p_importOptions.addList(edmBoolean);
                edmBoolean.setName(EDM_BOOLEAN);
            }
            edmNameToConnectTypes.put(EdmSimpleType.BOOLEAN, edmBoolean.getFullName());
        }
        else
        {
            // Without lists, booleans map to Text.
            edmNameToConnectTypes.put(EdmSimpleType.BOOLEAN, "Text");
        }

        if (p_importOptions.generateCustomTypes())
        {
            String parentNameForCustomTypes = p_importOptions.getCustomTypesParentName();

            GenericNode parentForCustomTypes = null;
            // An empty name or "Data Types" means the top-level data types category.
            if (StringUtils.isNotEmpty(parentNameForCustomTypes) && !"Data Types".equals(parentNameForCustomTypes))
            {
                parentForCustomTypes = (GenericNode) p_formContext.getEntity(parentNameForCustomTypes, TypeGroup.class);
            }
            if (parentForCustomTypes == null)
            {
                parentForCustomTypes = typesRoot.getDataTypes();
            }

            boolean generateNewTypesCategory = p_importOptions.generateTypesInNewCategory();
            if (generateNewTypesCategory)
            {
                String newCategoryName = p_importOptions.getNewTypesCategoryName();
                TypeGroup typeGroup = (TypeGroup) parentForCustomTypes.getChildWithName(newCategoryName, TypeGroup.class);
                if (typeGroup == null)
                {
                    typeGroup = new TypeGroup(p_formContext);
                    parentForCustomTypes.addChild(typeGroup);
                    typeGroup.setName(newCategoryName);
                }
                parentForCustomTypes = typeGroup;
            }

            generateCustomEdmTypes(p_formContext, edmNameToConnectTypes, parentForCustomTypes);
        }
        else
        {
            // These built-in types are used when no custom types are generated. Boolean was mapped
            // above.
            edmNameToConnectTypes.put(EdmSimpleType.STRING, "Text");
            edmNameToConnectTypes.put(EdmSimpleType.INT64, "Number");
            edmNameToConnectTypes.put(EdmSimpleType.INT32, "Number");
            edmNameToConnectTypes.put(EdmSimpleType.INT16, "Number");
            edmNameToConnectTypes.put(EdmSimpleType.DECIMAL, "Decimal");
            edmNameToConnectTypes.put(EdmSimpleType.DOUBLE, "Decimal");
            edmNameToConnectTypes.put(EdmSimpleType.DATETIME, "Date");
            edmNameToConnectTypes.put(EdmSimpleType.DATETIMEOFFSET, "Date");
        }

        return edmNameToConnectTypes;
    }

    /**
     * Generates the custom edm types
     * @param p_formContext the Connect form context
     * @param edmNameToConnectTypes the map the generated type names are stored in
     * @param parentForCustomTypes the parent to add the custom types to
     */
    protected static void generateCustomEdmTypes(FormContext p_formContext,
        Map<EdmSimpleType<?>, String> edmNameToConnectTypes, GenericNode parentForCustomTypes)
    {
        // Each type is created only when missing. An existing type with the same name is reused
        // whatever its base type.
        CustomDataType edmString = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_STRING);
        if (edmString == null)
        {
            edmString = new CustomDataType(p_formContext);
            edmString.setDataTypeName("Text");
            parentForCustomTypes.addChild(edmString);
            edmString.setName(EDM_STRING);
        }
        edmNameToConnectTypes.put(EdmSimpleType.STRING, edmString.getFullName());

        CustomDataType edmInt64 = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_INT64);
        if (edmInt64 == null)
        {
            edmInt64 = new CustomDataType(p_formContext);
            edmInt64.setDataTypeName("Number");
            parentForCustomTypes.addChild(edmInt64);
            edmInt64.setName(EDM_INT64);
        }
        edmNameToConnectTypes.put(EdmSimpleType.INT64, edmInt64.getFullName());

        CustomDataType edmInt32 = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_INT32);
        if (edmInt32 == null)
        {
            edmInt32 = new CustomDataType(p_formContext);
            edmInt32.setDataTypeName("Number");
            parentForCustomTypes.addChild(edmInt32);
            edmInt32.setName(EDM_INT32);
        }
        edmNameToConnectTypes.put(EdmSimpleType.INT32, edmInt32.getFullName());

        CustomDataType edmInt16 = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_INT16);
        if (edmInt16 == null)
        {
            edmInt16 = new CustomDataType(p_formContext);
            edmInt16.setDataTypeName("Number");
            parentForCustomTypes.addChild(edmInt16);
            edmInt16.setName(EDM_INT16);
        }
        edmNameToConnectTypes.put(EdmSimpleType.INT16, edmInt16.getFullName());

        // decimal
        CustomDataType edmDecimal = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_DECIMAL);
        if (edmDecimal == null)
        {
            edmDecimal = new CustomDataType(p_formContext);
            edmDecimal.setDataTypeName("Decimal");
            // Decimal and Double types leave values unrounded.
            edmDecimal.setAttribute("Rounding", "Leave Unchanged");
            parentForCustomTypes.addChild(edmDecimal);
            edmDecimal.setName(EDM_DECIMAL);
        }
        edmNameToConnectTypes.put(EdmSimpleType.DECIMAL, edmDecimal.getFullName());

        CustomDataType edmDouble = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_DOUBLE);
        if (edmDouble == null)
        {
            edmDouble = new CustomDataType(p_formContext);
            edmDouble.setDataTypeName("Decimal");
            edmDouble.setAttribute("Rounding", "Leave Unchanged");
            parentForCustomTypes.addChild(edmDouble);
            edmDouble.setName(EDM_DOUBLE);
        }
        edmNameToConnectTypes.put(EdmSimpleType.DOUBLE, edmDouble.getFullName());

        // date
        CustomDataType edmDatetime = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_DATETIME);
        if (edmDatetime == null)
        {
            edmDatetime = new CustomDataType(p_formContext);
            edmDatetime.setDataTypeName("Date");
            parentForCustomTypes.addChild(edmDatetime);
            edmDatetime.setName(EDM_DATETIME);
        }
        edmNameToConnectTypes.put(EdmSimpleType.DATETIME, edmDatetime.getFullName());

        CustomDataType edmDatetimeOffset = (CustomDataType) parentForCustomTypes.getChildWithName(EDM_DATETIMEOFFSET);
        if (edmDatetimeOffset == null)
        {
            edmDatetimeOffset = new CustomDataType(p_formContext);
            edmDatetimeOffset.setDataTypeName("Date");
            parentForCustomTypes.addChild(edmDatetimeOffset);
            edmDatetimeOffset.setName(EDM_DATETIMEOFFSET);
        }
        edmNameToConnectTypes.put(EdmSimpleType.DATETIMEOFFSET, edmDatetimeOffset.getFullName());
    }

    /**
     * Adds a reset data rules for a property group
     * 
     * @param p_parentNode parent node to add the rule to
     * @param p_ruleName rule name
     * @param p_dataGroupToReset the full datastore path of the property group to reset
     * @param p_dataGroupToResetDI the full datainterface path of the property group to reset
     */
    protected void createResetDataRule(GenericNode p_parentNode, String p_ruleName, String p_dataGroupToReset, String p_dataGroupToResetDI)
    {
        // The rule is matched by name, and its attributes are rewritten on each call.
        ResetDataRule resetRule = (ResetDataRule)m_connectProject.getOrCreateNode(p_parentNode, "Name", p_ruleName, false, ResetDataRule.class);
        resetRule.setAttribute("ResetPropertyGroup", p_dataGroupToReset);
        resetRule.setAttribute("ResetAllAttributes", "Y"); 
        resetRule.setAttribute("DIResetPropertyGroup", p_dataGroupToResetDI);
    }

    /**
     *  The source of the EDMX
     */
    protected String m_importedFrom = null;

    /**
     *  The options for how we do the import
     */
    protected IRISImportData m_importOptions = IRISImportData.DEFAULT_IMPORT_OPTIONS;

    /**
     *  The entity set currently being added
     */
    protected EdmEntitySet m_entitySet;
}
