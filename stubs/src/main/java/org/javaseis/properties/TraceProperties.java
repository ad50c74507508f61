/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.properties;

/** The trace header properties of a data set, in the order of the file. */
public class TraceProperties {

    private final PropertyDescription[] properties;

    public TraceProperties(PropertyDescription[] properties) {
        this.properties = properties.clone();
    }

    public PropertyDescription[] getTraceProperties() {
        return properties.clone();
    }
}
