/*
 * Reads GPX XML into a route name and an ordered list of track or route points in one pass of a
 * pull parser. From those points it derives total distance in km and cumulative climb in metres.
 * parse is the only way points are added. The getters hand out the live name and list.
 */
package com.evvito.domain;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析后的GPX轨迹：线路名称和轨迹点（trkpt或rtept，纬度、经度、海拔）
 */
public class Gpx {
    /**
     * One point: latitude and longitude in degrees as given in the attributes, and elevation as
     * read from ele, or 0 if there is none.
     */
    public static class Point {
        public final double lat, lon, ele;

        Point(double lat, double lon, double ele) {
            this.lat = lat;
            this.lon = lon;
            this.ele = ele;
        }
    }

    private String name = "";
    private final List<Point> points = new ArrayList<>();

    /** 解析GPX文本；名称取第一条trk或rte的name，没有ele的点海拔记为0 */
    public static Gpx parse(String xml) throws XmlPullParserException, IOException {
        Gpx gpx = new Gpx();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Parsing context: "route" inside trk or rte, "pt" inside a point, and "" after a waypoint
        // ends. It decides which ele and name elements are used.
        String in = "";
        double lat = 0, lon = 0, ele = 0;
        // getName is null for text events, but it is only compared inside the start-tag and
        // end-tag branches.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // trkseg is not matched, so points from every segment end up in one continuous
                // list.
                if (tag.equals("trk") || tag.equals("rte")) {
                    in = "route";
                } else if (tag.equals("trkpt") || tag.equals("rtept") || tag.equals("wpt")) {
                    in = "pt";
                    // A point missing lat or lon passes null to parseDouble, which throws
                    // NullPointerException and stops the whole parse. A wpt is read here too, so
                    // its ele is consumed.
                    lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    ele = 0;
                } else if (tag.equals("ele") && in.equals("pt")) {
                    ele = Double.parseDouble(parser.nextText().trim());
                } else if (tag.equals("name") && in.equals("route") && gpx.name.isEmpty()) {
                    // Only a name met in route context counts, and only the first one. With tracks
                    // named A and then B, the name is A, and a name inside a point is ignored
                    // because the context is "pt" there.
                    gpx.name = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (tag.equals("trkpt") || tag.equals("rtept")) {
                    // The point is added at its end tag, so an ele that appeared inside it is
                    // included. A wpt end tag adds nothing, so waypoints never enter the list.
                    gpx.points.add(new Point(lat, lon, ele));
                    in = "route";
                } else if (tag.equals("wpt")) {
                    in = "";
                }
            }
        }
        return gpx;
    }

    public String getName() {
        return name;
    }

    public List<Point> getPoints() {
        return points;
    }

    /** 两点间的大圆距离（haversine），单位km */
    public static double distance(Point a, Point b) {
        // Haversine formula with an Earth radius of 6371 km. Example: two points one degree of
        // latitude apart give 2*6371*asin(sin(0.5°)) ≈ 111.19 km.
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** 总距离：各段距离之和，单位km */
    public double getDistance() {
        double d = 0;
        // With fewer than two points the loop does not run and the total is 0.
        for (int i = 1; i < points.size(); i++) d += distance(points.get(i - 1), points.get(i));
        return d;
    }

    /** 累计爬升：相邻点海拔上升之和，单位m */
    public double getClimb() {
        double c = 0;
        // Descents add nothing. Example: elevations 100, 120, 110, 130 give 20 + 0 + 20 = 40 m.
        for (int i = 1; i < points.size(); i++) c += Math.max(0, points.get(i).ele - points.get(i - 1).ele);
        return c;
    }
}
