/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.properties;

/** One axis of a data set: its length and its logical and physical coordinates. */
public class AxisDefinition {

    private final String label, units, domain;
    private final long length, logicalOrigin, logicalDelta;
    private final double physicalOrigin, physicalDelta;

    public AxisDefinition(String label, String units, String domain, long length, long logicalOrigin,
            long logicalDelta, double physicalOrigin, double physicalDelta) {
        this.label = label;
        this.units = units;
        this.domain = domain;
        this.length = length;
        this.logicalOrigin = logicalOrigin;
        this.logicalDelta = logicalDelta;
        this.physicalOrigin = physicalOrigin;
        this.physicalDelta = physicalDelta;
    }

    public String getLabel() { return label; }
    public String getUnits() { return units; }
    public String getDomain() { return domain; }
    public long getLength() { return length; }
    public long getLogicalOrigin() { return logicalOrigin; }
    public long getLogicalDelta() { return logicalDelta; }
    public double getPhysicalOrigin() { return physicalOrigin; }
    public double getPhysicalDelta() { return physicalDelta; }
}
