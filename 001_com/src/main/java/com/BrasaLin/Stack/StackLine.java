package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The analysis locations of one stack of the {@link StackLibrary}: the map points (x, y in project coordinates)
 * where the stack panel gathers traces and stacks them. One of them is the selected {@link #location} (null
 * while none is). Drawn on the basemap as a layer; the points are picked and removed with pixel positions of the
 * plot it was last drawn in.
 */
public class StackLine implements Paintable {

    /** pixels around a point within which a click selects or removes it */
    public static final int PICK_RADIUS = 8;

    protected final ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
    /** the selected location, one of the points; null when none is selected */
    public Point2D.Double location;
    /** the transform of the plot the line was last drawn in: turns pixel positions into map positions */
    protected ViewTransform transform;
    protected boolean changed = true;

    public int size() {
        return points.size();
    }

    public Point2D.Double get(int index) {
        return points.get(index);
    }

    /** adds a location (x, y) */
    public void add(double x, double y) {
        points.add(new Point2D.Double(x, y));
        changed = true;
    }

    /** the index of the point nearest to the map position, or -1 without points */
    public int nearest(double x, double y) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).distanceSq(x, y);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** the index of the point drawn within {@link #PICK_RADIUS} pixels of the pixel position, or -1 */
    protected int pointAtPixel(int px, int py) {
        if (transform == null)
            return -1;
        int best = -1;
        double bestDistance = PICK_RADIUS * PICK_RADIUS;
        for (int i = 0; i < points.size(); i++) {
            Point2D.Double p = points.get(i);
            double dx = transform.toPixelXDouble(p.x) - px, dy = transform.toPixelYDouble(p.y) - py;
            double d = dx * dx + dy * dy;
            if (d <= bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Selects the location at the pixel position of the plot: the point drawn there, or a new point placed there
     * when none is near. False (nothing selected) before the line was drawn.
     */
    public boolean selectAt(int px, int py) {
        if (transform == null)
            return false;
        int index = pointAtPixel(px, py);
        if (index < 0) {
            add(transform.toLogicalX(px), transform.toLogicalY(py));
            index = points.size() - 1;
        }
        location = points.get(index);
        changed = true;
        return true;
    }

    /** removes the point drawn at the pixel position; the selection goes with it when it was that point */
    public void removePoint(int px, int py) {
        int index = pointAtPixel(px, py);
        if (index < 0)
            return;
        Point2D.Double removed = points.remove(index);
        if (removed == location)
            location = null;
        changed = true;
    }

    /**
     * Adds the locations of a text file: one point a line, x and y as the first two numbers (separated by blanks,
     * tabs, commas or semicolons); lines without two numbers (headers, comments) are skipped. Returns the number
     * of points added.
     */
    public int importFile(String fileName) throws Exception {
        int added = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("[\\s,;]+");
                if (parts.length < 2)
                    continue;
                try {
                    double x = Double.parseDouble(parts[0]);
                    double y = Double.parseDouble(parts[1]);
                    add(x, y);
                    added++;
                } catch (NumberFormatException e) {
                    // not a point line
                }
            }
        }
        return added;
    }

    /** writes the points as "x y" lines; the selected one is marked with a third column 1 */
    public void write(File file) throws Exception {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            for (Point2D.Double p : points)
                out.println(p.x + " " + p.y + (p == location ? " 1" : " 0"));
        }
    }

    /** reads what {@link #write} wrote (points replaced) */
    public void read(File file) throws Exception {
        points.clear();
        location = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2)
                    continue;
                add(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                if (parts.length > 2 && parts[2].equals("1"))
                    location = points.get(points.size() - 1);
            }
        }
        changed = true;
    }

    // Paintable

    @Override
    public boolean needsRender(int layer) {
        return changed;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
        transform = context.transform;
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            transform = context.transform;
            Graphics2D g = context.graphics;
            for (Point2D.Double p : points) {
                int x = transform.toPixelX(p.x), y = transform.toPixelY(p.y);
                boolean selected = p == location;
                int r = selected ? 6 : 4;
                g.setColor(selected ? Color.RED : Color.BLUE);
                g.fillOval(x - r, y - r, 2 * r, 2 * r);
            }
            changed = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        for (Point2D.Double p : points) {
            xRange.expandRange(p.x);
            yRange.expandRange(p.y);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
    }
}
