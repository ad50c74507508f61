package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.FitModelOne;
import com.BrasaLin.Math.FitModelThree;
import com.BrasaLin.Math.InterpolatedSurface;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RegressionSplitPane extends JSplitPane
  implements ActionListener, GenericObjectListener. Listener, Messenger. Listener, ItemListener, ApplicationFrame
{
  protected ComboStringListWrapper  tableList                = new ComboStringListWrapper();
  protected JButton                 reloadButton;
  protected ComboStringListWrapper  xColumnList              = new ComboStringListWrapper();
  protected ComboStringListWrapper  yColumnList              = new ComboStringListWrapper();
  protected ComboStringListWrapper  zColumnList              = new ComboStringListWrapper();
  protected JTextField              offsetField              = new JTextField("");
  protected JTextField              widthField               = new JTextField(strings[24]);
  protected JTextField              sampleField              = new JTextField(strings[23]);
  protected JTextField              stepField                = new JTextField(strings[14]);
  protected MapPanel                chartPanel               = new MapPanel(true);
  protected JButton                 fitOneButton;
  protected JButton                 fitTwoButton;
  protected JButton                 fitThreeButton;
  
  protected Range_Double            xRange                   = new Range_Double();
  protected Range_Double            yRange                   = new Range_Double();
  protected double[]                xValues                  = null;
  protected double[]                yValues                  = null;
  protected double[]                zValues                  = null;
  
  protected FitModelOne             fitterOne                = null;
  protected InterpolatedSurface     fitterTwo                = null;
  protected FitModelThree           fitterThree              = null;
  
  @Override
  public String getTitle()
  {
    return strings[7];
  }

  @Override
  public String getSubtitle()
  {
    return strings[25];
  }

  @Override
  public String getDescription()
  {
    return strings[19];
  }

  @Override
  public boolean isClosable()
  {
    return true;
  }
  
  public RegressionSplitPane()
  {
    super(JSplitPane.HORIZONTAL_SPLIT);

    try {
      this.setRightComponent(chartPanel);
      this.setLeftComponent(createLeftPanel());
      
      Messenger.singleton().addListener(this);
      reloadTables();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
    
  }
  
  public JComponent createLeftPanel()
  {
    try {
      LinearLayoutWidget topVert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      LinearLayoutWidget vert = topVert.createVertical(0, strings[11], 0);
      vert.addComponent(tableList, 0);
      tableList.listener().addListener(this);
      reloadButton = vert.createButton(strings[22], this, 0);
      
      GridLayoutWidget gridLayout = topVert.createGridLayoutWidget(0, strings[8], 0);
      int rowId = 0;
      gridLayout.addSimple(rowId++, new JLabel(strings[16]), xColumnList);
      gridLayout.addSimple(rowId++, new JLabel(strings[3]), yColumnList);
      gridLayout.addSimple(rowId++, new JLabel(strings[12]), zColumnList);
      gridLayout.addSimple(rowId++, new JLabel(strings[26]), stepField);
      xColumnList.listener().addListener(this);
      yColumnList.listener().addListener(this);
      zColumnList.listener().addListener(this);
      xColumnList.setPreferredSelected("");
      yColumnList.setPreferredSelected("");
      zColumnList.setPreferredSelected(strings[17]);
      
      JTabbedPane tabPane = new JTabbedPane();
      
      fitOneButton = new JButton(strings[0]);
      fitOneButton.addActionListener(this);
      gridLayout = new GridLayoutWidget(0, null);
      rowId = 0;
      gridLayout.addSimple(rowId++, new JLabel(strings[13]), offsetField);
      gridLayout.addSimple(rowId++, new JLabel(strings[21]), widthField);
      gridLayout.addSimple(rowId++, new JLabel(strings[9]), sampleField);
      gridLayout.addSimple(rowId++, new JLabel(" "), fitOneButton);
      tabPane.addTab(strings[15], gridLayout);
      
      vert = topVert.createVertical(0, null, 0);
      fitTwoButton = vert.createButton(strings[20], this, 0);
      vert.addStretch(10);
      tabPane.addTab(strings[1], vert);
      
      vert = topVert.createVertical(0, null, 0);
      fitThreeButton = vert.createButton(strings[10], this, 0);
      vert.addStretch(10);
      tabPane.addTab(strings[4], vert);
      
      
      topVert.addComponent(tabPane, 0);
      topVert.addStretch(10);
      return topVert;
    }
    catch(Exception E) {
      ExceptionMonitor.add(E);
      return null;
    }
  }
  
  protected void reloadTables()
  {
    try {
      RefractionSession I = RefractionSession.getInstance();
      DatabaseConnection C = I.getDatabase();
      ArrayList<String> names = C. getTableNames();
      tableList. setStringArray(names);
      updateColumnLists();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }

  protected void updateColumnLists()
  {
    try {
      RefractionSession I = RefractionSession.getInstance();
      DatabaseConnection C = I.getDatabase();
      ArrayList<String> names = C. getTableNames();
      if(names.size() < 1) {
        xColumnList. setStringArray(new ArrayList<String>());
        yColumnList. setStringArray(new ArrayList<String>());
        zColumnList. setStringArray(new ArrayList<String>());
        return;
      }
      
      String s = tableList. getSelectedString();
      ArrayList<String> cols = C.getColumnNames(s);
      xColumnList. setStringArray(cols);
      yColumnList. setStringArray(cols);
      zColumnList. setStringArray(cols);
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void redrawChart()
  {
    try {
      PlotCanvas canvas = chartPanel. getCanvas();
      try {
        canvas.clearLayers();
        if(fitterOne != null) {
          chartPanel.setTitle(strings[2]);
          canvas.addLayer(fitterOne, -9999);
        }
      } finally {}
      try {
        if(fitterTwo != null) {
          chartPanel.setTitle(strings[5]);
          canvas.addLayer(fitterTwo, -9999);
        }
      } finally {}
      try {
        if(fitterThree != null) {
          chartPanel.setTitle(strings[18]);
          canvas.addLayer(fitterThree, -9999);
        }
      } finally {}
      canvas.getViewTransform(). setMode(ViewTransform.Mode.Basemap);
      canvas.redraw();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void loadData()
  {
    try {
      xRange.clearRange();
      yRange.clearRange();
      xValues = null;
      yValues = null;
      zValues = null;
      
      RefractionSession R = RefractionSession.getInstance();
      String table = tableList.getSelectedString();
      String xcol = xColumnList. getSelectedString();
      String ycol = yColumnList. getSelectedString();
      String zcol = zColumnList. getSelectedString();
      String sql = String.format(strings[6], table);
      DatabaseConnection conn = R.getDatabase();
      Table_Abstract baseTable = conn.queryTable(table, sql, Pecos.ALL_ROWS);
      
      ArrayList<Integer> rowList = new ArrayList<Integer>();
      int xdex = baseTable.column_indexOfColumn(xcol);
      int ydex = baseTable.column_indexOfColumn(ycol);
      int zdex = baseTable.column_indexOfColumn(zcol);
      for(int i = 0; i < baseTable.row_count(); ++i) {
        String xs = baseTable. getString(i, xdex);
        String ys = baseTable. getString(i, ydex);
        String zs = baseTable. getString(i, zdex);
        
        // Test for parsability.
        boolean valid = xs.length() > 0 && ys.length() > 0 && zs.length() > 0;
        try {
          double dummy = Double.parseDouble(xs);
          dummy = Double.parseDouble(ys);
          dummy = Double.parseDouble(zs);
          valid = true;
        }
        catch(Exception E) { valid = false; }
        if(valid)
          rowList.add(new Integer(i));
      }
      
      // If there are absolutely no rows in the list, there's no
      // point in continuing.
      if(rowList.size() < 1)
        return;
      
      xValues = new double[rowList.size()];
      yValues = new double[rowList.size()];
      zValues = new double[rowList.size()];
      
      int i = 0;
      for(Integer ii: rowList) {
        int row = ii. intValue();
        xValues[i] = baseTable. getDouble(row, xdex);
        yValues[i] = baseTable. getDouble(row, ydex);
        zValues[i] = baseTable. getDouble(row, zdex);
        xRange.expandRange(xValues[i]);
        yRange.expandRange(yValues[i]);
        ++i;
      }
      
      xRange.addPercentBuffer(10.0);
      yRange.addPercentBuffer(10.0);
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void runFitThree()
  {
    try {
      clearFitters();
      loadData();
      if(xValues == null)
        return;
      fitterThree = new FitModelThree();
      fitterThree. enabled = true;
      fitterThree. setData(xValues, yValues, zValues);
      double spacing = Tools_Widget.extractDouble(stepField, 100.0, 20.0, 2000.0);
      fitterThree. compute(2000.0, spacing, true);
      redrawChart();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void runFitTwo()
  {
    try {
      clearFitters();
      loadData();
      if(xValues == null)
        return;
      fitterTwo = new InterpolatedSurface();
      fitterTwo. setData(xValues, yValues, zValues);
      double spacing = Tools_Widget.extractDouble(stepField, 100.0, 20.0, 2000.0);
      fitterTwo. buildGridPadded(2000.0, spacing);
      redrawChart();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void runFitOne()
  {
    try {
      clearFitters();
      loadData();
      double spacing = Tools_Widget.extractDouble(stepField, 100.0, 20.0, 2000.0);
      if(xValues == null)
        return;
      fitterOne = new FitModelOne();
      fitterOne. setData(xValues, yValues, zValues);
      double offset = Tools_Widget.extractDouble(offsetField, 0.0, 0.0, 100.0);
      double width = Tools_Widget.extractDouble(widthField, 10.0, 1.0, 100.0);
      double sample = Tools_Widget.extractDouble(sampleField, 100.0, 1.0, 50000.0);
      fitterOne. setParameters(offset, width, sample);
      fitterOne. buildGridPadded(2000.0, spacing);
      redrawChart();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  protected void clearFitters()
  {
    fitterOne = null;
    fitterTwo = null;
    fitterThree = null;
  }
  
  public void handleMessenger(Messenger. Message that, Object source, Object param)
  { }
  
  public void handleGenericObjectListener(Object that, Object param)
  { 
    try {
      if(that == tableList)
        updateColumnLists();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  @Override
  public void itemStateChanged(ItemEvent e)
  { }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try {
      if(e.getSource() == reloadButton)
        reloadTables();
      else if(e.getSource() == fitTwoButton)
        runFitTwo();
      else if(e.getSource() == fitThreeButton)
        runFitThree();
      else if(e.getSource() == fitOneButton)
        runFitOne();
    }
    catch(Exception E) { ExceptionMonitor.add(E); }
  }
  
  private static final String strings[];

  // Entries are stored masked, each preceded by its length character.
  static {
    String[] decoded = new String[27];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\u0005';
    int key = 48;
    boolean secondBlock = false;
    int pos = -1;
    while(dataLength > 0) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      for(int n = 0; n < chars.length; n++) {
        int mask;
        switch(n % 7) {
          case 0: mask = 38; break;
          case 1: mask = 81; break;
          case 2: mask = 5; break;
          case 3: mask = 64; break;
          case 4: mask = 68; break;
          case 5: mask = 49; break;
          default: mask = 44; break;
        }
        chars[n] = (char) (chars[n] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if(pos < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if(secondBlock)
        break;
      secondBlock = true;
      data = "";
      dataLength = data.length();
      chunkLength = '\u0012';
      key = 117;
      pos = -1;
    }
    strings = decoded;
  }
}
