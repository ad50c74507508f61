/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.grid;

import org.javaseis.properties.AxisDefinition;

/**
 * The axes of a data set. Axis 0 runs along the samples of a trace, 1 over the traces of a frame, 2 over the
 * frames of a volume, 3 over the volumes of a hypercube and 4 over hypercubes; counts of missing axes are 1.
 */
public class GridDefinition {

    private final AxisDefinition[] axes;

    public GridDefinition(AxisDefinition[] axes) {
        this.axes = axes.clone();
    }

    public int getNumDimensions() { return axes.length; }

    /** @throws IndexOutOfBoundsException for an axis the data set does not have */
    public AxisDefinition getAxis(int index) { return axes[index]; }

    private long lengthOr1(int index) { return index < axes.length ? axes[index].getLength() : 1; }

    public long getNumSamplesPerTrace() { return lengthOr1(0); }
    public long getNumTracesPerFrame() { return lengthOr1(1); }
    public long getNumFramesPerVolume() { return lengthOr1(2); }
    public long getNumVolumesPerHypercube() { return lengthOr1(3); }

    public String getAxisLabelString(int index) { return axes[index].getLabel(); }
    public String getAxisUnitsString(int index) { return axes[index].getUnits(); }
    public String getAxisDomainString(int index) { return axes[index].getDomain(); }
    public long getAxisLength(int index) { return axes[index].getLength(); }
    public long getAxisLogicalOrigin(int index) { return axes[index].getLogicalOrigin(); }
    public long getAxisLogicalDelta(int index) { return axes[index].getLogicalDelta(); }
    public double getAxisPhysicalOrigin(int index) { return axes[index].getPhysicalOrigin(); }
    public double getAxisPhysicalDelta(int index) { return axes[index].getPhysicalDelta(); }
}
