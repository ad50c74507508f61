package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SampleSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SyntheticDataPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener 
{
    protected ParameterManager     generatorParams;
    protected String            generatorSection = stringTable[27];
    protected JButton           generateButton;

    protected ParameterManager     geometryParams;
    protected String            geometrySection = stringTable[54];
    protected JButton           geometryButton;

    protected ParameterManager     delayParams;
    protected String            delaySection = stringTable[24];
    protected JButton           delayButton;
    protected JButton           noiseButton;
    protected JButton           clearButton;
    protected JButton           gainButton;

    protected JButton           loadButton;
    protected JButton           saveButton;

    protected ParameterManager     displayParams;
    protected String            displaySection = stringTable[56];
    protected JButton           renderButton;

    protected MapPanel          chartPanel;
    protected SignalModel       signalModel = new SignalModel();
    protected SampleSource      sampleSource;
    protected PolygonPaintable  overlayTrace;

    private static final String[] stringTable;

    // Decodes the string table used for labels and parameter keys
    static
    {
        String[] table = new String[68];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0004';
        int pos = -1;
        setSharedArgs(null);
        int key = 22;
        boolean secondBlock = false;
        while(dataLength > 0)
        {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for(int k = 0; k < chars.length; k++)
            {
                int mask;
                switch(k % 7)
                {
                    case 0:  mask = 28;  break;
                    case 1:  mask = 54;  break;
                    case 2:  mask = 1;   break;
                    case 3:  mask = 78;  break;
                    case 4:  mask = 64;  break;
                    case 5:  mask = 124; break;
                    default: mask = 14;  break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();

            if((pos += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if(secondBlock) break;

            data = "";
            dataLength = data.length();
            chunkLength = '\u0007';
            pos = -1;
            key = 58;
            secondBlock = true;
        }
        stringTable = table;
    }

    public SyntheticDataPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {

            JTabbedPane tab1 = new JTabbedPane();

            // <editor-fold defaultstate="collapsed" desc="tab1">
            LinearLayoutWidget layout1 = LinearLayoutWidget.vert(0, null);
                {
                    int alignment = 0;
                    LinearLayoutWidget pane2 = layout1.createVertical(alignment, stringTable[58], 0);
                        generatorParams = new ParameterManager(null);
                        Parameter_Grid grid = generatorParams.create_Parameter_Grid(generatorSection, stringTable[66]);
                            grid.addRow(stringTable[25], stringTable[51], stringTable[60]);
                            grid.addRow(stringTable[7], stringTable[6], stringTable[45]);
                            grid.addRow(stringTable[13], stringTable[39], stringTable[17]);
                            grid.addRow(stringTable[28], stringTable[52], stringTable[62]);
                        pane2.addComponent(generatorParams.editor(), 0);
                        generateButton = pane2.createButton(stringTable[29], this, 0);
                }
                {
                    LinearLayoutWidget pane2 = layout1.createVertical(0, stringTable[26], 0);
                        geometryParams = new ParameterManager(null);
                        Parameter_Grid grid = geometryParams.create_Parameter_Grid(geometrySection, stringTable[10]);
                            grid.addRow(stringTable[12], stringTable[12], stringTable[33]);
                            grid.addRow(stringTable[67], stringTable[67], stringTable[8]);
                            grid.addRow(stringTable[0], stringTable[20], "");
                            grid.addRow(stringTable[2], stringTable[59], stringTable[63]);
                            grid.addRow(stringTable[18], stringTable[18], stringTable[46]);
                        pane2.addComponent(geometryParams.editor(), 0);
                        geometryButton = pane2.createButton(stringTable[48], this, 0);
                }
                {
                    LinearLayoutWidget pane2 = layout1.createVertical(0, stringTable[16], 0);
                        delayParams = new ParameterManager(null);
                        Parameter_Grid grid = delayParams.create_Parameter_Grid(delaySection, stringTable[10]);
                            grid.addRow(stringTable[44], stringTable[61], stringTable[40]);
                        pane2.addComponent(delayParams.editor(), 0);
                        delayButton = pane2.createButton(stringTable[9], this, 0);
                        noiseButton = pane2.createButton(stringTable[65], this, 0);
                }
                gainButton = layout1.createButton(stringTable[64], this, 0);
                clearButton = layout1.createButton(stringTable[38], this, 0);
                layout1.addStretch(10);
                loadButton = layout1.createButton(stringTable[49], this, 0);
                saveButton = layout1.createButton(stringTable[32], this, 0);
                layout1.addStretch(10);
            tab1.addTab(stringTable[43], layout1);
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="tab2">
            LinearLayoutWidget layout2 = LinearLayoutWidget.vert(0, null);
                {
                    int alignment = 0;
                    LinearLayoutWidget pane2 = layout2.createVertical(alignment, stringTable[5], 0);
                        displayParams = new ParameterManager(null);
                        Parameter_Grid grid = displayParams.create_Parameter_Grid(displaySection, stringTable[10]);
                            grid.addRow(stringTable[36], stringTable[31], stringTable[50]);
                            grid.addRow(stringTable[11], stringTable[3], stringTable[19]);
                        pane2.addComponent(displayParams.editor(), 0);
                        renderButton = pane2.createButton(stringTable[22], this, 0);
                }
                layout2.addStretch(10);
            tab1.addTab(stringTable[42], layout2);
            // </editor-fold>

            setLeftComponent(tab1);
            chartPanel = new MapPanel(false);
            setRightComponent(chartPanel);

            // <editor-fold defaultstate="collapsed" desc="sampleSource">
            sampleSource = new SampleSource();
            sampleSource.addListener(this);
            sampleSource.autoRedraw = true;
            // </editor-fold>

            redraw();
            bindSampleSource();
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object originator, Object info)
    {
        RefractionSession[] argArray = SyntheticDataPanel.getSharedArgs();

        try
        {

            if(originator == sampleSource)
            {
                if(sampleSource.busy) return;
                if(!sampleSource.loaded) return;

                int panelCount = sampleSource.getPointCount();
                if(sampleSource.getPointCount() < 3)
                {
                    return;
                }

                // <editor-fold defaultstate="collapsed" desc="overlayTrace">
                overlayTrace = new PolygonPaintable();
                overlayTrace.xCoords = new double[panelCount];
                overlayTrace.yCoords = new double[panelCount];
                overlayTrace.fillColor = new Color(100,100,100,100);

                for(int ii = 0; ii < panelCount; ii++)
                {
                    overlayTrace.xCoords[ii] = sampleSource.getX(ii);
                    overlayTrace.yCoords[ii] = sampleSource.getY(ii);
                    if(argArray != null) return;
                }
                // </editor-fold>
                redraw();
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void bindSampleSource()
    {
        try
        {
            PlotCanvas canvas = chartPanel.getCanvas();
            canvas.clearLayers();
            canvas.enableDrag();
            canvas.addHandler(sampleSource);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void redraw()
    {
        try
        {
            PlotCanvas canvas = chartPanel.getCanvas();
            canvas.beginUpdate();
                canvas.addLayer(signalModel, -9999);

                if(overlayTrace != null)
                {
                    canvas.addLayer(overlayTrace, -9999);
                }
            ViewTransform tx = canvas.getViewTransform();
            tx.setMode(ViewTransform.Mode.Inverted);
            canvas.endUpdate();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == loadButton)
            {
                String fileName = Tools_Chooser.getFileName();
                if(fileName == null) return;

                signalModel.load(fileName);
                redraw();
            }
            if(e.getSource() == saveButton)
            {
                String fileName = Tools_Chooser.getSaveFileName(stringTable[1]);
                if(fileName == null) return;

                signalModel.save(fileName);
                redraw();
            }
            if(e.getSource() == noiseButton)
            {
                if(overlayTrace == null) return;
                double db = delayParams.getGridDouble(delaySection, stringTable[30], 0.0, 0.0, 50.0);

                signalModel.addNoise(overlayTrace, db);
                redraw();
            }
            if(e.getSource() == delayButton)
            {
                double measuredVelocity = delayParams.getGridDouble(delaySection, stringTable[44], 0.0, 0.0, 50.0);
                signalModel.applyDelay(measuredVelocity);
                redraw();
            }
            if(e.getSource() == renderButton)
            {
                double pulseWidth_ms = displayParams.getGridDouble(displaySection, stringTable[15], 2000.0, 500.0, 5000.0);
                double fill_ms = displayParams.getGridDouble(displaySection, stringTable[53], 2000.0, 500.0, 5000.0);

                signalModel.render(stringTable[34], pulseWidth_ms, 0.001 * fill_ms, 25.0, 50.0, 1111);
                redraw();
            }
            if(e.getSource() == gainButton)
            {
                if(overlayTrace == null) return;

                    String value = JOptionPane.showInputDialog(null, stringTable[37], stringTable[57], JOptionPane.PLAIN_MESSAGE);

                    if(value == null) return;

                double multiplier = Tools_Widget.extractDouble(value, 2000.0, 1000, 6000.0);

                signalModel.applyGain(overlayTrace, multiplier);
                redraw();
            }
            if(e.getSource() == clearButton)
            {
                overlayTrace = null;
                redraw();
            }
            if(e.getSource() == geometryButton)
            {
                double startTraceX = geometryParams.getGridDouble(geometrySection, stringTable[23], 0.0, 0.0, 20000);
                double endTraceX = geometryParams.getGridDouble(geometrySection, stringTable[35], startTraceX+10, startTraceX+5, startTraceX+100000);
                double startSourceX = geometryParams.getGridDouble(geometrySection, stringTable[4], 0.0, 0.0, 6000);
                double endSourceX = geometryParams.getGridDouble(geometrySection, stringTable[14], startSourceX+10, startSourceX+10, +226000);
                double minamplitude = geometryParams.getGridDouble(geometrySection, stringTable[18], 2000.0, 1000.0, 6000);

                signalModel.setGeometry(startTraceX, endTraceX, startSourceX, endSourceX, minamplitude);
                redraw();
            }
            if(e.getSource() == generateButton)
            {
                double velocity = generatorParams.getGridDouble(generatorSection, stringTable[21], 5000.0, 1000.0, 20000.0);
                double frequency = generatorParams.getGridDouble(generatorSection, stringTable[41], 3000.0, 600.0, 20000.0);
                double length = generatorParams.getGridDouble(generatorSection, stringTable[47], 1500.0, 1000.0, 5000.0);
                double sampleRate = generatorParams.getGridDouble(generatorSection, stringTable[55], 5000.0, 1000.0, 5000.0);

                signalModel.generateSignal(velocity, frequency, length, sampleRate);
                redraw();
            }
        }
        catch(Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    private static RefractionSession[] sharedArgs;
    public static void setSharedArgs(RefractionSession[] newValue)
    {
        sharedArgs = newValue;
    }

    public static RefractionSession[] getSharedArgs()
    {
        return sharedArgs;
    }

}
