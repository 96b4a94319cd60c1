/*
 * Extends the Swagger importer so that the data source and integration rule class it produces are
 * the IRIS API variants, and adds IRIS-specific setup after each base step. Once base generation
 * finishes, the version string from the document info is split and written onto the project as
 * version attributes. Each operation rule gets a "Prepare" container in front of it and a
 * "Process" container after it. Error handling is configured by walking the generated data groups
 * by JSON name to find error type, message and detail items. Their datastore paths, together with
 * a body data group taken from the input or output groups, are then written as attributes on the
 * reset rule and the integration rule.
 */
package com.fendenor.connect.integration.irisapi.ide.util;

import com.acquire.intelligentforms.entities.FormButton;
import com.acquire.intelligentforms.entities.FormTable;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.swagger.SwaggerDataSource;
import com.acquire.intelligentforms.entities.types.BaseType;
import com.acquire.intelligentforms.ide.mappingeditor.util.swagger.ImportFromSwagger;
import com.acquire.intelligentforms.rules.ContainerRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.SwaggerIntegrationRule;
import com.acquire.intelligentforms.util.ChildLookupDefinition;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIDataSource;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIIntegrationRule;

import io.swagger.models.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportFromIRISAPI extends ImportFromSwagger
{
  /**
   * JSON names used to tell the body group from the header group when choosing where errors are
   * mapped.
   */
  private static final String DG_NAME_HEADER = "header";
  private static final String DG_NAME_BODY = "body";
  private static final String DG_NAME_ERROR = "error";
  private static final String DG_NAME_ERROR_DETAILS = "errorDetails";

  /**
   * JSON-name paths walked from a response group; every element but the last names a nested data
   * group, and the last names the data item (see getChildDataItem).
   */
  private static final String[] DS_PATH_ERROR_DETAIL_FIELDNAME = { DG_NAME_ERROR, DG_NAME_ERROR_DETAILS, "fieldName" };
  private static final String[] DS_PATH_ERROR_DETAIL_MESSAGE = { DG_NAME_ERROR, DG_NAME_ERROR_DETAILS, "message" };
  private static final String[] DS_PATH_ERROR_DETAIL_PROPERTY = { DG_NAME_ERROR, DG_NAME_ERROR_DETAILS, "property" };
  private static final String[] DS_PATH_ERROR_TYPE = { DG_NAME_ERROR, "type" };
  private static final String[] DS_PATH_ERROR_MESSAGE = { DG_NAME_ERROR, "message" };

  /**
   * Project attribute names that receive the first three dot-separated parts of the info version.
   */
  private static final String ATTR_PROJECT_VERSION_MAJOR = "Major";
  private static final String ATTR_PROJECT_VERSION_MINOR = "Minor";
  private static final String ATTR_PROJECT_VERSION_REVISION = "Revision";

  public ImportFromIRISAPI(String p_swaggerDocument)
  {
    super(p_swaggerDocument);
  }

  @Override
  protected Map<String, List<String>> generateProjectFromSwagger(List<String> p_itemsToGenerate)
  {
    // Base generation runs first, so the project exists before the version attributes are set on
    // it.
    Map<String, List<String>> generatedResources = super.generateProjectFromSwagger(p_itemsToGenerate);
    copyVersionInfoToProject();
    return generatedResources;
  }

  protected void copyVersionInfoToProject()
  {
    String infoVersion = getInfoVersion();
    if (StringUtils.isNotEmpty(infoVersion))
    {
      // v1.2.3 --> 1.2.3
      if (infoVersion.startsWith("v"))
        infoVersion = infoVersion.substring(1);
      String[] versionInfo = StringUtils.split(infoVersion, ".", false);
      if (versionInfo.length > 2)
      {
        Project project = getConnectProject().getProject();
        project.setAttribute(ATTR_PROJECT_VERSION_MAJOR, versionInfo[0]);
        project.setAttribute(ATTR_PROJECT_VERSION_MINOR, versionInfo[1]);
        project.setAttribute(ATTR_PROJECT_VERSION_REVISION, versionInfo[2]);
      }
    }
  }

  /**
   * Hook used by the base importer, so every generated data source is an IRIS API data source.
   */
  protected SwaggerDataSource createNewDataSource()
  {
    return new IRISAPIDataSource(getConnectProject().getFormContext());
  }

  protected Class<? extends SwaggerIntegrationRule> getIntegrationRuleClass()
  {
    return IRISAPIIntegrationRule.class;
  }

  /**
   * The reset rule is extended only when the operation declares HTTP codes and an error-mapping
   * body group is found; otherwise the base rule is returned unchanged.
   */
  @Override
  protected Rule addResetRuleForOperation(GenericNode p_parentNode, ImportFromSwagger.RuleSettings p_ruleSettings)
  {
    Rule resetRule = super.addResetRuleForOperation(p_parentNode, p_ruleSettings);

    // set up the reset rule to reset the error descriptions
    if (resetRule != null && p_ruleSettings.getHttpCodesList().length() > 0)
    {
      StringBuilder dataStorePath = new StringBuilder();
      // Fills dataStorePath with the datastore path of the chosen body group; that path becomes
      // the group the reset rule resets.
      PropertyGroup bodyDG = getDataGroupToMapErrors(p_ruleSettings, dataStorePath);
      if (bodyDG != null)
      {
        resetRule.setAttribute("ResetErrorMessageAttribute", "Y");
        resetRule.setAttribute("DIResetPropertyGroup", dataStorePath.toString());
      }
    }

    return resetRule;
  }

  /**
   * Containers are looked up by name before they are created, so a repeated import reuses the
   * existing containers instead of adding duplicates.
   */
  @Override
  protected Rule addSwaggerRuleForOperation(GenericNode p_parentNode, String p_operationName, Operation p_operation, String p_errorHandling, ImportFromSwagger.RuleSettings p_ruleSettings, ImportFromSwagger.RuleSettings p_existingRuleSettings)
  {
    // add a container before the operation to set up headers
    Rule beforeAPI = (Rule) getConnectProject().getOrCreateNode(p_parentNode, "Name", "Prepare IRIS API Request", false, ContainerRule.class);
    Rule swaggerRule = super.addSwaggerRuleForOperation(p_parentNode, p_operationName, p_operation, p_errorHandling, p_ruleSettings, p_existingRuleSettings);

    // move Before API rule before the operation
    IndexList childrenList = p_parentNode.getChildrenIndexList();
    // Compares the positions of the two rules in the parent's child list; the prepare container is
    // moved only when it sits after the operation rule, so the order is already right on a
    // re-import.
    int beforeAPIIndex = childrenList.getKeyIndex(beforeAPI);
    int swaggerIndex = childrenList.getKeyIndex(swaggerRule);
    if (beforeAPIIndex > swaggerIndex)
      p_parentNode.moveChildTo(beforeAPI, swaggerRule);

    // add a container after the operation to copy out information
    getConnectProject().getOrCreateNode(p_parentNode, "Name", "Process IRIS API Response", false, ContainerRule.class);

    return swaggerRule;
  }

  /**
   * Runs after base response handling and only for operations with HTTP codes. Each
   * comma-separated output group name is scanned for error items, and the collected paths then
   * drive both the error mapping and the error condition.
   */
  @Override
  protected void configureSwaggerRuleExtendedResponseHandling(SwaggerIntegrationRule p_swaggerRule, ImportFromSwagger.RuleSettings p_ruleSettings, Operation p_operation)
  {
    super.configureSwaggerRuleExtendedResponseHandling(p_swaggerRule, p_ruleSettings, p_operation);

    // look for the error property groups, and populate information appropriately
    if (p_ruleSettings.getHttpCodesList().length() > 0)
    {
      String httpOutputDataGroups = p_ruleSettings.getHttpOutputDataGroups().toString();
      List<String> dgList = new ArrayList<String>();
      StringUtils.splitInto(httpOutputDataGroups, ",", true, dgList);

      StringBuilder errorDetailFieldDIBuff = new StringBuilder();
      StringBuilder errorDetailMsgDIBuff = new StringBuilder();
      StringBuilder errorDetailPropDIBuff = new StringBuilder();
      // A set rather than a buffer, so duplicate type paths are dropped and insertion order fixes
      // the order of the OR terms in the error condition.
      Set<String> errorTypeDIList = new LinkedHashSet<String>();
      StringBuilder errorMessageDIBuff = new StringBuilder();
      for (String dgName : dgList)
      {
        processErrorDataItems(dgName, errorDetailFieldDIBuff, errorDetailMsgDIBuff, errorDetailPropDIBuff, errorTypeDIList, errorMessageDIBuff);
      }

      configureIRISAPIRuleErrorMapping(p_swaggerRule, p_ruleSettings, errorDetailFieldDIBuff, errorDetailMsgDIBuff, errorDetailPropDIBuff);
      configureIRISAPIRuleErrorCondition(p_swaggerRule, p_ruleSettings, p_operation, errorTypeDIList, errorMessageDIBuff);
    }
  }

  /**
   * Groups that cannot be found add nothing. Each lookup starts again from the base group name
   * because getChildDataItem leaves any matched group segments in the path even when a deeper
   * lookup fails. Example with made-up names: base "Resp" yields
   * "Resp.Error[1].ErrorDetails[C].FieldName".
   */
  protected void processErrorDataItems(String p_baseDataGroupName, StringBuilder p_errorDetailFieldDIBuff, StringBuilder p_errorDetailMsgDIBuff, StringBuilder p_errorDetailPropDIBuff, Set<String> p_errorTypeDIList, StringBuilder p_errorMessageDIBuff)
  {
    PropertyGroup baseDataGroup = (PropertyGroup) getConnectProject().getFormContext().getEntity(p_baseDataGroupName, PropertyGroup.class);
    if (baseDataGroup != null)
    {
      StringBuilder dataStorePath = new StringBuilder(p_baseDataGroupName);
      int baseLength = dataStorePath.length();

      // look for field data item, add to the list
      Property fieldDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_DETAIL_FIELDNAME);
      if (fieldDataItem != null)
        addValueToList(p_errorDetailFieldDIBuff, dataStorePath.toString());

      dataStorePath.setLength(baseLength);

      // look for message data item, add to the list
      Property msgDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_DETAIL_MESSAGE);
      if (msgDataItem != null)
        addValueToList(p_errorDetailMsgDIBuff, dataStorePath.toString());

      dataStorePath.setLength(baseLength);

      // look for property data item, add to the list
      Property propDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_DETAIL_PROPERTY);
      if (propDataItem != null)
        addValueToList(p_errorDetailPropDIBuff, dataStorePath.toString());

      dataStorePath.setLength(baseLength);

      // look for type data item, add to the list
      Property errorTypeDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_TYPE);
      if (errorTypeDataItem != null)
        p_errorTypeDIList.add(dataStorePath.toString());

      dataStorePath.setLength(baseLength);

      // look for error.message first, then error.errorDetails.message data item, add to the list
      Property errorMessageDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_MESSAGE);
      // Fallback: with no error.message item, errorDetails.message is used, so the same detail
      // message path can land in both message buffers.
      if (errorMessageDataItem == null)
      {
        dataStorePath.setLength(baseLength);
        errorMessageDataItem = getChildDataItem(dataStorePath, baseDataGroup, DS_PATH_ERROR_DETAIL_MESSAGE);
      }
      if (errorMessageDataItem != null)
        addValueToList(p_errorMessageDIBuff, dataStorePath.toString());
    }
  }

  /**
   * MapErrorsToDI is "Y" only when at least one fieldName path was found and a body group was
   * located. Both flags are always written, so a re-import overwrites any earlier values.
   */
  protected void configureIRISAPIRuleErrorMapping(SwaggerIntegrationRule p_swaggerRule, ImportFromSwagger.RuleSettings p_ruleSettings, StringBuilder p_errorFieldDIBuff, StringBuilder p_errorMsgDIBuff, StringBuilder p_errorPropertyDIBuff)
  {
    // set up error mapping to datagroup, if datagroup exists and there are field data items to map to
    boolean mapToDI = p_errorFieldDIBuff.length() > 0;
    boolean copyInputToOutput = false;
    if (mapToDI)
    {
      StringBuilder dataStorePath = new StringBuilder();
      PropertyGroup bodyDG = getDataGroupToMapErrors(p_ruleSettings, dataStorePath);
      if (bodyDG != null)
      {
        p_swaggerRule.setAttribute("ErrorFieldDataItemName", p_errorFieldDIBuff.toString());
        p_swaggerRule.setAttribute("ErrorMsgDataItemName", p_errorMsgDIBuff.toString());
        p_swaggerRule.setAttribute("ErrorPropertyDataItemName", p_errorPropertyDIBuff.toString());
        p_swaggerRule.setAttribute("DataGroupToMapErrors", dataStorePath.toString());

        // copy input to output on error only when the body datagroups are different
        if (!getImportOptions().generateProcess())
        {
          StringBuilder inputDataStorePath = new StringBuilder();
          getBodyDataGroup(p_ruleSettings.getInputDataGroups().toString(), inputDataStorePath);
          // A path stays empty when its group list held several names, because getBodyDataGroup
          // does not append in that branch; copying is then skipped.
          if (dataStorePath.length() > 0 && inputDataStorePath.length() > 0 && !dataStorePath.toString().equals(inputDataStorePath.toString()))
          {
            copyInputToOutput = true;
            p_swaggerRule.setAttribute("InputBodyDataGroup", inputDataStorePath.toString());
          }
        }
      }
      else
      {
        mapToDI = false;
      }
    }

    p_swaggerRule.setAttribute("MapErrorsToDI", mapToDI ? "Y" : "N");
    p_swaggerRule.setAttribute("OnErrorCopyInputToOutput", copyInputToOutput ? "Y" : "N");
  }

  protected PropertyGroup getDataGroupToMapErrors(ImportFromSwagger.RuleSettings p_ruleSettings, StringBuilder p_dataStorePath)
  {
    // When a process is generated, errors map into the input groups; otherwise they map into the
    // output groups.
    String dataGroupsToMapTo = getImportOptions().generateProcess() ? p_ruleSettings.getInputDataGroups().toString() : p_ruleSettings.getOutputDataGroups().toString();
    return getBodyDataGroup(dataGroupsToMapTo, p_dataStorePath);
  }

  /**
   * With several comma-separated names, the search goes to the multi-group branch and the path is
   * left untouched. With one name, the path starts with that name and is extended by the "body"
   * child or, failing that, the first non-header child. If neither exists, null is returned but
   * the path keeps the group name.
   */
  protected PropertyGroup getBodyDataGroup(String p_dataGroupNames, StringBuilder p_dataStorePath)
  {
    String[] dataGroupNames = StringUtils.split(p_dataGroupNames, ",", false);
    if (dataGroupNames != null && dataGroupNames.length > 1)
    {
      return getBodyDataGroupFromMultipleDataGroups(dataGroupNames);
    }

    PropertyGroup dataGroup = (PropertyGroup) getConnectProject().getFormContext().getEntity(p_dataGroupNames, PropertyGroup.class);
    if (dataGroup != null)
    {
      if (p_dataStorePath != null)
        p_dataStorePath.append(p_dataGroupNames);

      // search by body, and if not found, just return the first non-header data group
      PropertyGroup bodyDG = getChildDataGroup(p_dataStorePath, dataGroup, DG_NAME_BODY);
      if (bodyDG == null)
        bodyDG = getFirstNonHeaderChildDataGroup(dataGroup, p_dataStorePath);
      return bodyDG;
    }

    return null;
  }
  
  /**
   * Returns the first group whose JSONName is exactly "body"; failing that, the first one whose
   * JSONName is not "header". Names with no matching entity are skipped, and null comes back only
   * if all names are skipped or are headers.
   */
  protected PropertyGroup getBodyDataGroupFromMultipleDataGroups(String[] p_dataGroupNames)
  {
    PropertyGroup nonHeaderDataGroup = null;
    for (String dataGroupName : p_dataGroupNames)
    {
      PropertyGroup dataGroup = (PropertyGroup) getConnectProject().getFormContext().getEntity(dataGroupName, PropertyGroup.class);
      if (dataGroup != null)
      {
        String jsonName = (String) dataGroup.getAttribute("JSONName");
        if (DG_NAME_BODY.equals(jsonName))
          return dataGroup;
        if (nonHeaderDataGroup == null && !DG_NAME_HEADER.equals(jsonName))
          nonHeaderDataGroup = dataGroup;
      }
    }
    return nonHeaderDataGroup;
  }

  /**
   * The header test here ignores case, unlike the exact match in
   * getBodyDataGroupFromMultipleDataGroups. Children are taken in the order the lookup returns
   * them, and the path is extended only for the group that is returned.
   */
  protected PropertyGroup getFirstNonHeaderChildDataGroup(PropertyGroup p_parentDataGroup, StringBuilder p_dataStorePath)
  {
    // just return the first child data group that is not the header
    Collection<GenericLeafNode> children = ChildLookupDefinition.getChildrenForParent(getConnectProject().getFormContext(), JSON_NAME_CACHE, p_parentDataGroup);
    for (GenericLeafNode child : children)
    {
      if (child instanceof PropertyGroup)
      {
        // do not process child data groups that are the header
        if (!DG_NAME_HEADER.equalsIgnoreCase((String) child.getAttribute("JSONName")))
        {
          appendDataGroupToPath((PropertyGroup) child, p_dataStorePath);
          return (PropertyGroup) child;
        }
      }
    }
    return null;
  }

  /**
   * A declared 500 response takes priority. Example: types {"A.Err[1].Type","B.Err[1].Type"}
   * without 500 give "$$A.Err[1].Type$ == 'SYSTEM' OR $$B.Err[1].Type$ == 'SYSTEM'". With 500, the
   * type items are ignored and the expression compares the looked-up ErrorCode item with '500'.
   */
  protected void configureIRISAPIRuleErrorCondition(SwaggerIntegrationRule p_swaggerRule, ImportFromSwagger.RuleSettings p_ruleSettings, Operation p_operation, Set<String> p_errorTypeDIList, StringBuilder p_errorMessageDIBuff)
  {
    // if the error code is 500 is mentioned in the http code list, use it as a reference here
    boolean use500ResponseCode = isNonStandardResponseCode(p_operation, "500");
    boolean checkForError = use500ResponseCode || !p_errorTypeDIList.isEmpty();
    p_swaggerRule.setAttribute("CheckConditionForError", checkForError ? "Y" : "N");

    // Returning early leaves any previous MsgOnErrorDataItemName and ErrorConditionExpression
    // attributes as they were.
    if (!checkForError)
      return;  // no more needs to be done for this

    p_swaggerRule.setAttribute("MsgOnErrorDataItemName", p_errorMessageDIBuff.toString());

    // build up the error condition - if 500 response code - error condition based on response code, otherwise on the error type data items being 'SYSTEM'
    StringBuilder errorConditionExpression = new StringBuilder();

    if (use500ResponseCode)
    {
      errorConditionExpression.append("$$").append(getGeneratedEntities().getFullNameFromLookup("ErrorCode")).append('$').append(" == '500'");
    }
    else
    {
      for (String di : p_errorTypeDIList)
      {
        if (errorConditionExpression.length() > 0)
          errorConditionExpression.append(" OR ");
        errorConditionExpression.append("$$").append(di).append('$').append(" == 'SYSTEM'");
      }
    }

    p_swaggerRule.setAttribute("ErrorConditionExpression", errorConditionExpression.toString());
  }

  /**
   * Intermediate names are resolved as data groups and the last as a data item, each matched by
   * the {"Y", jsonName} attribute pair through JSON_NAME_CACHE. A missing group stops the walk
   * with null, and an empty name array also returns null.
   */
  protected Property getChildDataItem(StringBuilder p_dataStorePath, PropertyGroup p_parentDataGroup, String[] p_jsonNames)
  {
    PropertyGroup parentDG = p_parentDataGroup;
    for (int i = 0; parentDG != null && i < p_jsonNames.length; i++)
    {
      if (i == p_jsonNames.length - 1)
      {
        // last run through - look for the data item instead of the data group
        Property dataItem = (Property) ChildLookupDefinition.getChildWithAttributes(getConnectProject().getFormContext(), JSON_NAME_CACHE, parentDG, new String[] { "Y", p_jsonNames[i] }, Property.class);
        if (p_dataStorePath != null && dataItem != null)
          p_dataStorePath.append(".").append(dataItem.getName());
        return dataItem;
      }

      // otherwise look for the data group
      parentDG = getChildDataGroup(p_dataStorePath, parentDG, p_jsonNames[i]);
    }
    return null;
  }

  protected PropertyGroup getChildDataGroup(StringBuilder p_dataStorePath, PropertyGroup p_parentDataGroup, String p_jsonName)
  {
    PropertyGroup dataGroup = (PropertyGroup) ChildLookupDefinition.getChildWithAttributes(getConnectProject().getFormContext(), JSON_NAME_CACHE, p_parentDataGroup, new String[] { "Y", p_jsonName }, PropertyGroup.class);
    if (p_dataStorePath != null && dataGroup != null)
      appendDataGroupToPath(dataGroup, p_dataStorePath);
    return dataGroup;
  }

  /**
   * Multi-instance groups get "[C]" and single-instance groups "[1]". Example: single group
   * "Error" under "Resp" gives "Resp.Error[1]".
   */
  protected void appendDataGroupToPath(PropertyGroup p_dataGroup, StringBuilder p_dataStorePath)
  {
    // append the data group, with its instance selector, to the datastore path
    if (p_dataGroup != null && p_dataStorePath != null)
    {
      p_dataStorePath.append(".").append(p_dataGroup.getName());
      if (p_dataGroup.hasMultipleInstances())
        p_dataStorePath.append("[C]");
      else
        p_dataStorePath.append("[1]");
    }
  }

  /**
   * The extra attributes are set after the base configuration, so they replace any values the base
   * set under the same names.
   */
  @Override
  protected void configureRemoveRowButton(FormTable p_table, FormButton p_removeButton)
  {
    super.configureRemoveRowButton(p_table, p_removeButton);

    // Make this button not applicable if the row count is <= 1 - can't remove the lone row!
    String controlDataGroupName = p_table.getControlDataGroupProperty();
    StringBuilder applicableCondition = new StringBuilder();
    // Example: control group "Rows" gives "$$Rows.<last-instance function>$ > 1", comparing the
    // table's last row instance with 1.
    applicableCondition.append("$$").append(controlDataGroupName).append('.').append(BaseType.TypeFunction.DG_LAST_INSTANCE.functionName()).append("$ > 1");
    p_removeButton.setAttribute("NotApplicable", "Y");
    p_removeButton.setAttribute("ConditionExpression", applicableCondition.toString());
  }
}
