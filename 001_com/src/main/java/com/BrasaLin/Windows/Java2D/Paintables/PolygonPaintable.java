package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

/**************************************************************************************************
 * Polygon Paintable to fill a region of the window
 *
 **************************************************************************************************/
public class PolygonPaintable implements Paintable {
    public double[] xCoords;
    public double[] yCoords;
    public double cosAngle;
    protected int[] screenX = new int[3];
    protected int[] screenY = new int[3];
    public double sinAngle;
    public double queryX;
    public double queryY;
    public Color fillColor = new Color(192, 255, 192);

    /**************************************************************************************************
     * Create a new Polygon Paintable with specified coordinates
     *
     * @param x x axis coordinates
     * @param y y axis coordinates
     **************************************************************************************************/
    public PolygonPaintable(double[] x, double[] y) {
        try {
            if (x.length < 3)
                return;
            xCoords = new double[x.length];
            yCoords = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                xCoords[i] = x[i];
                yCoords[i] = y[i];
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**************************************************************************************************
     * Create a new empty Polygon Paintable
     *
     * @param n number of points in the polygon
     **************************************************************************************************/
    public PolygonPaintable(int n) {
        try {
            if (n < 3)
                return;
            xCoords = new double[n];
            yCoords = new double[n];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**************************************************************************************************
     * Create a new empty Polygon Paintable
     **************************************************************************************************/
    public PolygonPaintable() {
    }

    /**************************************************************************************************
     * Filter ensemble traces so only those within the polygon remain
     *
     * @param ensemble     source ensemble
     * @param keepStartXY  if true then remove traces outside the polygon at start (X,Y)
     * @param keepEndXY    if true then remove traces outside the polygon at end (X,Y)
     * @param keepMidpoint if true then remove traces outside the polygon at midpoint (X,Y)
     **************************************************************************************************/
    public void filterTraces(Ensemble ensemble, boolean keepStartXY, boolean keepEndXY, boolean keepMidpoint) {
        try {
            int traceStartX = ensemble.dictionary().getEntryIndex(strings[6], strings[12]);
            int traceStartY = ensemble.dictionary().getEntryIndex(strings[5], strings[4]);
            int traceEndX = ensemble.dictionary().getEntryIndex(strings[7], strings[8]);
            int traceEndY = ensemble.dictionary().getEntryIndex(strings[9], strings[3]);

            EnsembleTrace trace;
            for (int t = ensemble.traceCount() - 1; t >= 0; t--) {
                boolean remove = false;
                trace = ensemble.trace(t);

                double startX = trace.header().getDouble(traceStartX);
                double startY = trace.header().getDouble(traceStartY);
                double endX = trace.header().getDouble(traceEndX);
                double endY = trace.header().getDouble(traceEndY);
                double midX = 0.5 * (startX + endX);
                double midY = 0.5 * (startY + endY);

                if (keepStartXY)
                    if (!containsPoint(startX, startY))
                        remove = true;
                if (keepEndXY)
                    if (!containsPoint(endX, endY))
                        remove = true;
                if (keepMidpoint)
                    if (!containsPoint(midX, midY))
                        remove = true;

                if (remove)
                    ensemble.removeTrace(t);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**************************************************************************************************
     * Perform self test
     **************************************************************************************************/
    public static void selfTest() {
        try {
            final PolygonPaintable polygon = new PolygonPaintable(4);
            polygon.xCoords[0] = 0;
            polygon.yCoords[0] = 0;
            polygon.xCoords[1] = 100;
            polygon.yCoords[1] = 0;
            polygon.xCoords[2] = 100;
            polygon.yCoords[2] = 100;
            polygon.xCoords[3] = 0;
            polygon.yCoords[3] = 100;
            if (polygon.containsPoint(50, 50))
                System.out.println(strings[2]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**************************************************************************************************
     * Clear the polygon
     **************************************************************************************************/
    public void clear() {
        xCoords = null;
        yCoords = null;
    }

    /**************************************************************************************************
     * Is this polygon ready to use
     **************************************************************************************************/
    public boolean isValid() {
        if (xCoords == null || yCoords == null)
            return false;
        if (xCoords.length < 3 || yCoords.length < 3)
            return false;
        return true;
    }

    /**************************************************************************************************
     * Load project polygon paintable from disk
     *
     * @param fileName file name and path on disk
     **************************************************************************************************/
    public void load(String fileName) throws Exception {
        try {
            xCoords = null;
            yCoords = null;
            if (Tools_FileSystem.exists_file(fileName) == false)
                return;
            RandomAccessFile fileData = new RandomAccessFile(fileName, strings[11]);
            int typeId = fileData.readInt();
            if (typeId != 941854)
                throw new Exception(strings[10]);
            int version = fileData.readInt();
            if (version == 1000) {
                int n = fileData.readInt();
                if (n < 3) {
                    fileData.close();
                    return;
                }
                xCoords = new double[n];
                yCoords = new double[n];
                for (int i = 0; i < n; i++) {
                    xCoords[i] = fileData.readDouble();
                    yCoords[i] = fileData.readDouble();
                }
            }
            fileData.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**************************************************************************************************
     * Save to disk
     *
     * @param fileName file name and path on disk
     **************************************************************************************************/
    public void save(String fileName) {
        RandomAccessFile fileData;
        try {
            fileData = new RandomAccessFile(fileName, strings[1]);
            fileData.writeInt(941854);  // typeId
            int version = 1000;
            fileData.writeInt(version);

            if (version == 1000) {
                if (xCoords == null)
                    fileData.writeInt(0);
                else {
                    fileData.writeInt(xCoords.length);
                    for (int i = 0; i < xCoords.length; i++) {
                        fileData.writeDouble(xCoords[i]);
                        fileData.writeDouble(yCoords[i]);
                    }
                }
            }
            fileData.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**************************************************************************************************
     * Create a copy of this paintable
     **************************************************************************************************/
    public PolygonPaintable copy() {
        try {
            if (xCoords != null)
                return new PolygonPaintable(xCoords, yCoords);
            else
                return new PolygonPaintable();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return new PolygonPaintable();
        }
    }

    /***************************************************************************************************
     * Determine whether a point lies within this polygon
     *
     * @param x x coordinate to test
     * @param y y coordinate to test
     **************************************************************************************************/
    public boolean containsPoint(double x, double y) {
        try {
            if (xCoords == null)
                return false;

            queryX = x;
            queryY = y;

            // Coarse check
            double xMin = Double.MAX_VALUE;
            double xMax = -Double.MAX_VALUE;
            double yMin = Double.MAX_VALUE;
            double yMax = -Double.MAX_VALUE;
            double dist;
            double minDist = Double.MAX_VALUE;
            double maxDist;
            int minIndex = -9999;

            for (int i = 0; i < xCoords.length; i++) {
                xMin = Math.min(xCoords[i], xMin);
                xMax = Math.max(xCoords[i], xMax);
                yMin = Math.min(yCoords[i], yMin);
                yMax = Math.max(yCoords[i], yMax);

                dist = Math.abs(queryX - xCoords[i]) + Math.abs(queryY - yCoords[i]);
                if (dist < minDist) {
                    minIndex = i;
                    minDist = dist;
                }
            }

            double xRange = xMax - xMin;
            double yRange = yMax - yMin;
            maxDist = Math.max(xRange, yRange);

            double tolerance = 1.0E-5 * maxDist;
            if (minDist < tolerance)
                return true;

            if (y >= yMax)
                return false;
            if (y <= yMin)
                return false;
            if (x >= xMax)
                return false;
            if (x <= xMin)
                return false;

            // If it made it this far,
            // then go on to the next level
            double angle = -0.00031415558973857936;
            double deltaAngle = 0.00031415558973857936;
            cosAngle = 1.0;
            sinAngle = 0.0;

            boolean tryNextAngle = true;
            while (tryNextAngle) {
                tryNextAngle = false;
                angle += deltaAngle;
                cosAngle = Math.cos(angle);
                sinAngle = Math.sin(angle);

                // Check for a direct hit on a vertex
                for (int i = 0; i < xCoords.length; i++) {
                    if (tryNextAngle)
                        break;
                    double t = (xCoords[i] - queryX) * cosAngle + (yCoords[i] - queryY) * sinAngle;
                    if (t > 0) {
                        double xi = x + t * cosAngle;
                        double yi = y + t * sinAngle;
                        dist = Math.abs(xi - xCoords[i]) + Math.abs(yi - yCoords[i]);
                        if (dist < 1.0E-7 * maxDist)
                            tryNextAngle = true;
                    }
                }
            }

            // Test against each polygon edge
            int intersections = 0;
            for (int i = 0, j; i < xCoords.length - 1; i++) {
                j = i + 1;
                if (rayIntersectsSegment(xCoords[i], yCoords[i], xCoords[j], yCoords[j]))
                    intersections++;
            }

            if (rayIntersectsSegment(xCoords[0], yCoords[0], xCoords[xCoords.length - 1], yCoords[xCoords.length - 1]))
                intersections++;

            // Odd intersections means inside the polygon
            // Even intersections means outside the polygon
            if (intersections % 2 == 1)
                return true;
            return false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /***************************************************************************************************
     * Test if ray intersects segment in positive direction
     *
     * @param x1 		Segment X1
     * @param y1 		Segment Y1
     * @param x2 		Segment X2
     * @param y2 		Segment Y2
     **************************************************************************************************/
    protected boolean rayIntersectsSegment(double x1, double y1, double x2, double y2) {
        try {
            double denominator = sinAngle * (x2 - x1) - cosAngle * (y2 - y1);
            if (Math.abs(denominator) < 1.0E-7)
                return false;

            double t = (sinAngle * (queryX - x1) - cosAngle * (queryY - y1)) / denominator;
            if (t <= 0 || t >= 1)
                return false;

            double crossingPoint = 0;
            if (Math.abs(cosAngle) > 0.01)
                crossingPoint = (x1 - queryX + t * (x2 - x1)) / cosAngle;
            else
                crossingPoint = (y1 - queryY + t * (y2 - y1)) / sinAngle;

            if (crossingPoint > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    // Paintable methods
    /***************************************************************************************************
     * Determine whether this paintable belongs to the indicated domain
     *
     * @param type domain type
     * @return always false for this paintable
     **************************************************************************************************/
    @Override
    public boolean needsRender(int type) {
        return false;
    }

    /***************************************************************************************************
     * Provide range limit
     *
     * @param view view type
     * @return always 0 for this paintable
     **************************************************************************************************/
    @Override
    public int getPassCount(int view) {
        return 0;
    }

    /***************************************************************************************************
     *  Paint using the provided workhorse object
     *
     * @param context drawing context for the paintable's graphic properties
     * @param level   drawing level of the paintable
     **************************************************************************************************/
    @Override
    public void paint(DrawContext context, int level) {
        try {
            if (xCoords == null)
                return;

            if (xCoords.length < 2)
                return;

            if (screenY.length != xCoords.length) {
                screenY = new int[xCoords.length];
                screenX = new int[xCoords.length];
            }

            if (context.pass != 0)
                return;

            ViewTransform viewport = context.transform;
            Graphics2D dc = context.graphics;
            dc.setColor(fillColor);

            // Draw the polygon
            double a = viewport.getScaleX();
            double b = viewport.getOffsetX();
            double c = viewport.getScaleY();
            double d = viewport.getOffsetY();

            for (int i = 0; i < xCoords.length; i++) {
                screenX[i] = (int) (a * xCoords[i] + b);
                screenY[i] = (int) (c * yCoords[i] + d);
            }
            dc.fillPolygon(screenX, screenY, screenX.length);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***************************************************************************************************
     * Expand a range to include this paintable
     *
     * @param domainX Range that will be expanded on X axis
     * @param domainY Range that will be expanded on Y axis
     * @param level   user level
     **************************************************************************************************/
    @Override
    public void expandBounds(Range_Double domainX, Range_Double domainY, int level) {
        try {
            if (xCoords == null)
                return;

            domainX.expandRange(xCoords);
            domainY.expandRange(yCoords);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***************************************************************************************************
     * Expand a datatype range to include this paintable
     * 
     * @param range range entry from Paintable
     * @param level user level
     **************************************************************************************************/
    @Override
    public void expandValueRange(Range_Double range, int level) {
        return;
    }

    /**************************************************************************************************
     * Export polygon points to a column file in the project folder
     **************************************************************************************************/
    public void exportToTable() {
        try {
            Table_Memory colExport = new Table_Memory();
            int colX = colExport.column_append("", DataType.Double);
            int colY = colExport.column_append("", DataType.Double);
            for (int i = 0; i < xCoords.length; i++) {
                colExport.row_increment();
                colExport.putDouble(i, colX, xCoords[i]);
                colExport.putDouble(i, colY, yCoords[i]);
            }

            String fileName = RefractionSession.getInstance().projectPath() + strings[0];
            colExport.exportColumn(fileName);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /***************************************************************************************************
     * Paint using the provided workhorse object
     * 
     * @param context drawing context for the paintable's graphic properties
     **************************************************************************************************/
    @Override
    public void prepare(DrawContext context) {
    }

    private static int mode;
    static {
        setMode(36);
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    public static int guardValue() {
        return (getMode() == 0) ? 24 : 0;
    }


    /* Encrypted Literals */
    private static final String[] strings;
    static {
        String[] decoded = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\f';
        int key = 7;
        int position = -1;
        boolean secondPass = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 15;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                // next segment length is stored inline
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPass)
                break;
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0002';
            position = -1;
            key = 126;
            secondPass = true;
        }
        strings = decoded;
    }
}
