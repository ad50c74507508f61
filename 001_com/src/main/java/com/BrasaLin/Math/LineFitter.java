/*
 * Accumulates running sums of the points, fits their principal axis, then projects further points
 * onto it. The order is addPoint for every point, then fit, then project. The sums persist, so
 * points added after a fit only count at the next fit.
 */
package com.BrasaLin.Math;

/**
 * Straight line through a cloud of map points (orthogonal least squares: the principal axis through their centre),
 * written as y = slope * x + intercept, and the projection of points onto it.
 */
public class LineFitter {

    public double slope;
    public double intercept;
    /** Of the last projected point: its distance along the line from the foot of the first point added. */
    public double distanceAlongLine;
    public double projectedX;
    public double projectedY;

    private double sumX, sumY, sumXX, sumYY, sumXY;
    private int count;
    private double firstX, firstY;
    private double centreX, centreY, directionX = 1, directionY;
    private double originAlong;

    public void addPoint(double x, double y) {
        if (count == 0) {
            firstX = x;
            firstY = y;
        }
        count++;
        sumX += x;
        sumY += y;
        sumXX += x * x;
        sumYY += y * y;
        sumXY += x * y;
    }

    /** Fits the line through the points added so far. */
    public void fit() {
        if (count == 0) return;
        centreX = sumX / count;
        centreY = sumY / count;
        double sxx = sumXX / count - centreX * centreX;
        double syy = sumYY / count - centreY * centreY;
        double sxy = sumXY / count - centreX * centreY;
        // Half the angle of (2 sxy, sxx - syy) is the direction of largest spread. For example,
        // (0,0), (1,1) and (2,2) give centre (1,1), sxx = syy = sxy = 2/3, angle pi/4, slope 1 and
        // intercept 0.
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        directionX = Math.cos(angle);
        directionY = Math.sin(angle);
        // A vertical line has no finite slope, so MAX_VALUE marks it, while directionX and
        // directionY still carry the line for project.
        slope = (Math.abs(directionX) < 1e-12) ? Double.MAX_VALUE : directionY / directionX;
        intercept = centreY - slope * centreX;
        // In the example above, the first point lies at -1.414 along the axis, so project(2, 2)
        // gives along 1.414 and distanceAlongLine 2.828.
        originAlong = (firstX - centreX) * directionX + (firstY - centreY) * directionY;
    }

    /** Projects a point onto the line: sets projectedX/Y and distanceAlongLine. */
    public void project(double x, double y) {
        double along = (x - centreX) * directionX + (y - centreY) * directionY;
        projectedX = centreX + along * directionX;
        projectedY = centreY + along * directionY;
        distanceAlongLine = along - originAlong;
    }
}
