/*
 * Adds OData, T24-type and value-separation settings as extra custom attributes on data items
 * (Property) and data groups (PropertyGroup), and registers one ODataVerifier for both. Everything
 * starts at addODataMetaAttributesIfRequired. At design time it runs once per context: it
 * registers the attribute definitions and tab names for each class, replaces the cached
 * RequiredAttributes with rebuilt ones, and then attaches them to every existing entity of each
 * class. At runtime it only fills the OData name and T24 special child lookup caches used by the
 * two serialisers.
 */
package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.RequiredAttributes;
import com.acquire.intelligentforms.util.ChildLookupDefinition;
import com.fendenor.connect.integration.iris.serialiser.IRISSerialiser;
import com.fendenor.connect.integration.iris.serialiser.JSONIRISSerialiser;

import java.util.Collection;

/**
 * Stateless holder of static setup methods; the only shared values are the tab names and the
 * dialog handler class name below.
 */
public class ODataMetaAttributes {
  /**
   * Tab that groups most OData attributes; the string is also passed to setRequiredTabNames.
   */
  public static final String TAB_ODATA = "OData";
  /**
   * Tab for T24 type, structure and separator attributes; addODataStructureAttributes uses the
   * same text as a literal.
   */
  public static final String TAB_T24 = "T24 Type";
  /**
   * Fully qualified class name, passed by name only to the attributes that open on the Details or
   * OData tab toggles and to the separator attributes.
   */
  private static final String DIALOG_HANDLER = "com.fendenor.connect.integration.iris.ide.dialoghandlers.ODataMetaDialogHandler";

  /**
   * Does nothing for a null context. Callers can invoke it repeatedly, because the design-time
   * work is skipped once ODataName is already a Property custom attribute.
   */
  public static void addODataMetaAttributesIfRequired(ContextObject p_context) {
    if (p_context != null) {

      // Read once, so the design-time branch always passes false to
      // updateRequiredAttributesForEntities.
      boolean isRuntime = FormContext.isRuntime();

      // The design-time branch registers definitions. The runtime branch casts p_context to
      // FormContext and populates four caches from the project's dictionary root, so a runtime
      // caller must pass a FormContext.
      if (!isRuntime) {
        // Don't add if already added.
        if (!RequiredAttributes.isRequiredAttributeNameCustomAttr(Property.getClassIdentifier(),
            "ODataName", p_context)) {
          // Definitions are registered for both classes before the verifier and before entities
          // are updated, so the rebuilt RequiredAttributes already hold the new attributes when
          // they are pushed to entities.
          addODataMetaToDataItem(p_context);
          addODataMetaToDataGroup(p_context);
          addODataVerifier();

          // Existing Property and PropertyGroup entities are updated here. Without this, only
          // entities created later would see the new attributes.
          updateRequiredAttributesForEntities(p_context, isRuntime, Property.class,
              Property.getClassIdentifier());
          updateRequiredAttributesForEntities(p_context, isRuntime, PropertyGroup.class,
              PropertyGroup.getClassIdentifier());

          // Refreshes the Property name lookup after all additions, so later name checks see
          // ODataName and the other new names.
          RequiredAttributes.getRequiredAttributesObject(Property.getClassIdentifier(), p_context)
              .populateRequiredAttributeNameLookup();
        }
      } else {
        // Just trigger a population of ODataName and T24Special in case they
        // are not
        // there yet.
        ChildLookupDefinition
            .populateChildLookupCaches((FormContext) p_context,
                new ChildLookupDefinition[] {IRISSerialiser.ODATA_NAME_CACHE,
                    JSONIRISSerialiser.JS_ODATA_NAME_CACHE, IRISSerialiser.T24_SPECIAL_CACHE,
                    JSONIRISSerialiser.JS_T24_SPECIAL_CACHE},
                ((FormContext) p_context).getProject().getDictionaryRoot(),
                ChildLookupDefinition.PopulationType.POPULATE);

      }

    }
  }

  /**
   * Fetches the RequiredAttributes for the identifier and adds them to each entity of the lookup
   * class.
   */
  private static void updateRequiredAttributesForEntities(ContextObject p_context,
      boolean p_isRuntime, Class<? extends GenericEntity> p_classToUpdate,
      String p_classIdentifier) {
    if (p_context != null) {
      // One RequiredAttributes object is fetched and shared by every entity updated in the loop.
      RequiredAttributes requiredAttributes =
          RequiredAttributes.getRequiredAttributesObject(p_classIdentifier, p_context,
              p_isRuntime);

      // An empty collection simply leaves the loop without work.
      Collection<? extends GenericEntity> allDataItems =
          p_context.getEntitiesListByLookupClass(p_classToUpdate);

      for (GenericEntity entity : allDataItems) {
        // The exact class comparison skips subclasses of p_classToUpdate that the lookup may
        // return, and the instanceof test skips entities that cannot hold attributes.
        if ((entity instanceof GenericAttributeNode) && (entity.getClass() == p_classToUpdate)) {
          ((GenericAttributeNode) entity).addRequiredAttributes(requiredAttributes);
        }
      }
    }
  }

  /**
   * Unlike the loop above, this replaces the entity's RequiredAttributes with
   * setRequiredAttributes and looks them up by Class rather than identifier. p_entity is used
   * without a null check.
   */
  public static void updateRequiredAttributesForEntity(ContextObject p_context,
      boolean p_isRuntime, Class<? extends GenericEntity> p_classToUpdate,
      GenericAttributeNode p_entity) {
    RequiredAttributes requiredAttributes =
        RequiredAttributes.getRequiredAttributesObject(p_classToUpdate, p_context, p_isRuntime);

    p_entity.setRequiredAttributes(requiredAttributes);
  }

  /**
   * Registers four OData attributes plus the T24, structure and separator sets on data items, sets
   * their tabs, then rebuilds the cached Property entry.
   */
  private static void addODataMetaToDataItem(ContextObject p_controlObject) {
    String dataItemClassIdentifier = Property.getClassIdentifier();
    // The EDM simple types offered for selection.
    StringBuilder oDataType = new StringBuilder();
    // Each option is written as "value^text" and options are joined by "|", giving
    // "Edm.String^Edm.String|Edm.Int64^Edm.Int64|…".
    oDataType.append("Edm.String").append("^").append("Edm.String").append("|");
    oDataType.append("Edm.Int64").append("^").append("Edm.Int64").append("|");
    oDataType.append("Edm.Int32").append("^").append("Edm.Int32").append("|");
    oDataType.append("Edm.Int16").append("^").append("Edm.Int16").append("|");
    oDataType.append("Edm.Decimal").append("^").append("Edm.Decimal").append("|");
    oDataType.append("Edm.Double").append("^").append("Edm.Double").append("|");
    oDataType.append("Edm.Boolean").append("^").append("Edm.Boolean").append("|");
    oDataType.append("Edm.DateTime").append("^").append("Edm.DateTime").append("|");
    oDataType.append("Edm.DateTimeOffset").append("^").append("Edm.DateTimeOffset").append("|");
    // The last option has no trailing "|", so no empty option follows Edm.Time.
    oDataType.append("Edm.Time").append("^").append("Edm.Time");

    // The arrays line up by index: entry 0 of each describes ODataUsed, 1 ODataName, 2 ODataType,
    // 3 ODataNullable. Adding an attribute means adding one entry to every array. ODataUsed goes
    // on the Details tab with the dialog handler, and the other three go on the OData tab, with
    // ODataType's combo fed the EDM list.
    RequiredAttributes.addRequiredAttributes(dataItemClassIdentifier, p_controlObject,
        new String[] {"ODataUsed", "ODataName", "ODataType", "ODataNullable"},
        new String[] {"Used for OData", "OData Name", "OData Type", "Is Nullable"}, new String[] {
            "", "", "", ""}, new String[] {"", "", "", ""}, new String[] {
            "Do you want to use this item for OData purposes?",
            "The actual OData name to use in the message",
            "The OData Entity Data Model (EDM) type this item represents",
            "Whether a placeholder element should be sent if there is no value?"}, new String[] {
            "com.acquire.util.FocusCheckbox", "javax.swing.JTextField", "javax.swing.JComboBox",
            "com.acquire.util.FocusCheckbox"},
        new String[] {"", "ALL_CHARS", oDataType.toString(), ""},
        new boolean[] {false, true, true, false}, new Class[][] {null, null, null, null},
        new String[] {"Details", TAB_ODATA, TAB_ODATA, TAB_ODATA}, new boolean[] {true, false,
            false, false}, new String[] {"", "", "", ""}, new int[] {-1, -1, -1, -1}, new boolean[] {
            false, false, false, false}, new String[] {DIALOG_HANDLER, "", "", ""}, new boolean[] {
            false, false, false, false}, new boolean[] {false, false, false, false}, new int[] {7,
            7, 7, 7});

    // Only data items get the structure and separator attributes; groups get just the T24 set.
    addT24TypeAttributes(dataItemClassIdentifier, p_controlObject);
    addODataStructureAttributes(dataItemClassIdentifier, p_controlObject);
    addValueSeparatorAttributes(dataItemClassIdentifier, p_controlObject);

    // Both tab names must be registered, because attributes above were placed on TAB_ODATA and
    // TAB_T24.
    RequiredAttributes.setRequiredTabNames(dataItemClassIdentifier, new String[] {TAB_ODATA,
        TAB_T24}, p_controlObject);

    // Replace the cached RequiredAttributes with one rebuilt to include the
    // new OData attributes.
    RequiredAttributes.getCustomAttributeDetail(p_controlObject, true)
        .getRequiredAttributesHolderList().put(Property.class,
            RequiredAttributes.buildRequiredAttributesObject(Property.class, p_controlObject));
  }

  /**
   * Shared by data items and groups. The IsT24Structured checkbox sits on the OData tab with "N"
   * in its slot, and the T24Type combo lists options from IRISSerialiser.T24StructuredField on the
   * T24 tab.
   */
  private static void addT24TypeAttributes(String p_classIdentifier, ContextObject p_controlObject) {
    RequiredAttributes.addRequiredAttributes(p_classIdentifier, p_controlObject, new String[] {
        "IsT24Structured", "T24Type"}, new String[] {
        "Is T24 Structured Field?", "T24 Type"}, new String[] {"", ""},
        new String[] {"", ""}, new String[] {
            "Does this single data item represent a special T24 structured field?",
            "What T24 type is this?"}, new String[] {"com.acquire.util.FocusCheckbox",
            "javax.swing.JComboBox"}, new String[] {"",
            IRISSerialiser.T24StructuredField.getOptionsForComboBox()}, new boolean[] {false, true},
        new Class[][] {null, null}, new String[] {TAB_ODATA, TAB_T24}, new boolean[] {true, false},
        new String[] {"N", ""}, new int[] {-1, -1}, new boolean[] {false, false}, new String[] {
            DIALOG_HANDLER, ""}, new boolean[] {false, false},
        new boolean[] {false, false}, new int[] {7, 7});
  }

  private static void addODataStructureAttributes(String p_classIdentifier,
      ContextObject p_controlObject) {
    // Two text fields naming and typing the wrapped structured part. Their tab is given as the
    // literal "T24 Type", equal to TAB_T24.
    RequiredAttributes.addRequiredAttributes(p_classIdentifier, p_controlObject, new String[] {
        "StructureODataName", "StructureODataType"}, new String[] {
        "Structure OData Name", "Structure OData Type"}, new String[] {"", ""}, new String[] {"",
        ""}, new String[] {"The OData name for the wrapped structured part",
        "The OData Entity Data Model (EDM) type for the wrapped structured part"}, new String[] {
        "javax.swing.JTextField", "javax.swing.JTextField"}, new String[] {"", ""}, new boolean[] {
        true, true}, new Class[][] {null, null}, new String[] {"T24 Type", "T24 Type"},
        new boolean[] {false, false}, new String[] {"", ""}, new int[] {-1, -1}, new boolean[] {
            false, false}, new String[] {"", ""}, new boolean[] {false, false},
        new boolean[] {false, false}, new int[] {7, 7});
  }

  /**
   * Builds six separation options and registers four attributes on the T24 tab, each with the
   * dialog handler.
   */
  private static void addValueSeparatorAttributes(String p_classIdentifier,
      ContextObject p_controlObject) {
    StringBuilder valueSepType = new StringBuilder();
    // Same "value^text|…" layout as the EDM list, but the part before "^" is a code such as
    // NAMED_CHAR and the part after is a sentence.
    valueSepType.append("NONE").append("^")
        .append("No separation required").append("|");
    valueSepType.append("NAMED_CHAR").append("^")
        .append("On a named character").append("|");
    valueSepType.append("CHAR").append("^")
        .append("On a specified character").append("|");
    valueSepType.append("SIZE").append("^")
        .append("On a max number of characters").append("|");
    valueSepType.append("NAMED_CHAR_AND_SIZE").append("^")
        .append("On a named character and a max number of characters").append("|");
    // Last option again has no trailing "|".
    valueSepType.append("CHAR_AND_SIZE").append("^")
        .append("On a specified character and a max number of characters");
    // ValueSepType uses the list above, ValueSepNamedChar uses the options from
    // IRISSerialiser.NamedCharSeparator, and ValueSepSize carries "NUMERIC" where the name fields
    // carry "ALL_CHARS". The help text tells users to give a character code such as 10 for a line
    // separator.
    RequiredAttributes.addRequiredAttributes(p_classIdentifier, p_controlObject, new String[] {
        "ValueSepType", "ValueSepNamedChar",
        "ValueSepChar", "ValueSepSize"}, new String[] {
        "Separator Type", "Named Separator", "Separator Character", "Max Size"}, new String[] {"",
        "", "", ""}, new String[] {"", "", "", ""}, new String[] {
        "How do you want to separate this data item into a multiple values?",
        "The named charactor to use for separating the single value and back again",
        "The character to split the value by, this should be a single character - for values like "
            + "a line separator you should use the character code e.g. 10",
        "The maximum number of characters to include in each value"}, new String[] {
        "javax.swing.JComboBox", "javax.swing.JComboBox", "javax.swing.JTextField",
        "javax.swing.JTextField"}, new String[] {valueSepType.toString(),
        IRISSerialiser.NamedCharSeparator.getOptionsForComboBox(), "",
        "NUMERIC"}, new boolean[] {true, true, true, true}, new Class[][] {
        null, null, null, null}, new String[] {TAB_T24, TAB_T24, TAB_T24, TAB_T24}, new boolean[] {
        true, false, false, false}, new String[] {"", "", "", ""}, new int[] {-1, -1, -1, -1},
        new boolean[] {false, false, false, false}, new String[] {DIALOG_HANDLER, DIALOG_HANDLER,
            DIALOG_HANDLER, DIALOG_HANDLER}, new boolean[] {false, false, false, false},
        new boolean[] {false, false, false, false}, new int[] {7, 7, 7, 7});
  }

  /**
   * Like addODataMetaToDataItem, but with six attributes. ODataType is free text in a
   * RichTextField rather than an EDM combo, and ODataCollectionKind and ODataKey are added.
   */
  private static void addODataMetaToDataGroup(ContextObject p_controlObject) {
    String dataGroupClassIdentifier = PropertyGroup.getClassIdentifier();
    // The collection kinds offered for selection.
    StringBuilder collectionKind = new StringBuilder();
    // "NONE" comes first, ahead of the three real collection kinds.
    collectionKind.append("NONE").append("^").append("NONE").append("|");
    collectionKind.append("Bag").append("^").append("Bag").append("|");
    collectionKind.append("List").append("^").append("List").append("|");
    collectionKind.append("Collection").append("^").append("Collection");

    // Index order is ODataUsed, ODataName, ODataType, ODataNullable, ODataCollectionKind, ODataKey
    // across every array. Only ODataUsed sits on Details with the dialog handler.
    RequiredAttributes.addRequiredAttributes(dataGroupClassIdentifier, p_controlObject, new String[] {
        "ODataUsed", "ODataName", "ODataType",
        "ODataNullable", "ODataCollectionKind",
        "ODataKey"}, new String[] {"Used for OData", "OData Name", "OData Type",
        "Is Nullable", "Collection Kind", "OData Key"}, new String[] {"", "", "", "", "", ""},
        new String[] {"", "", "", "", "", ""}, new String[] {
            "Do you want to use this item for OData purposes?",
            "The actual OData name to use in the message",
            "The OData type this group represents",
            "Whether a placeholder element should be sent if there is no value?",
            "The collection type this group represents", "The primary key for this group"},
        new String[] {"com.acquire.util.FocusCheckbox", "javax.swing.JTextField",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField",
            "com.acquire.util.FocusCheckbox", "javax.swing.JComboBox", "javax.swing.JTextField"},
        new String[] {"", "ALL_CHARS", "ALL_CHARS", "",
            collectionKind.toString(), "ALL_CHARS"}, new boolean[] {false,
            true, true, false, false, false}, new Class[][] {null, null, null, null, null, null},
        new String[] {"Details", TAB_ODATA, TAB_ODATA, TAB_ODATA, TAB_ODATA, TAB_ODATA},
        new boolean[] {true, false, false, false, false, false}, new String[] {"", "", "", "", "",
            ""}, new int[] {-1, -1, -1, -1, -1, -1}, new boolean[] {false, false, false, false,
            false, false}, new String[] {DIALOG_HANDLER, "", "", "", "",
            ""}, new boolean[] {false, false, false, false, false, false}, new boolean[] {false,
            false, false, false, false, false}, new int[] {7, 7, 7, 7, 7, 7});

    // Groups receive only the T24 attributes, not the structure or separator ones.
    addT24TypeAttributes(dataGroupClassIdentifier, p_controlObject);

    RequiredAttributes.setRequiredTabNames(dataGroupClassIdentifier, new String[] {TAB_ODATA,
        TAB_T24}, p_controlObject);

    // Replace the cached RequiredAttributes with one rebuilt to include the
    // new OData attributes.
    RequiredAttributes.getCustomAttributeDetail(p_controlObject, true)
        .getRequiredAttributesHolderList().put(PropertyGroup.class,
            RequiredAttributes.buildRequiredAttributesObject(PropertyGroup.class, p_controlObject));
  }

  /**
   * A single verifier instance is shared by both classes. Any exception is swallowed, so attribute
   * setup continues. If only the second registration fails, data items keep the verifier and
   * groups do not.
   */
  private static void addODataVerifier() {
    try {
      ODataVerifier verifier = new ODataVerifier();
      RequiredAttributes.addCustomVerifier(Property.class, verifier);
      RequiredAttributes.addCustomVerifier(PropertyGroup.class, verifier);
    } catch (Exception e) {
      // Ignore
    }
  }
}
