package com.fendenor.connect.util.location;

/**
 * Representation of the calculated coordinates of a search.
 *
 */
public class SearchCoordinates
{
    private final float m_startLatitude;
    private final float m_startLongitude;
    private final float m_endLatitude;
    private final float m_endLongitude;
    private final boolean m_on180Meridian;

	/**
	 * Only calculateSearchCoordinates builds instances, from points that are already normalized.
	 */
	private SearchCoordinates(GeographicPoint p_startPoint, GeographicPoint p_endPoint, boolean p_on180Meridian)
	{
		m_startLatitude = p_startPoint.latitude;
		m_startLongitude = p_startPoint.longitude;
		m_endLatitude = p_endPoint.latitude;
		m_endLongitude = p_endPoint.longitude;
		m_on180Meridian = p_on180Meridian;
	}
	
	public float getStartLatitude()
	{
		return m_startLatitude;
	}

	public float getStartLongitude()
	{
		return m_startLongitude;
	}

	public float getEndLatitude()
	{
		return m_endLatitude;
	}

	public float getEndLongitude()
	{
		return m_endLongitude;
	}
	
	public boolean isOn180Meridian()
    {
        return m_on180Meridian;
    }
	
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append( "Start Point: " ).append( m_startLatitude ).append( ", " ).append( m_startLongitude );
		buffer.append( ", and " );
		buffer.append( "End Point: " ).append( m_endLatitude ).append( ", " ).append( m_endLongitude );
		if( m_on180Meridian )  buffer.append( ", this point is situated on the 180 Meridian" );
		
		return buffer.toString();
	}
	
	/**
	 * Calculates the geographic coordinates for
	 * searches on geographic points in the form of start
	 * latitude, start longitude, end latitude and end
	 * longitude.
	 * 
	 * @param p_latitude Latitude point for the center of the search radius.
	 * @param p_longitude Longitude point for the center of the search radius.
	 * @param p_distance Radial distance for the search.
	 * @param p_distanceUnit Unit of measurement for the distance.
	 * @return Search coordinates object.
	 */
	public static SearchCoordinates calculateSearchCoordinates( float p_latitude, float p_longitude, float p_distance, String p_distanceUnit )
	{
		DistanceUnit distanceUnit = null;
		DistanceUnit[] distanceUnits = DistanceUnit.values();
		// Matches the enum name or its label, ignoring case; an unknown or null unit leaves
		// distanceUnit null and the distance check below throws NullPointerException.
		for( int i = 0; distanceUnit == null && i < distanceUnits.length; ++i )
		if( distanceUnits[ i ].name().equalsIgnoreCase( p_distanceUnit ) || distanceUnits[ i ].getLabel().equalsIgnoreCase( p_distanceUnit ) )
			distanceUnit = distanceUnits[ i ];
		
		// Determine if distance is bigger than shortest radial distance set search distance
		// to be the same as shortest radial distance
		if( p_distance > distanceUnit.getEarthCircumference()/2 )
			p_distance = (float) (distanceUnit.getEarthCircumference()/2);
		
		// E.g. 10 km gives about 10 × 0.008993 ≈ 0.09 degrees; the cap keeps float rounding of the
		// maximum distance from exceeding 180.
		float distanceInDegrees = p_distance * (float) distanceUnit.getDegrees();
		if( distanceInDegrees > 180f ) distanceInDegrees = 180f;

		GeographicPoint point = new GeographicPoint( p_latitude, p_longitude );
		// Start is the north-west corner and end the south-east; latitudes are clamped at the
		// poles before construction so they never fold, while longitudes wrap.
		GeographicPoint startPoint = new GeographicPoint( 
	                ( (point.latitude + distanceInDegrees) > 90f ? 90f : point.latitude + distanceInDegrees ),
	                point.longitude - distanceInDegrees );
	            GeographicPoint endPoint = new GeographicPoint( 
	                ( (point.latitude - distanceInDegrees) < -90f ? -90f : point.latitude - distanceInDegrees ),
	                point.longitude + distanceInDegrees );
	        boolean on180 = false;
	        // Uses the unwrapped longitudes, so it is true when the box crosses ±180 and the
	        // stored start longitude can exceed the end, e.g. centre 179 with 2 degrees gives
	        // start 177 and end -179.
	        if( (point.longitude - distanceInDegrees) < 180f && (point.longitude + distanceInDegrees) > 180f )
	            { on180 = true; }
	        else if( (point.longitude - distanceInDegrees) < -180f && (point.longitude + distanceInDegrees) > -180f )
	            { on180 = true; }
		
		return new SearchCoordinates( startPoint, endPoint, on180 );
	}
}
