package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Math.LinearVelocityModel;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class RebinPanel extends JPanel implements ActionListener, GenericObjectListener.Listener 
{

//==[ Members ]====================================================================================

protected MapPanel plotPanel = new MapPanel(false);
protected PointerState pointerState = new PointerState();
protected PointLayer shotPaintable = new PointLayer();
protected PointLayer receiverPaintable = new PointLayer();
protected JButton applyButton, cancelButton, rebuildButton, statsButton;
protected JProgressBar progressBar = new JProgressBar();
protected boolean interactive;
protected boolean advancedMode;
protected Grid3D_Conversion binGrid;
protected VelocityModel velocityModel;
protected WeakReference<PageListener> listenerRef;

protected Timer timer = new Timer(300, this);
protected int tickCount = 0;

private static final String[] strings;

// Decodes the packed string table in two passes with different keys.
static
{
  String[] decoded = new String[43];
  int count = 0;
  String encoded = "";
  int length = encoded.length();
  char chunkLength = '\u0006';
  int position = -1;
  int key = 52;
  boolean secondPass = false;

  while(length > 0)
  {
    position++;
    char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

    for(int index = 0; index < chars.length; index++)
    {
      int mask;
      switch(index % 7)
      {
        case 0:  mask = 81;  break;
        case 1:  mask = 8;   break;
        case 2:  mask = 10;  break;
        case 3:  mask = 51;  break;
        case 4:  mask = 63;  break;
        case 5:  mask = 123; break;
        default: mask = 14;  break;
      }
      chars[index] = (char)(chars[index] ^ (key ^ mask));
    }

    decoded[count++] = new String(chars).intern();

    if((position += chunkLength) < length)
    {
      chunkLength = encoded.charAt(position);
      continue;
    }

    if(secondPass) break;

    encoded = "";
    length = encoded.length();
    chunkLength = '\u0006';
    position = -1;
    key = 82;
    secondPass = true;
  }

  strings = decoded;
}

//==[ Events & Listeners ]=========================================================================

public static interface PageListener 
{
  void onCancel(RebinPanel page);
  void onComplete(RebinPanel page);
}

//=================================================================================================

public RebinPanel(boolean isUserInteractive, PageListener listener, boolean startTimer)
{
try
{  
  if(listener != null) listenerRef = new WeakReference<>(listener);

  advancedMode = RefractionSession.getInstance().isAdvanced();
  interactive = isUserInteractive;

  plotPanel.setAxesVisible(false, false);
  
  binGrid = RefractionSession.getInstance().getGrid3D().clone();

  RefractionUtils.applyBinGrid(binGrid);

  velocityModel = RefractionSession.getInstance().getVelocityModel().clone();

  LinearLayoutWidget locLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

  if(interactive) cancelButton = locLayout.createButton(strings[41], this, 0);

  if(RefractionSession.getInstance().isAdvanced())
  {
    rebuildButton = locLayout.createButton(strings[21], this, 0);
    statsButton = locLayout.createButton(strings[29], this, 0);
  }

  applyButton = locLayout.createButton(strings[32], this, 0);

  locLayout.addComponent(progressBar, 10);

  JLabel locLabel = new JLabel(strings[26], SwingConstants.CENTER);
  locLabel.setBorder(BorderFactory.createRaisedBevelBorder());
  setLayout(new BorderLayout());
  
  add(locLabel, strings[33]);
  add(plotPanel, strings[27]);
  add(locLayout, strings[4]);

  RefractionSession locSession = RefractionSession.getInstance();
  shotPaintable.setTable(locSession.shotTable());
  shotPaintable.visible = false;
  shotPaintable.symbolSize = 3;
  shotPaintable.color = Color.RED;
  shotPaintable.symbol = Java2D_PointSymbol.X;
  shotPaintable.setLabelColumn(strings[19]); 
  shotPaintable.setIdColumn(strings[1]);    


  receiverPaintable.setTable(locSession.receiverTable());
  receiverPaintable.visible = false;
  receiverPaintable.symbolSize = 3;
  receiverPaintable.color = Color.BLUE;
  receiverPaintable.symbol = Java2D_PointSymbol.Plus;
  receiverPaintable.setLabelColumn(strings[19]);
  receiverPaintable.setIdColumn(strings[1]);

  plotPanel.getCanvas().clearLayers();
  plotPanel.getCanvas().addHandler(pointerState);
  pointerState.addListener(this);

  redrawPlots();
  
  if(startTimer) timer.start();
 

} catch(Exception e) { ExceptionMonitor.add(e); }
}

//=================================================================================================

protected void redrawPlots()
{
try
{
  PlotCanvas locCanvas = plotPanel.getCanvas();

  locCanvas.clearLayers();
  if(advancedMode)
  {
    Guard guardLayer = new Guard(binGrid);
    guardLayer.visible = false;
    guardLayer.filled = true;
    locCanvas.addLayer(guardLayer, -9999);
  }

  locCanvas.addLayer(receiverPaintable, -9999);
  locCanvas.addLayer(shotPaintable, -9999);
  locCanvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
  locCanvas.redraw();

} catch(Exception e) { ExceptionMonitor.add(e); } 
}

//=================================================================================================

public void handleGenericObjectListener(Object message, Object content)
{
try
{
  if(message != pointerState) return;
   
  double radians = pointerState.bearingRadians;
  int buttonIndex = (int)pointerState.buttonIndex;
  double degrees = radians * 180.0 / Math.PI;
 
  boolean check = pointerState.cancelled;
  if(check == false)
  {
    plotPanel.getCanvas().repaint();
    if(pointerState.dragging == false)
    {
      if(RefractionSession.getInstance().isAdvanced())
      {
        ModelData worker = new ModelData(binGrid, degrees, pointerState.startX, pointerState.startY);
        RefractionUtils.applyBinGrid(binGrid);
      }
      else if(velocityModel instanceof LinearVelocityModel)
      {
        LinearVelocityGridder worker = new LinearVelocityGridder(binGrid, (LinearVelocityModel)velocityModel, degrees, pointerState.startX, pointerState.startY);
      }
      redrawPlots();
    }
  }

} catch(Exception e) { ExceptionMonitor.add(e); }
}

//=================================================================================================

public void refreshGrid()
{
try
{
  GridRebuilder worker = new GridRebuilder(binGrid, true);
  RefractionUtils.applyBinGrid(binGrid);
  redrawPlots();

} catch(Exception e)
  {
    ExceptionMonitor.add(e);
    try
    {
      JOptionPane.showMessageDialog(null, strings[20], strings[24], JOptionPane.ERROR_MESSAGE);
    } catch(Exception e2) { ExceptionMonitor.add(e2); }
  }
}

//=================================================================================================

public void rebin(boolean pauseForReadingByUser)
{
try
{  

  RefractionSession locSession = RefractionSession.getInstance();
  locSession.refresh();

  boolean usingSimplifiedVelocityModel = locSession.usesVelocityModel();
  VelocityModel previousVelocityModel = locSession.getVelocityModel();
  
  int minOffset, maxOffset;
  
  Grid3D_Conversion locGrid = locSession.getGrid3D();

  if(usingSimplifiedVelocityModel) 
  {
    locSession.setVelocityModel(velocityModel);
    previousVelocityModel = locSession.getVelocityModel();
  }

  locGrid.setBinSize(binGrid.inlineBinSize(), binGrid.crosslineBinSize());
  locGrid.setOrigin(binGrid.originX(), binGrid.originY());
  locGrid.setInlineAngle(binGrid.inlineAngle());
  locGrid.setCrosslineAtOrigin(binGrid.crosslineAtOrigin());
  locGrid.setInlineAtOrigin(binGrid.inlineAtOrigin());
 
  RefractionUtils.applyBinGrid(locGrid);
 
  locSession.prepare();

  Guard locGuard = locSession.getGuard();
  locGuard.clear();

  float guardData[][];

  guardData = locGuard.getValues();
  int errorCount = 0;

  ITraceTable locTable = locSession.getTraceData().traceTable();

  progressBar.setMaximum((int)(locTable.rowCount() / 1000));       
                     
  int inlineColumn = locTable.column_indexOfColumn(strings[0]);
  int crosslineColumn = locTable.column_indexOfColumn(strings[12]);

  int shotIdColumn = locTable.column_indexOfColumn(strings[16]);
  int receiverIdColumn = locTable.column_indexOfColumn(strings[17]);
  
  int velocityInstance_columnIndex = -9999;
  if(usingSimplifiedVelocityModel) velocityInstance_columnIndex = locTable.column_append(strings[40], DataType.Int);

  Table_Abstract locShots = locSession.shotTable();

  HashMap_Integer shotIndex = locSession.getShotIndexMap();

  int shotX_column = locShots.column_indexOfColumn(strings[19]);
  int shotY_column = locShots.column_indexOfColumn(strings[1]);  
  int shot_hidden = locShots.column_indexOfColumn(strings[6]);

  Table_Abstract locReceivers = locSession.receiverTable();

  HashMap_Integer receiverIndex = locSession.getReceiverIndexMap();

  int receiverX_column = locReceivers.column_indexOfColumn(strings[19]);
  int receiverY_column = locReceivers.column_indexOfColumn(strings[1]); 
  int receiver_hidden = locReceivers.column_indexOfColumn(strings[38]); 

  maxOffset = 0;
  minOffset = Integer.MAX_VALUE;

  double sx, sy, rx, ry;
  double tx, ty;
  double dx, dy;

  boolean ignoreValue, hideShot, hideReceiver;
  double offset;

  int shotId;
  int receiverId;

  int shotRowIndex;
  int receiverRowIndex;

  for(long row = 0; row < locTable.rowCount(); row++)
  {    
    shotId = locTable.getInt(row, shotIdColumn);
    receiverId = locTable.getInt(row, receiverIdColumn);

    if( (shotIndex.containsKey(shotId) == false) || (receiverIndex.containsKey(receiverId) == false) ) continue;
    
    shotRowIndex = shotIndex.get(shotId);
    receiverRowIndex = receiverIndex.get(receiverId);

    sx = locShots.getDouble(shotRowIndex, shotX_column); 
    sy = locShots.getDouble(shotRowIndex, shotY_column);  
    hideShot = locShots.getBool(shotRowIndex, shot_hidden);

    rx = locReceivers.getDouble(receiverRowIndex, receiverX_column); 
    ry = locReceivers.getDouble(receiverRowIndex, receiverY_column);  
    hideReceiver = locReceivers.getBool(receiverRowIndex, receiver_hidden);  
   
    tx = (sx + rx) * 0.5;
    ty = (sy + ry) * 0.5;

    dx = rx - sx;
    dy = ry - sy;

    offset = (int)Math.sqrt(0.001 + dx * dx + dy * dy);
    maxOffset = Math.max(maxOffset, (int)offset);
    minOffset = Math.min(minOffset, (int)offset);

    locGrid.setWorldLocation(tx, ty); 
    locTable.putInt(row, inlineColumn, locGrid.inlineNumber);
    locTable.putInt(row, crosslineColumn, locGrid.crosslineNumber);
    
    ignoreValue = hideShot || hideReceiver;
    if(ignoreValue == false)
    {
      try 
      {
        locGuard.setWorldLocation(tx, ty);
        int binRow = locGuard.inlineBinIndex;
        int binColumn = locGuard.crosslineBinIndex;
        guardData[binRow][binColumn] = guardData[binRow][binColumn] + 1.0f;
      } catch(Exception e_locGuard) 
      { 
        if(++errorCount < 10) e_locGuard.printStackTrace();
      }
    }

    if(usingSimplifiedVelocityModel)
    {
      int zoneIndex = previousVelocityModel.indexAt(tx, ty);
      locTable.putInt(row, velocityInstance_columnIndex, zoneIndex);
    }

    boolean markerStep = ((row % 100000) == 0);
    if(markerStep)
    {

      progressBar.setValue((int)(row / 1000));
      progressBar.paintImmediately(0, 0, 1200, 25);
    }


  }

  progressBar.setValue(0);

  locTable.saveCurrentSection();

  ParameterTree locParameters = locSession.getParameters();

  locParameters.string_put(strings[30], Integer.toString(maxOffset));

  locSession.getParameters().string_put(strings[34], Integer.toString(minOffset));

  locSession.saveSession();

  double binArea = locGrid.inlineBinSize() / 1000.0 * (locGrid.crosslineBinSize() / 1000.0);
  if(locSession.units_feet()) binArea = locGrid.inlineBinSize() / 5280.0 * (locGrid.crosslineBinSize() / 5280.0);
  int binCount;
  String outputString, path = locSession.projectPath() + strings[35];
  BufferedWriter writer = null;
  int minimumGeophoneCount = 1;

  boolean keepAnalyzing = true;
  try
  {
    writer = new BufferedWriter(new FileWriter(path));
  
    outputString = strings[9] + Integer.toString(locShots.row_count());
    writer.write(outputString);
    writer.newLine();

    outputString = strings[13] + Integer.toString(locReceivers.row_count());
    writer.write(outputString);
    writer.newLine();

    outputString = strings[25];  
    writer.write(outputString);
    writer.newLine();

    while(keepAnalyzing)
    {
      binCount = 0;
      float minimumValue = ((float)minimumGeophoneCount) - 0.5f;
  
      for(int i = 0; i < guardData.length; i++)
      {
        for(int j = 0; j < guardData[i].length; j++)
        {
          if(guardData[i][j] > minimumValue) binCount++;
        }
      }
      double totalArea = ((double)binCount) * binArea;
  
      outputString = String.format(strings[5], minimumGeophoneCount, binCount, (float)totalArea);
      writer.write(outputString);
      writer.newLine();
  
      if(minimumGeophoneCount == 1)
      {
        int temp = (int)(1000 * totalArea);
        totalArea = temp / 1000.0;
  
        locSession.getParameters().string_put(strings[14], Double.toString(totalArea));
        locSession.saveSession();
      }
      minimumGeophoneCount++;
      keepAnalyzing = binCount >= 1;
    }

  } catch(Exception e) { e.printStackTrace(); }

  try{ if(writer != null) { writer.flush(); writer.close(); } } catch(Exception e) { ExceptionMonitor.add(e); }

  if(pauseForReadingByUser) JOptionPane.showMessageDialog(null, strings[18], " ", JOptionPane.INFORMATION_MESSAGE);

  if(listenerRef != null) listenerRef.get().onComplete(this);
  listenerRef = null;

} catch(Exception e) { ExceptionMonitor.add(e); }
}

//=================================================================================================

protected void printStatistics()
{
try
{
  PrintStream out = System.out;

  DatabaseConnection locDB = RefractionSession.getInstance().getDatabase();
  String sqlCommand = strings[42];

  Table_Abstract locTable = locDB.queryTable(strings[23], sqlCommand, Pecos.ALL_ROWS);
  out.println(strings[7] + locTable.row_count());

  int lineColumn = locTable.column_indexOfColumn(strings[11]);
  int stationColumn = locTable.column_indexOfColumn(strings[39]);
  int xColumn = locTable.column_indexOfColumn(strings[22]);
  int yColumn = locTable.column_indexOfColumn(strings[10]);

  double x, y, xLen, yLen;
  int line, station, otherStation, stationSpan, endRow;

  double xSum, ySum, samples;

  xSum = ySum = 0; 
  samples = 1.0e-20;

  int compare;
  double tempValue;
  double xSlope, xAverage;
  double ySlope, yAverage, thetaRadians;

  for(int row = 0; row < locTable.row_count(); row++)
  {
    x = locTable.getDouble(row, xColumn);
    y = locTable.getDouble(row, yColumn);

    line = locTable.getInt(row, lineColumn);
    station = locTable.getInt(row, stationColumn);  

    endRow = Math.min(row + 10, locTable.row_count() - 1);

    for(int j = row + 1; j <= endRow; j++)
    {
      tempValue = locTable.getInt(j, lineColumn);
      compare = line > tempValue ? 1 : (line == tempValue) ? 0 : -1;

      if(compare == 0)
      {
        otherStation = locTable.getInt(j, stationColumn);
        stationSpan = otherStation - station;
        if(stationSpan < 1 || stationSpan >= 10) continue;
        xSlope = (locTable.getDouble(j, xColumn) - x) / stationSpan;
        ySlope = (locTable.getDouble(j, yColumn) - y) / stationSpan;
        xSum = xSum + xSlope;
        ySum = ySum + ySlope;
        samples++;
      }
    }
  }

  xAverage = xSum / samples;
  yAverage = ySum / samples;

  out.println(strings[2] + xAverage);
  out.println(strings[28] + yAverage);

  tempValue = Math.sqrt(xAverage * xAverage + yAverage * yAverage);
  out.println(strings[8] + tempValue);

  double maximumRatio = 0.20;
  double xEpsilon = maximumRatio * Math.abs(xAverage);
  double yEpsilon = maximumRatio * Math.abs(yAverage);
  xSum = ySum = 0;
  samples = 1.0e-20;

  for(int row = 0; row < locTable.row_count(); row++)
  {
    x = locTable.getDouble(row, xColumn);
    y = locTable.getDouble(row, yColumn);

    line = locTable.getInt(row, lineColumn);
    station = locTable.getInt(row, stationColumn);  
    endRow = Math.min(row + 10, locTable.row_count() - 1);

    for(int j = row + 1; j <= endRow; j++)
    {
      tempValue = locTable.getInt(j, lineColumn);
      compare = line > tempValue ? 1 : (line == tempValue) ? 0 : -1;

      if(compare == 0)
      {
        otherStation = locTable.getInt(j, stationColumn);
        stationSpan = otherStation - station;
        if(stationSpan < 1 || stationSpan >= 10) continue;
        xSlope = (locTable.getDouble(j, xColumn) - x) / stationSpan;
        ySlope = (locTable.getDouble(j, yColumn) - y) / stationSpan;
        xLen = Math.abs(xSlope - xAverage);
        yLen = Math.abs(ySlope - yAverage);
        if((xLen < xEpsilon) && (yLen < yEpsilon))
        {
          xSum = xSum + xSlope;
          ySum = ySum + ySlope;
          samples++;
        }
      }
    }
  }


  xAverage = xSum / samples;
  yAverage = ySum / samples;

  out.println(strings[36] + xAverage);
  out.println(strings[31] + yAverage);
  
  tempValue = Math.sqrt(xAverage * xAverage + yAverage * yAverage);
  out.println(strings[15] + tempValue);

  thetaRadians = Math.atan2(yAverage, xAverage);

} catch(Exception e) { ExceptionMonitor.add(e); }
}

//=================================================================================================

@Override
public void actionPerformed(ActionEvent actionEvent) 
{
try
{
  if(actionEvent.getSource() == timer)
  {
    System.out.println(strings[3]);
    tickCount++;
    if(tickCount == 2)
    {
      timer.stop();
      System.out.println(strings[37]);
      rebin(false);
    }
  }
  else if(actionEvent.getSource() == statsButton) printStatistics();
  else if(actionEvent.getSource() == rebuildButton) refreshGrid();
  else if(actionEvent.getSource() == applyButton)
  {
    rebin(true);
    if(interactive) Messenger.broadcast(Messenger.Message.Rebinned, null, null);
  }
  else if(actionEvent.getSource() == cancelButton)
  {
    if(listenerRef != null) listenerRef.get().onCancel(this);
  }

} catch(Exception e) { ExceptionMonitor.add(e); }
}

//=================================================================================================

}
