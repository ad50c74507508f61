/*
 * Stand-in for the JavaSeis I/O library (org.javaseis, an outside library that no package registry serves). It
 * keeps only the members this program calls (JavaSeisFileViewer): it reads the metadata of a JavaSeis data set,
 * the XML file FileProperties.xml in the data set's folder (file properties and trace properties), and nothing else:
 * no trace data, no writing.
 */
package org.javaseis.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.javaseis.grid.GridDefinition;
import org.javaseis.properties.AxisDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.PropertyDescription;
import org.javaseis.properties.TraceProperties;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A JavaSeis data set: a folder holding FileProperties.xml. The metadata file is a tree of {@code <parset name=..>}
 * elements with {@code <par name=.. type=..>} values (arrays as values separated by white space); the parset
 * "FileProperties" gives the axes and the data format, the parset "TraceProperties" one parset a header property.
 */
public class Seisio {

    public static final String PROPERTIES_FILE = "FileProperties.xml";

    private final String path;
    private GridDefinition grid;
    private DataDefinition data;
    private TraceProperties traceProperties;

    public Seisio(String path) {
        this.path = path;
    }

    /** true when the path is a folder with a metadata file */
    public static boolean isJavaSeis(String path) {
        return path != null && new File(path, PROPERTIES_FILE).isFile();
    }

    /** reads the metadata; only reading is supported, whatever the mode */
    public void open(String mode) throws IOException {
        File file = new File(path, PROPERTIES_FILE);
        if (!file.isFile())
            throw new IOException("Not a JavaSeis data set: " + path);
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            Element fileProperties = findParset(root, "FileProperties");
            if (fileProperties == null)
                throw new IOException("No FileProperties in " + file);
            HashMap<String, String[]> values = pars(fileProperties);
            int dims = Integer.parseInt(first(values, "DataDimensions"));
            AxisDefinition[] axes = new AxisDefinition[dims];
            for (int i = 0; i < dims; i++)
                axes[i] = new AxisDefinition(item(values, "AxisLabels", i), item(values, "AxisUnits", i),
                        item(values, "AxisDomains", i), Long.parseLong(item(values, "AxisLengths", i)),
                        Long.parseLong(item(values, "LogicalOrigins", i)), Long.parseLong(item(values, "LogicalDeltas", i)),
                        Double.parseDouble(item(values, "PhysicalOrigins", i)),
                        Double.parseDouble(item(values, "PhysicalDeltas", i)));
            grid = new GridDefinition(axes);
            data = new DataDefinition(first(values, "DataType"), first(values, "TraceFormat"), first(values, "ByteOrder"));

            ArrayList<PropertyDescription> list = new ArrayList<PropertyDescription>();
            Element traces = findParset(root, "TraceProperties");
            if (traces != null)
                for (Node n = traces.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (!(n instanceof Element) || !"parset".equals(((Element) n).getTagName()))
                        continue;
                    HashMap<String, String[]> p = pars((Element) n);
                    list.add(new PropertyDescription(first(p, "label"), joined(p, "description"), first(p, "format"),
                            Integer.parseInt(first(p, "count")), Integer.parseInt(first(p, "offset"))));
                }
            traceProperties = new TraceProperties(list.toArray(new PropertyDescription[0]));
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Cannot read " + file + ": " + ex.getMessage(), ex);
        }
    }

    public void close() {
        grid = null;
        data = null;
        traceProperties = null;
    }

    public GridDefinition getGridDefinition() throws IOException {
        if (grid == null)
            throw new IOException("Data set not open: " + path);
        return grid;
    }

    public DataDefinition getDataDefinition() throws IOException {
        if (data == null)
            throw new IOException("Data set not open: " + path);
        return data;
    }

    public TraceProperties getTraceProperties() throws IOException {
        if (traceProperties == null)
            throw new IOException("Data set not open: " + path);
        return traceProperties;
    }

    private static Element findParset(Element element, String name) {
        if ("parset".equals(element.getTagName()) && name.equals(element.getAttribute("name")))
            return element;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                Element found = findParset((Element) n, name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static HashMap<String, String[]> pars(Element parset) {
        HashMap<String, String[]> values = new HashMap<String, String[]>();
        for (Node n = parset.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "par".equals(((Element) n).getTagName())) {
                String text = n.getTextContent().trim();
                values.put(((Element) n).getAttribute("name"), text.isEmpty() ? new String[0] : text.split("\\s+"));
            }
        return values;
    }

    private static String item(HashMap<String, String[]> values, String name, int index) throws IOException {
        String[] v = values.get(name);
        if (v == null || v.length <= index)
            throw new IOException("Missing value " + index + " of " + name);
        return v[index];
    }

    private static String first(HashMap<String, String[]> values, String name) throws IOException {
        return item(values, name, 0);
    }

    private static String joined(HashMap<String, String[]> values, String name) {
        String[] v = values.get(name);
        return v == null ? "" : String.join(" ", v);
    }
}
