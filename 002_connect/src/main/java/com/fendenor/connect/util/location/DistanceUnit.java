package com.fendenor.connect.util.location;

/**
 * Enumeration of units that are supported in a
 * search by radius. Each unit has the following 
 * characteristics:
 * <ul>
 * <li>Label is the name of the unit e.g. km, mile.</li>
 * <li>Earth radius is the average radius of the earth in the given unit of measurement.</li>
 * <li>Degrees is the number of degrees of arc covered by one unit of measurement.</li>
 * </ul>
 *
 */
public enum DistanceUnit
{
    KM(  "km",   6371 ),
    MILE("mile", 3959 );

    private String label;
    private final double earthRadius;
    private final double degrees;

    private DistanceUnit( String label, double earthRadius ) {
        this.label = label;
        this.earthRadius = earthRadius;
        // Degrees of arc per unit is 360 over the circumference; for KM that is 360 / (2π × 6371)
        // ≈ 0.008993 degrees per km.
        degrees = 360 / (Math.PI * 2 * earthRadius);
    }

    public String getLabel() {
        return label;
    }

    public double getDegrees() {
        return degrees;
    }

    /**
     * Half of this is the longest search distance accepted.
     */
    public double getEarthCircumference() {
        return Math.PI * 2 * earthRadius;
    }
    
    public double getEarthRadius() {
        return earthRadius;
    }
}
