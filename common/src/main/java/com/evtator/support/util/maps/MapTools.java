package com.evtator.support.util.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Joins markers that lie too close together to be told apart. */
public final class MapTools {

    /** Markers closer together than this many pixels are joined. */
    private static final int CLUSTER_PIXELS = 30;

    private MapTools() {
    }

    /** Positions at the center of their members. */
    public static class Cluster<T extends GeoPosition> extends GeoPosition {
        public final List<T> list;

        Cluster(double latitude, double longitude, List<T> list) {
            super(latitude, longitude);
            this.list = list;
        }
    }

    /** The distance in degrees that spans the clustering distance on a map of that size. */
    public static double getClusterMinDistance(int mapWidth, int mapHeight, GeoBounds bounds) {
        double lngSpan = Math.abs(bounds.seCorner.longitude - bounds.nwCorner.longitude);
        double latSpan = Math.abs(bounds.nwCorner.latitude - bounds.seCorner.latitude);
        // Degrees per pixel is taken on the coarser axis, and a size under 1 counts as 1 to avoid
        // division by zero. For example, 0.3° over 300 px gives 0.001, and 30 px gives 0.03°.
        double perPixel = Math.max(lngSpan / Math.max(1, mapWidth), latSpan / Math.max(1, mapHeight));
        return CLUSTER_PIXELS * perPixel;
    }

    /**
     * Groups the positions: each joins the first group whose center is closer than minDist
     * (the center then moves to the mean of the members), else starts a group.
     */
    public static <T extends GeoPosition> List<Cluster<T>> cluster(Collection<T> positions, double minDist) {
        List<List<T>> groups = new ArrayList<List<T>>();
        List<double[]> centers = new ArrayList<double[]>();
        for (T p : positions) {
            int found = -1;
            // The first close group wins, not the nearest, so the result depends on the input
            // order.
            for (int i = 0; i < groups.size() && found < 0; i++) {
                double[] c = centers.get(i);
                // Latitude and longitude degrees are treated as flat, equal units.
                if (Math.hypot(c[0] - p.latitude, c[1] - p.longitude) < minDist) {
                    found = i;
                }
            }
            if (found < 0) {
                groups.add(new ArrayList<T>());
                centers.add(new double[2]);
                found = groups.size() - 1;
            }
            List<T> g = groups.get(found);
            double[] c = centers.get(found);
            g.add(p);
            // Running mean: with n members, the center moves 1/n of the way to the new point. The
            // first member (n = 1) sets it exactly, replacing the initial 0,0. Since centers move,
            // earlier members may end up farther than minDist from them.
            c[0] += (p.latitude - c[0]) / g.size();
            c[1] += (p.longitude - c[1]) / g.size();
        }
        List<Cluster<T>> result = new ArrayList<Cluster<T>>();
        for (int i = 0; i < groups.size(); i++) {
            result.add(new Cluster<T>(centers.get(i)[0], centers.get(i)[1], groups.get(i)));
        }
        return result;
    }
}
