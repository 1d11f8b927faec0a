/*
 * Finds the point on a polyline closest to a given point, treating latitude and longitude as plain
 * x and y. The LatLng overload returns an exact vertex match with its index. Otherwise it converts
 * the vertices to DPoint and delegates to the DPoint overload, which scans each consecutive
 * segment with pointToSegDist and keeps the nearest foot point. With fewer than two vertices and
 * no exact match, the result is null.
 */
package com.evvito;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PointsUtil {
    /**
     * 从线中再选出一个离地图中心点最近的点
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        // The index is a vertex index for an exact match but a segment start index when the DPoint
        // overload answers. Latitude becomes x and longitude becomes y, both ways.
        List<DPoint> dPoints = new ArrayList<>();
        int index = 0;
        for (LatLng latLng: points) {
            dPoints.add(new DPoint(latLng.latitude, latLng.longitude));
            if (latLng.equals(point)) {
                return new Pair<>(index, point);
            }
            index ++;
        }
        DPoint dPoint = new DPoint(point.latitude, point.longitude);
        Pair<Integer, DPoint> nearest = calShortestDistancePoint(dPoints, dPoint);
        return nearest != null ? new Pair<>(nearest.first , new LatLng(nearest.second.x, nearest.second.y)) : null;
    }

    /**
     * 计算离FP 最近的那个点
     * @param points 数组
     * @param point 要测试的点
     * @return 最近点
     */
    public static Pair<Integer, DPoint> calShortestDistancePoint(List<DPoint> points, DPoint point) {
        int size = points.size();
        if (size < 2) {
            return null;
        }
        DPoint FA = null, FB, FP = point;
        double shortest = 0;
        Pair<Integer, DPoint> result = null;
        // Segment i runs from vertex i to vertex i+1, and FA carries the previous end forward.
        // DPoint keeps Object's identity equals, so the early returns fire only for the same
        // instance. The strict comparison keeps the first of equally close segments.
        for (int i = 0; i< points.size() -1 ; i++) {
            if (i == 0) {
                FA = points.get(i);
                if (FA.equals(point)) {
                    return new Pair<>(i, point);
                }
            }
            FB = points.get(i+1);
            if (FB.equals(point)) {
                return new Pair<>(i+1, point);
            }
            Pair<Double, DPoint> pair =  pointToSegDist(FP.x, FP.y, FA.x, FA.y, FB.x, FB.y);
            if (result == null) {
                shortest = pair.first;
                result = new Pair<>(i, pair.second);
            } else if (shortest > pair.first){
                shortest = pair.first;
                result = new Pair<>(i, pair.second);
            }
            FA = FB;
        }
        return result;
    }

    /**
     * 计算点 到线 的距离
     */
    private static Pair<Double, DPoint> pointToSegDist(double x,double y,double x1,double y1,double x2,double y2)   {
        // cross is the dot product of AB and AP. At or below 0 the nearest point is A, and at or
        // above |AB|² it is B. Otherwise r is the fraction along AB. For example, A(0,0), B(4,0)
        // and P(1,3) give cross 4, d2 16 and r 0.25, so the foot is (1,0) and the distance 3.
        double cross = (x2 - x1) * (x - x1) + (y2 - y1) * (y - y1);
        if (cross <= 0 ) {
            return new Pair<>(Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1)), new DPoint(x1, y1));
        }
        double d2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        if (cross >= d2) {
            return new Pair<>(Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)), new DPoint(x2, y2));
        }
        double r = cross / d2;
        double px = x1 + (x2 - x1) * r;
        double py = y1 + (y2 - y1) * r;
        return new Pair<>(Math.sqrt((x-px)*(x-px) + (py-y)*(py-y)), new DPoint(px, py));
    }

    public static class DPoint {
         public DPoint(){};
         public DPoint(double x, double y) {
             this.x = x;
             this.y = y;
         }

        public double x;
        public double y;
    }
}
