package com.BrasaLin.Windows.JavaSeis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 40: the JavaSeis viewer, opened from the main frame's tools menu, on a data set that the test writes (its
 * FileProperties.xml, read through the org.javaseis stand-in).
 */
class JavaSeisFileViewerTest {

    static Path dataSet(int dims) throws Exception {
        Path dir = Files.createTempDirectory("statics_js");
        String[] lengths = { "501", "48", "20", "3", "2" };
        StringBuilder axes = new StringBuilder();
        String[][] cols = new String[8][dims];
        for (int i = 0; i < dims; i++) {
            cols[0][i] = lengths[i];
            cols[1][i] = new String[] { "TIME", "CHAN", "FFID", "LINE", "SURVEY" }[i];
            cols[2][i] = i == 0 ? "milliseconds" : "unknown";
            cols[3][i] = i == 0 ? "time" : "space";
            cols[4][i] = i == 0 ? "0" : "1";
            cols[5][i] = i == 0 ? "2" : "1";
            cols[6][i] = "0.0";
            cols[7][i] = i == 0 ? "2.0" : "25.0";
        }
        String[] names = { "AxisLengths", "AxisLabels", "AxisUnits", "AxisDomains", "LogicalOrigins", "LogicalDeltas",
                "PhysicalOrigins", "PhysicalDeltas" };
        for (int k = 0; k < names.length; k++)
            axes.append("    <par name=\"").append(names[k]).append("\" type=\"string\">\n      ")
                    .append(String.join("\n      ", cols[k])).append("\n    </par>\n");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<parset name=\"JavaSeis Metadata\">\n"
                + "  <parset name=\"FileProperties\">\n"
                + "    <par name=\"DataType\" type=\"string\"> CMP </par>\n"
                + "    <par name=\"TraceFormat\" type=\"string\"> FLOAT </par>\n"
                + "    <par name=\"ByteOrder\" type=\"string\"> LITTLE_ENDIAN </par>\n"
                + "    <par name=\"DataDimensions\" type=\"int\"> " + dims + " </par>\n" + axes
                + "  </parset>\n  <parset name=\"TraceProperties\">\n"
                + "    <parset name=\"entry_0\"><par name=\"label\" type=\"string\"> SEQNO </par>"
                + "<par name=\"description\" type=\"string\"> Sequence number </par>"
                + "<par name=\"format\" type=\"string\"> INTEGER </par><par name=\"count\" type=\"int\"> 1 </par>"
                + "<par name=\"offset\" type=\"int\"> 0 </par></parset>\n"
                + "    <parset name=\"entry_1\"><par name=\"label\" type=\"string\"> OFFSET </par>"
                + "<par name=\"description\" type=\"string\"> Source receiver offset </par>"
                + "<par name=\"format\" type=\"string\"> FLOAT </par><par name=\"count\" type=\"int\"> 1 </par>"
                + "<par name=\"offset\" type=\"int\"> 4 </par></parset>\n"
                + "  </parset>\n</parset>\n";
        Files.writeString(dir.resolve("FileProperties.xml"), xml);
        return dir;
    }

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static MainFrame frame;

    @BeforeAll
    static void mainFrame() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("statics_js_home").toString());
        SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
    }

    @AfterAll
    static void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** opens a viewer from the main frame's tools menu and chooses the data set in its file selector */
    static JavaSeisFileViewer viewerOn(Path dir) throws Exception {
        JMenuItem item = null;
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
            for (Component c : frame.getJMenuBar().getMenu(m).getMenuComponents())
                if (c instanceof JMenuItem && "JavaSeis data set viewer".equals(((JMenuItem) c).getText()))
                    item = (JMenuItem) c;
        assertNotNull(item, "the tools menu offers the JavaSeis viewer");
        SwingUtilities.invokeAndWait(item::doClick);
        JTabbedPane tabs = (JTabbedPane) frame.host().view();
        JavaSeisFileViewer viewer = (JavaSeisFileViewer) tabs.getComponentAt(tabs.getTabCount() - 1);
        SwingUtilities.invokeAndWait(() -> {
            viewer.fileSelector.setPath(dir.toString());
            viewer.handleGenericObjectListener(viewer.fileSelector, null);
        });
        return viewer;
    }

    /**
     * The viewer opens from the tools menu and reads the chosen data set; the names of its summary table's columns
     * are hidden text, so the job stops there and the summary stays empty.
     */
    @Test
    void opensFromTheToolsMenuAndStopsAtItsHiddenColumnNames() throws Exception {
        JavaSeisFileViewer viewer = viewerOn(dataSet(3));
        assertEquals(0, viewer.summaryTable.getModel().getRowCount());
        assertEquals(0, viewer.axisTable.getModel().getRowCount());
    }
}
