/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.properties;

/** One trace header property: label, description, value format, count of values and byte offset in the header. */
public class PropertyDescription {

    private final String label, description, format;
    private final int count, offset;

    public PropertyDescription(String label, String description, String format, int count, int offset) {
        this.label = label;
        this.description = description;
        this.format = format;
        this.count = count;
        this.offset = offset;
    }

    public String getLabel() { return label; }
    public String getDescription() { return description; }
    public String getFormatString() { return format; }
    public int getCount() { return count; }
    public int getOffset() { return offset; }
}
