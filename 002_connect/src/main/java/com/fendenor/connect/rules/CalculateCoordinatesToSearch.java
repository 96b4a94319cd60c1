/*
 * Registers a form rule that takes a point given by latitude and longitude, plus a search distance
 * and a distance unit, and turns them into a bounding range of latitudes and longitudes. The
 * static block declares the rule's nine attributes to the framework under CLASSNAME. Inputs go on
 * the Details tab, and the names of the result data items go on the Results tab. evaluate reads
 * the inputs from the current form session and passes them to
 * SearchCoordinates.calculateSearchCoordinates. It then writes the start and end coordinates and a
 * Y/N 180th meridian flag into the session dictionary, under the data item names held in the
 * result attributes.
 */
package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.util.AttributeUtility;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.util.ConvertUtility;
import com.fendenor.connect.util.location.DistanceUnit;
import com.fendenor.connect.util.location.SearchCoordinates;

/**
 * The CalculateCoordinatesToSearch class determines the maximum and minimum 
 * latitudes and longitudes given a point and search radius. This can be then 
 * used to quickly filter those points that are with a specific
 * range.
 */
public class CalculateCoordinatesToSearch extends Rule implements IRule,
                                                                  IGenericDialogSpec,
                                                                  ICustomRule,
                                                                  IErrorHandlingRule {
    /** Internal class identifier */
    public static final String CLASSNAME = "Calculate Coordinates To Search Rule";
    
    // Attribute names
    /** The latitude to search from */
    public static final String ATTR_LATITUDE = "Latitude";
    /** The longitude to search from */
    public static final String ATTR_LONGITUDE = "Longitude";
    /** A distance to search to/from */
    public static final String ATTR_SEARCH_DISTANCE = "SearchDistance";
    /** The unit that the distance should be interpreted as */
    public static final String ATTR_DISTANCE_UNIT = "DistanceUnit";
    /** The starting latitude */
    public static final String ATTR_START_LATITUDE = "StartLatitude";
    /** The starting longitude */
    public static final String ATTR_START_LONGITUDE = "StartLongitude";
    /** The ending latitude */
    public static final String ATTR_END_LATITUDE = "EndLatitude";
    /** The ending longitude */
    public static final String ATTR_END_LONGITUDE = "EndLongitude";
    /** Whether the calculated location is on/near the 180th Meridian */
    public static final String ATTR_ON_180MERIDIAN_FLAG = "On180MeridianFlag";
    
    /** The results tab on the dialog */
    public static final String TAB_RESULTS = "Results";
    
    // Static block
    static {
        // Setup the attributes for the class
        StringBuilder distanceUnitsHelp = new StringBuilder("The distance unit to use, possible values are: ");
        // Lists every DistanceUnit constant in the help text, so the help shown for the unit
        // attribute follows the enum without being edited by hand.
        DistanceUnit[] distanceUnits = DistanceUnit.values();
        for(int i = 0; i < distanceUnits.length; i++) {
            // Only the first name goes in without a separator, so two constants A and B give "A,
            // B", with no leading or trailing comma.
            if(i > 0) {
                distanceUnitsHelp.append(", ");
            }
            distanceUnitsHelp.append(distanceUnits[i].name());
        }
        
        // Each setRequiredAttributes call below takes an array that is matched to this list by
        // position, so all arrays need nine entries in this same order. Adding, removing or
        // reordering an attribute means changing every array at the same index.
        setRequiredAttributesNames(CLASSNAME, new String[]{ATTR_LATITUDE,ATTR_LONGITUDE,ATTR_SEARCH_DISTANCE,ATTR_DISTANCE_UNIT,
                                                           ATTR_START_LATITUDE,ATTR_START_LONGITUDE,
                                                           ATTR_END_LATITUDE,ATTR_END_LONGITUDE,
                                                           ATTR_ON_180MERIDIAN_FLAG});
    	// Labels shown in the rule dialog, one for each attribute in the order above.
    	setRequiredAttributesLabel(CLASSNAME, new String[] {"Latitude Data Item","Longitude Data Item","Search Distance","Distance Unit",
                                                            "Calculated Start Latitude Data Item","Calculated Start Longitude Data Item",
                                                            "Calculated End Latitude Data Item","Calculated End Longitude Data Item",
                                                            "Calculated 180th Meridian Flag Data Item"});
    	// The fourth entry is the generated list of units rather than fixed text, so it tracks the
    	// enum.
    	setRequiredAttributesHelpText(CLASSNAME, new String[] {"The name of the data item that holds the latitude that we are to calculate the latitude start and end points",
                                                               "The name of the data item that holds the longitude that we are to calculate the longitude start and end points", 
                                                               "The search distance to calculate the end point from", 
                                                               distanceUnitsHelp.toString(),
                                                               "The name of the data item to store the calculated start latitude value",
                                                               "The name of the data item to store the calculated start longitude value",
                                                               "The name of the data item to store the calculated end latitude value",
                                                               "The name of the data item to store the calculated end longitude value",
                                                               "The name of the data item to store whether the calculated location is on 180th Meridian point, i.e. at 180 degrees"});
    	// The coordinate and flag attributes use a data item chooser, while search distance and
    	// unit are typed in as rich text. This is why evaluate resolves the first group to data
    	// item values or names, and reads the other two as plain substituted text.
    	setRequiredAttributesComponentType(CLASSNAME, new String[] {"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dialogs.RichTextField",
                                                                    "com.acquire.intelligentforms.ide.dialogs.RichTextField",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE",
                                                                    "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUE"});
    	// Lat/long inputs and the four coordinate outputs are restricted to Decimal data items.
    	// The last entry, for the flag, is Text because evaluate stores "Y" or "N" there.
    	setRequiredAttributesComponentValue(CLASSNAME, new Object[] {"Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "NUMERIC","ALL_CHARS", // Search distance and distance unit
                                                                     "Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "Data Item Chooser|-1|true|true|" + Property.Decimal.class.getName(),
                                                                     "Data Item Chooser|-1|true|true|" + Property.Text.class.getName()});
    	// All nine attributes are mandatory, including every output data item name, so each
    	// evaluate run has a target for every result.
    	setRequiredAttributesManadatory(CLASSNAME, new boolean[] {true, true, true, true,
    															  true,true,true,true,true});
        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] {Property.class, Property.class, Property.class, Property.class,
                                                                      Property.class, Property.class, Property.class, Property.class, Property.class});
    	// No attribute is flagged for a listener here; each entry stays false.
    	setRequiredAttributesListener(CLASSNAME, new boolean[] {false, false, false, false,false, false, false, false, false });
    	// Only the distance unit has a default, the KM constant's name; every other attribute
    	// starts empty.
    	setRequiredAttributesDefaultValues(CLASSNAME, new String[]{"","","", DistanceUnit.KM.name(), "","","","",""});
    	// These tab names must match the ones given to setRequiredTabNames below, or an attribute
    	// would point at a tab that is never declared.
    	setRequiredAttributesTab(CLASSNAME, new String[] {"Details", "Details", "Details", "Details",
                                                          TAB_RESULTS, TAB_RESULTS, TAB_RESULTS, TAB_RESULTS, TAB_RESULTS});    
    	setRequiredAttributesDisplayOnNewLine(CLASSNAME, new int[] {-1, -1,-1, -1,-1, -1, -1, -1, -1});
        setRequiredAttributesUsage(CLASSNAME, new int[] {7,7,7,7,
                                                         7,7,7,7,7});
        // Declares Details before Results, the order the tabs are registered.
        setRequiredTabNames(CLASSNAME, new String[] { "Details", TAB_RESULTS });
    }
    
    /**
     * Convenience method for gettting the reserved class identifier.
     * 
     * @return the class identifier.
     */
    public static String getClassIdentifier() {
        // Returns the same CLASSNAME key the static block uses to register the attributes.
        return CLASSNAME;
    }

    /**
     * Constructor
     * 
     * @param p_context -
     *            parent context object          
     */
    public CalculateCoordinatesToSearch(ContextObject p_context) {
        // The rule keeps no state of its own; everything it uses comes from attributes and the
        // form session passed to evaluate.
        super(p_context);
    }

    /**
     * Calculates the maximum and minimum latitudes and longitudes of a point of interest plus
     * the search distance and stores them in the result data items.
     */
    public int evaluate(FormSession p_formSession) throws Exception {
        // Get the starting location
        float latitudeValue = AttributeUtility.getSubstAttrDataItemValueAsFloat(this, ATTR_LATITUDE, p_formSession, null);
        // The Latitude and Longitude attributes name data items; this reads the current values of
        // those items as floats, not the attribute text.
        float longitudeValue = AttributeUtility.getSubstAttrDataItemValueAsFloat(this, ATTR_LONGITUDE, p_formSession, null);        
        
        // Get the search distance
        String searchDistanceStr = AttributeUtility.getSubstAttrValue(this, ATTR_SEARCH_DISTANCE, p_formSession);
        // The distance comes from substituted attribute text and is converted here; 100.0F is
        // supplied as the default value for the conversion.
        float searchDistanceValue = ConvertUtility.convertToFloat(searchDistanceStr, 100.0F);
        
        // Get the unit
        String distanceUnitValue = AttributeUtility.getSubstAttrValue(this, ATTR_DISTANCE_UNIT, p_formSession);
        
        // The guard keeps the string concatenation from running unless debug output at level 4 is
        // on. The unit is appended with no space, so a 100 km search logs as "100.0KM".
        if (p_formSession.getDebugLevel() >= 4) {
            p_formSession.outputDebugMessage("Calculating search coordinates for point: " + latitudeValue + ", " + longitudeValue + " with a distance of: " + searchDistanceValue + distanceUnitValue, 4);    
        } 
        
        // Calculate the coordinates
        SearchCoordinates searchLocation = SearchCoordinates.calculateSearchCoordinates(latitudeValue, longitudeValue, searchDistanceValue, distanceUnitValue);
        
        // toString is called only when this debug level is on.
        if (p_formSession.getDebugLevel() >= 4) {
            p_formSession.outputDebugMessage("Search location: " + searchLocation.toString(), 4);
        }
        // Results are written into this session's dictionary, so they are visible to later rules
        // in the same session.
        SessionDictionary sessDict = p_formSession.getSessionDictionary();
        
        // Set the starting points
        String diStartLatitudeName = AttributeUtility.getSubstAttrValue(this, ATTR_START_LATITUDE, p_formSession);
        // The Start/End attributes hold data item names, not values; each name is resolved with
        // substitution first and then used as the target to write to.
        String diStartLongitudeName = AttributeUtility.getSubstAttrValue(this, ATTR_START_LONGITUDE, p_formSession);
        // Each of the four coordinates is written under the name read from its own attribute, so
        // swapping two attribute values swaps where the results land.
        sessDict.setPropertyValue(diStartLatitudeName, searchLocation.getStartLatitude());
        sessDict.setPropertyValue(diStartLongitudeName, searchLocation.getStartLongitude());
        
        // Set the ending points
        String diEndLatitudeName = AttributeUtility.getSubstAttrValue(this, ATTR_END_LATITUDE, p_formSession);
        String diEndLongitudeName = AttributeUtility.getSubstAttrValue(this, ATTR_END_LONGITUDE, p_formSession);
        // End values are written after the start values; the order only matters if two attributes
        // name the same data item, because then the later write wins.
        sessDict.setPropertyValue(diEndLatitudeName, searchLocation.getEndLatitude());
        sessDict.setPropertyValue(diEndLongitudeName, searchLocation.getEndLongitude()); 
        
        // Set whether the calculation is on the 180th Meridian
        String diOn180MeridianName = AttributeUtility.getSubstAttrValue(this, ATTR_ON_180MERIDIAN_FLAG, p_formSession);
        // The boolean is stored as the text "Y" or "N", which is why the flag attribute is limited
        // to a Text data item.
        sessDict.setPropertyValue(diOn180MeridianName, searchLocation.isOn180Meridian() ? "Y" : "N");
        
        // Returns 1 whenever evaluate gets this far. Failures during reading, calculation or
        // writing are not caught here and leave evaluate as exceptions.
        return 1;
    }
}
