package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SegyFileSplitPane extends JSplitPane
implements ActionListener, GenericObjectListener.Listener
{
protected Segy                  segy;
protected Segy_Dictionary       dictionary;

protected JSplitPane            topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
protected SegyViewWidget        traceHeaderPanel;

protected FileChooserWidget     fileNameWidget;

protected EnsembleFilePanel     bottomPanel;

private static final String     []strings;

// decode the packed string table

static
{
    String[] decoded = new String[8];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0014';
    int position = -1;
    int key = 26;
    boolean lastBlock = false;

    while (packedLength > 0)
    {
        position++;
        char[] chars = packed.substring(position,position+chunkLength).toCharArray();

        for (int C = 0; C < chars.length; C++)
        {
            int mask;
            switch (C % 7)
            {
                case 0:  mask = 69; break;
                case 1:  mask = 13; break;
                case 2:  mask = 52; break;
                case 3:  mask = 40; break;
                case 4:  mask = 80; break;
                case 5:  mask = 79; break;
                default: mask = 54; break;
            }
            chars[C] = (char)(chars[C] ^ (key ^ mask));
        }

        decoded[count++] = new String(chars).intern();

        if ((position += chunkLength) < packedLength)
        { chunkLength = packed.charAt(position); continue; }

        if (lastBlock) break;

        packed = "";
        packedLength = "".length();
        chunkLength = '\u000f';
        position = -1;
        key = 20;
        lastBlock = true;
    }

    strings = decoded;
}

public
SegyFileSplitPane(Segy segy,Segy_Dictionary dictionary)
{
super(JSplitPane.VERTICAL_SPLIT);

try
{
    this.segy = segy;
    this.dictionary = dictionary;

    topSplit.setLeftComponent(createTopLeftPanel());
    topSplit.setRightComponent(createTracePanel());
    setTopComponent(topSplit);

    bottomPanel = new EnsembleFilePanel(segy,dictionary,false);
    setBottomComponent(bottomPanel);
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

protected JComponent
createTracePanel()
{
try
{
    traceHeaderPanel = new SegyViewWidget(segy);
    traceHeaderPanel.getBroadcaster().addListener(this);
    return(traceHeaderPanel);
}
catch (Exception e) { ExceptionMonitor.add(e); return(null); }
}

protected JComponent
createTopLeftPanel()
{
try
{
    LinearLayoutWidget panel;

    panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

    fileNameWidget = new FileChooserWidget(false,true,3,strings[6],this);
    panel.addComponent(fileNameWidget,0);

    JTabbedPane tabs = new JTabbedPane();
    panel.addComponent(tabs,10);

    tabs.addTab(strings[5],new SegyDataTab(segy));
    tabs.addTab(strings[4],new SegyTextHeaderWidget(segy));
    return(panel);
}
catch (Exception e) { ExceptionMonitor.add(e); return(null); }
}

@Override  public void
actionPerformed(ActionEvent e)
{
try
{
}
catch (Exception x) { ExceptionMonitor.add(x); }
}

public void
saveFile(boolean zeroTextHeader)
{
try
{
    if (!segy.isFileOK())
    {
        JOptionPane.showMessageDialog(null,strings[3],strings[0],JOptionPane.ERROR_MESSAGE);
        return;
    }

    String outputFileName = segy.fileName()+strings[1];
    int byteCount = 3600+segy.bytesPerTrace()*20000;
    RandomAccessFile inFile = new RandomAccessFile(segy.fileName(),"");
    ByteBuffer buffer = ByteBuffer_Shared.buffer(0,byteCount+1000000);
    inFile.read(buffer.array(),0,byteCount);
    inFile.close();

    if (zeroTextHeader)
    for (int B = 0; B < 3200; B++)
    buffer.array()[B] = 0;

    RandomAccessFile outFile = new RandomAccessFile(outputFileName,strings[7]);
    outFile.write(buffer.array(),0,byteCount);
    outFile.close();

    JOptionPane.showMessageDialog(null,outputFileName,strings[2],JOptionPane.INFORMATION_MESSAGE);
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

@Override  public void
handleGenericObjectListener(Object source,Object outside)
{
try
{
    if (source == traceHeaderPanel)
    {
        dictionary.setTestData(traceHeaderPanel.getFirstTraceHeader(),
            traceHeaderPanel.getTraceIndex(),segy.binaryHeader().byteOrder);
        return;
    }

    if (source != fileNameWidget) return;

    if (outside != null)
    if (outside instanceof String)
    {
        String key = (String)outside;

        if (key.equalsIgnoreCase(FileChooserWidget.exportKey))
        { saveFile(true); return; }
        else
        if (key.equalsIgnoreCase(FileChooserWidget.snapshotKey))
        { saveFile(false); return; }
    }

    segy.setFileName(fileNameWidget.getPath());
}
catch (Exception e) { ExceptionMonitor.add(e); }
}

}
