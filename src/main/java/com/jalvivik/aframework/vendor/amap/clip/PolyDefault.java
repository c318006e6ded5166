package com.jalvivik.aframework.vendor.amap.clip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An area made of the outlines of one or more simple polygons that do not meet. A union merges the
 * outlines that overlap, touch or hold one another into the outline of their union, found by
 * splitting every edge where it meets another and walking round the outside; outlines apart stay
 * apart. The outline is the outer boundary: a hole that a union may enclose is filled in, as the
 * map draws plain outlines.
 */
public class PolyDefault implements Poly {

    /** Points closer than this (in degrees, about 0.1 mm) are the same point. */
    private static final double EPS = 1e-9;

    private final List<List<Point2D>> outlines = new ArrayList<>();

    /** One simple polygon; a closing point equal to the first is dropped. */
    public void setPoints(List<Point2D> points) {
        List<Point2D> outline = new ArrayList<>(points);
        if (outline.size() > 1 && outline.get(0).equals(outline.get(outline.size() - 1))) {
            outline.remove(outline.size() - 1);
        }
        outlines.clear();
        outlines.add(outline);
    }

    /** The outlines, one for each separate part of the area. */
    public List<List<Point2D>> getPoints() {
        return outlines;
    }

    @Override
    public Poly union(Poly p) {
        List<List<Point2D>> all = new ArrayList<>(outlines);
        all.addAll(((PolyDefault) p).outlines);
        // Outlines that meet, directly or through others, get one group number.
        int[] group = new int[all.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = i;
        }
        for (int i = 0; i < group.length; i++) {
            for (int j = i + 1; j < group.length; j++) {
                if (group[i] != group[j] && meet(all.get(i), all.get(j))) {
                    int old = group[j];
                    for (int k = 0; k < group.length; k++) {
                        if (group[k] == old) {
                            group[k] = group[i];
                        }
                    }
                }
            }
        }
        PolyDefault result = new PolyDefault();
        for (int i = 0; i < group.length; i++) {
            if (group[i] != i) {
                continue;
            }
            List<List<Point2D>> members = new ArrayList<>();
            for (int k = 0; k < group.length; k++) {
                if (group[k] == i) {
                    members.add(all.get(k));
                }
            }
            result.outlines.add(members.size() == 1 ? members.get(0) : outerBoundary(members));
        }
        return result;
    }

    private static boolean meet(List<Point2D> a, List<Point2D> b) {
        for (int i = 0; i < a.size(); i++) {
            for (int j = 0; j < b.size(); j++) {
                if (!meetingPoints(a.get(i), a.get((i + 1) % a.size()), b.get(j), b.get((j + 1) % b.size())).isEmpty()) {
                    return true;
                }
            }
        }
        return contains(a, b.get(0)) || contains(b, a.get(0));
    }

    /**
     * The outer boundary of outlines that meet: the edges, split where they meet, make a graph;
     * from its lowest point the walk keeps the outside on its right by taking, at each point, the
     * first edge counterclockwise from the one it came along.
     */
    private static List<Point2D> outerBoundary(List<List<Point2D>> outlines) {
        List<Point2D[]> edges = new ArrayList<>();
        List<Point2D> vertices = new ArrayList<>();
        for (List<Point2D> outline : outlines) {
            for (int i = 0; i < outline.size(); i++) {
                edges.add(new Point2D[]{outline.get(i), outline.get((i + 1) % outline.size())});
                vertexOf(vertices, outline.get(i));
            }
        }
        Map<Integer, Set<Integer>> neighbours = new HashMap<>();
        for (final Point2D[] edge : edges) {
            List<Point2D> cuts = new ArrayList<>();
            cuts.add(edge[0]);
            cuts.add(edge[1]);
            for (Point2D[] other : edges) {
                if (other != edge) {
                    cuts.addAll(meetingPoints(edge[0], edge[1], other[0], other[1]));
                }
            }
            Collections.sort(cuts, new Comparator<Point2D>() {
                @Override
                public int compare(Point2D a, Point2D b) {
                    return Double.compare(along(edge[0], edge[1], a), along(edge[0], edge[1], b));
                }
            });
            int previous = -1;
            for (Point2D cut : cuts) {
                int v = vertexOf(vertices, cut);
                if (previous != -1 && previous != v) {
                    link(neighbours, previous, v);
                    link(neighbours, v, previous);
                }
                previous = v;
            }
        }

        int start = 0;
        for (int v = 1; v < vertices.size(); v++) {
            Point2D p = vertices.get(v);
            Point2D s = vertices.get(start);
            if (p.getY() < s.getY() || (p.getY() == s.getY() && p.getX() < s.getX())) {
                start = v;
            }
        }
        List<Point2D> boundary = new ArrayList<>();
        int current = start;
        // Nothing lies below the lowest point: start as if coming up from straight below.
        double back = -Math.PI / 2;
        int firstStep = -1;
        while (true) {
            int next = -1;
            double best = Double.MAX_VALUE;
            for (int w : neighbours.get(current)) {
                double turn = angle(vertices.get(current), vertices.get(w)) - back;
                while (turn <= 0) {
                    turn += 2 * Math.PI;
                }
                while (turn > 2 * Math.PI) {
                    turn -= 2 * Math.PI;
                }
                if (turn < best) {
                    best = turn;
                    next = w;
                }
            }
            if (current == start) {
                if (next == firstStep) {
                    break;
                }
                if (firstStep == -1) {
                    firstStep = next;
                }
            }
            boundary.add(vertices.get(current));
            back = angle(vertices.get(next), vertices.get(current));
            current = next;
        }
        return boundary;
    }

    /** The points where segments p1-p2 and q1-q2 meet: none, one, or the two ends of a shared stretch. */
    private static List<Point2D> meetingPoints(Point2D p1, Point2D p2, Point2D q1, Point2D q2) {
        List<Point2D> points = new ArrayList<>();
        double rx = p2.getX() - p1.getX();
        double ry = p2.getY() - p1.getY();
        double sx = q2.getX() - q1.getX();
        double sy = q2.getY() - q1.getY();
        double qx = q1.getX() - p1.getX();
        double qy = q1.getY() - p1.getY();
        double rLength = Math.hypot(rx, ry);
        double denom = rx * sy - ry * sx;
        if (Math.abs(denom) > 1e-12 * rLength * Math.hypot(sx, sy)) {
            double t = (qx * sy - qy * sx) / denom;
            double u = (qx * ry - qy * rx) / denom;
            if (t >= -EPS && t <= 1 + EPS && u >= -EPS && u <= 1 + EPS) {
                points.add(new Point2D(p1.getX() + t * rx, p1.getY() + t * ry));
            }
        } else if (Math.abs(qx * ry - qy * rx) <= EPS * rLength) {
            // On one line: the ends of each that lie on the other.
            for (Point2D end : new Point2D[]{q1, q2}) {
                double t = along(p1, p2, end);
                if (t >= -EPS && t <= 1 + EPS) {
                    points.add(end);
                }
            }
            for (Point2D end : new Point2D[]{p1, p2}) {
                double t = along(q1, q2, end);
                if (t >= -EPS && t <= 1 + EPS) {
                    points.add(end);
                }
            }
        }
        return points;
    }

    /** Where point lies along a-b: 0 at a, 1 at b. */
    private static double along(Point2D a, Point2D b, Point2D point) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        return ((point.getX() - a.getX()) * dx + (point.getY() - a.getY()) * dy) / (dx * dx + dy * dy);
    }

    /** Ray casting. */
    private static boolean contains(List<Point2D> outline, Point2D point) {
        boolean in = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            Point2D a = outline.get(i);
            Point2D b = outline.get(j);
            if ((a.getY() > point.getY()) != (b.getY() > point.getY())
                    && point.getX() < (b.getX() - a.getX()) * (point.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                in = !in;
            }
        }
        return in;
    }

    private static double angle(Point2D from, Point2D to) {
        return Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
    }

    /** The number of the vertex at point, added if no vertex is there yet. */
    private static int vertexOf(List<Point2D> vertices, Point2D point) {
        for (int v = 0; v < vertices.size(); v++) {
            Point2D p = vertices.get(v);
            if (Math.abs(p.getX() - point.getX()) <= EPS && Math.abs(p.getY() - point.getY()) <= EPS) {
                return v;
            }
        }
        vertices.add(point);
        return vertices.size() - 1;
    }

    private static void link(Map<Integer, Set<Integer>> neighbours, int from, int to) {
        Set<Integer> set = neighbours.get(from);
        if (set == null) {
            set = new LinkedHashSet<>();
            neighbours.put(from, set);
        }
        set.add(to);
    }
}
