package com.alvolio.patchapp.location;

/**
 * A point on a sphere, held in radians, that can compute the bounding box of a circle around it.
 */
public class RadLocation {

    private static final double MIN_LAT = Math.toRadians(-90d);
    private static final double MAX_LAT = Math.toRadians(90d);
    private static final double MIN_LON = Math.toRadians(-180d);
    private static final double MAX_LON = Math.toRadians(180d);

    private final double radLat;
    private final double radLon;

    private RadLocation(double radLat, double radLon) {
        this.radLat = radLat;
        this.radLon = radLon;
    }

    public static RadLocation fromDegrees(double latitude, double longitude) {
        return new RadLocation(Math.toRadians(latitude), Math.toRadians(longitude));
    }

    public double getLatitudeInDegrees() {
        return Math.toDegrees(radLat);
    }

    public double getLongitudeInDegrees() {
        return Math.toDegrees(radLon);
    }

    /**
     * Returns {min, max}: the corners of the smallest latitude/longitude box holding every point
     * within distance of this one, on a sphere of the given radius (same unit as distance). Near a
     * pole the box spans all longitudes; across the 180th meridian min longitude is greater than
     * max longitude.
     */
    public RadLocation[] boundingCoordinates(double distance, double radius) {
        double radDist = distance / radius;
        double minLat = radLat - radDist;
        double maxLat = radLat + radDist;
        double minLon;
        double maxLon;
        if (minLat > MIN_LAT && maxLat < MAX_LAT) {
            double deltaLon = Math.asin(Math.sin(radDist) / Math.cos(radLat));
            minLon = radLon - deltaLon;
            if (minLon < MIN_LON) minLon += 2d * Math.PI;
            maxLon = radLon + deltaLon;
            if (maxLon > MAX_LON) maxLon -= 2d * Math.PI;
        } else {
            minLat = Math.max(minLat, MIN_LAT);
            maxLat = Math.min(maxLat, MAX_LAT);
            minLon = MIN_LON;
            maxLon = MAX_LON;
        }
        return new RadLocation[] { new RadLocation(minLat, minLon), new RadLocation(maxLat, maxLon) };
    }
}
