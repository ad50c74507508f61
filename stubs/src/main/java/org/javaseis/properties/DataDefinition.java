/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.properties;

/** How the traces are stored: data type, sample format and byte order, as the file properties name them. */
public class DataDefinition {

    private final String dataType, traceFormat, byteOrder;

    public DataDefinition(String dataType, String traceFormat, String byteOrder) {
        this.dataType = dataType;
        this.traceFormat = traceFormat;
        this.byteOrder = byteOrder;
    }

    public String getDataTypeString() { return dataType; }
    public String getTraceFormatString() { return traceFormat; }
    public String getByteOrderString() { return byteOrder; }
}
