package com.fendenor.connect.util.location;

/**
 * Geographic point constructed using latitude and longitude
 * values and exposed as a latitude and longitude properties. 
 * The class is used to construct starting points for coordinate
 * calculations using start latitude, start longitude, end latitude
 * and end longitude values.
 *
 */
public class GeographicPoint
{
    public Float latitude;
    public Float longitude;

    public GeographicPoint( Float latitude, Float longitude )
    {
        this.latitude = latitude;
        this.longitude = longitude;

        // Both values are unboxed here, so a null latitude or longitude throws
        // NullPointerException.
        normalize();
    }

    /**
     * Normalize this geographic point's latitude and longitude
     * values if they are out of the  normal range e.g. longitude
     * -190 will be found to actually be 170.
     * Normalization is performed by adjusting the longitude and
     * latitude values that have gone over a limit of 180/-180 and
     * 90/270 by bringing the value back around to the correct value
     * on the other side of those limits.
     */
    private void normalize()
    {
        // Adjust latitude and longitude limits
        longitude = longitude % 360;
        // Java's remainder keeps the dividend's sign, so longitude is within (-360, 360); one
        // shift brings it into [-180, 180], e.g. -190 becomes 170.
        if( longitude > 180 ) longitude -= 360;
        if( longitude < -180 ) longitude += 360;
        latitude = latitude % 360;
        // Latitude past a pole folds back on the other side, e.g. 100 becomes 80 and -100 becomes
        // -80; beyond ±270 it wraps by 360, e.g. 300 becomes -60.
        if( latitude <= -270 ) latitude += 360;
        else if( latitude > -270 && latitude < -90 ) latitude =  -(latitude + 180);
        else if( latitude >= -90 && latitude <= 90 );
        else if( latitude > 90 && latitude < 270 ) latitude = 180 - latitude;
        else if( latitude >= 270 ) latitude -= 360;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "GeographicPoint [latitude=" ).append( this.latitude ).append( ", longitude=" ).append( this.longitude ).append(
            "]" );
        return builder.toString();
    }
}
