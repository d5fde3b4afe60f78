/*
 * Holds a centre point, a radius and a field name for a distance search, and turns them either
 * into a SQL select fragment or into an INRADIUS basic filter.
 */
package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiLocation;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;

public final class LiGeoFilter {
	public LiLocation location;
	public double Radius;
	public String field;
	public String ClassName;

	protected LiGeoFilter(LiLocation location, double radius, String fieldName) {
		this.location = location;
		this.Radius = radius;
		field = fieldName;
	}

	@Override
	public String toString() {
		double coslat = Math.cos(LiUtility
				.deg2rad(location.getLatitude()));
		double sinlat = Math.sin(LiUtility
				.deg2rad(location.getLatitude()));
		double coslng = Math.cos(LiUtility
				.deg2rad(location.getLongitude()));
		double sinlng = Math.sin(LiUtility
				.deg2rad(location.getLongitude()));
		
		// Concatenates coslat*latCOS*(lngCOS*coslng+lngSIN*sinlng)+sinlat*latSIN over the field's
		// stored columns, which has the shape of the spherical law of cosines. The leading comma
		// lets the fragment follow an earlier select column.
		return ", (" +
				coslat + "*" + field + ZenlaNoDBBuilder.COL_Latitude + "COS" + " * (" + field +
				ZenlaNoDBBuilder.COL_Longitude+ "COS" + "*" + coslng + "+" + field +
				ZenlaNoDBBuilder.COL_Longitude + "SIN" + "*" + sinlng + ")+" + sinlat + "*" +
				field + ZenlaNoDBBuilder.COL_Latitude + "SIN" + ") AS " + "DistanceFromCurrent";
	}

	public LiBasicExpression getGeoBasicFilter() {
		return new LiBasicExpression(field, LiFilters.Operation.INRADIUS, location, Radius);
    }
	
}
