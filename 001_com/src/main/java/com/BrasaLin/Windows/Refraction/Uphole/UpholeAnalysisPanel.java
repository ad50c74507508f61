package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PageViewer;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.OverlaySettings;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.Paintables.RangeContourLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseState;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.Notifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpholeAnalysisPanel extends JSplitPane
   implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, Notifier.Listener,
         ApplicationFrame, ChangeListener
{

   public UpholeAnalysisPanel()
   {
      super(JSplitPane.HORIZONTAL_SPLIT);

      loadButton = new JButton(lookupStrings[31]);
      exportButton = new JButton(lookupStrings[39]);
      saveButton = new JButton(lookupStrings[7]);
      showShotsBox = new JCheckBox(lookupStrings[36]);
      showReceiversBox = new JCheckBox(lookupStrings[43]);
      redrawButton = new JButton(lookupStrings[14]);
      modeCombo = new JComboBox();
      velocityField = new JTextField(lookupStrings[37]);
      maxDepthField = new JTextField(lookupStrings[9]);
      stepField = new JTextField(lookupStrings[1]);
      typeCombo = new JComboBox();
      applyButton = new JButton(lookupStrings[15]);
      overlaySettings = new OverlaySettings();

      try
      {
         model = RefractionSession.getInstance().getUpholeModel();


         dragHandler = new ClickEventHandler(1);
         dragHandler.addListener(this);

         clickHandler = new MouseState();
         clickHandler.addListener(this);

         selectionHandler = new PointerState();
         selectionHandler.addListener(this);

         setLeftComponent(createTopSplit());
         setRightComponent(createTabs());


         // apply defaults
         RefractionSession session = RefractionSession.getInstance();
         ParameterTree root = session.getParameters();
         ParameterTree params = root.ParameterTree_get(lookupStrings[33]);
         double v0 = params.double_get(lookupStrings[23], 20);
         String text = Double.toString(v0);
         velocityField.setText(text);
         text = velocityField.getText();
         applyParameters();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   protected JComponent createControlPanel()
   {
      try
      {
         LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
         panel.addComponent(loadButton, 0);
         panel.addComponent(exportButton, 0);
         panel.addComponent(saveButton, 0);
         saveButton.addActionListener(this);
         loadButton.addActionListener(this);
         exportButton.addActionListener(this);

         JLabel velocityLabel = new JLabel(lookupStrings[42]);
         panel.addHorzPair(velocityLabel, 1, velocityField, 8);
         velocityField.addActionListener(this);
         panel.addStretch(10);

         LinearLayoutWidget row2 = LinearLayoutWidget.horz(0, null);
         row2.addComponent(showShotsBox, 0);
         row2.addComponent(showReceiversBox, 0);
         row2.addComponent(redrawButton, 0);
         row2.addStretch(10);
         panel.addComponent(row2, 0);
         showShotsBox.addActionListener(this);
         showReceiversBox.addActionListener(this);
         redrawButton.addActionListener(this);

         row2 = LinearLayoutWidget.horz(0, null);
         row2.addComponent(new JLabel(lookupStrings[8]), 0);
         row2.addComponent(modeCombo, 0);
         modeCombo.addItem(lookupStrings[41]);
         modeCombo.addItem(lookupStrings[28]);
         modeCombo.addActionListener(this);
         row2.addStretch(10);
         panel.addComponent(row2, 0);

         return panel;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }

   protected JComponent createTopPlotPanel()
   {
      try
      {
         mainPlot = new MapPanel(true);
         mainPlot.setZoomable(true, true);
         mainPlot.setZoomable(true, true);

         PlotCanvas level0 = mainPlot.getCanvas();
         level0.enableDrag();

         return mainPlot;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }

   protected void recalculate()
   {
      int mode = UpholeModelPanel.getModeCode();
      try
      {
         PlotCanvas level0 = mainPlot.getCanvas();
         level0.clearHandlers();

         PlotCanvas level1 = resultPlot.getCanvas();
         level1.clearHandlers();



         if (model.stations.size() < 1)
            return;
         if (modeCombo.getSelectedIndex() == 0)
         {
            level0.addHandler(dragHandler);
            level0.addHandler(clickHandler);
            level1.addHandler(dragHandler);
            level1.addHandler(clickHandler);
            if (mode != 0)
               return;
         }
         level0.addHandler(selectionHandler);
         level1.addHandler(selectionHandler);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

   }
   /**
    * Populates the main plot with the selected layers
    */
   protected void redrawPlot()
   {

      try
      {
         PlotCanvas level0 = mainPlot.getCanvas();

         level0.clearLayers();
         level0.clearHandlers();

         if (showShotsBox.isSelected())
            level0.addLayer(createPointLayer(lookupStrings[26]), 0);
         if (showReceiversBox.isSelected())
            level0.addLayer(createPointLayer(lookupStrings[38]), 0);

         level0.addLayer(model, 0);

         level0.addLayer(overlaySettings, 1000);

         ViewTransform t0 = level0.getViewTransform();
         t0.setMode(ViewTransform.Mode.Basemap);
         level0.redraw();

         recalculate();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   /**
    * Creates shot or receiver layer
    */
   protected PointLayer createPointLayer(String name)
   {
      try
      {
         PointLayer layer = new PointLayer();
         String label = name + lookupStrings[4];
         layer.reset();
         layer.visible = false;
         RefractionSession session = RefractionSession.getInstance();

         if (name == lookupStrings[27])
         {
            layer.setTable(session.receiverTable());
            layer.symbol = Java2D_PointSymbol.Plus;
         }
         if (name == lookupStrings[2])
         {
            layer.setTable(session.shotTable());
            layer.symbol = Java2D_PointSymbol.HollowSquare;
         }

         layer.outlined = false;
         layer.color = Color.LIGHT_GRAY;
         layer.drawLabels = false;
         layer.setName(lookupStrings[18]);
         layer.setUnits(lookupStrings[34]);
         return layer;
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
      return null;
   }

   protected JComponent createTopSplit()
   {
      try
      {
         JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
         split.setTopComponent(createControlPanel());
         split.setBottomComponent(createTopPlotPanel());
         return split;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }



   /**
    * Builds the grid model from the current uphole model and shows it in the result plot
    */
   protected void runInversion()
   {
      try
      {
         PlotCanvas level1 = resultPlot.getCanvas();
         level1.clearLayers();
         level1.clearHandlers();

         if (model.stations.size() >= 1)
         {
            double depth = Tools_Widget.extractDouble(maxDepthField, 0.0, 0, 2000);
            double step = Tools_Widget.extractDouble(stepField, 100, 5, 1000);
            boolean cells = typeCombo.getSelectedIndex() == 0;
            GridModel grid = new GridModel(model, step, cells, depth);
            level1.addLayer(grid, 0);
            level1.addLayer(overlaySettings, 1000);

         }
         level1.addLayer(model, 2000);


         ViewTransform t1 = level1.getViewTransform();
         t1.setMode(ViewTransform.Mode.Basemap);
         level1.redraw();

         recalculate();

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   protected void updateSectionViews()
   {
      try
      {
         PlotCanvas canvasA = shotPlot.getCanvas();
         canvasA.clearLayers();
         canvasA.clearHandlers();
         PlotCanvas canvasB = receiverPlot.getCanvas();
         canvasB.clearLayers();
         canvasB.clearHandlers();


         if (model.grid == null)
            return;
         canvasB.addLayer(model, 4001);
         canvasA.addLayer(model, 4000);
         canvasB.addLayer(model.grid, 1000);
         canvasA.addLayer(model.grid, 2000);

         GridLayer gridA = new GridLayer();
         gridA.showCells = true;
         gridA.showLabels = true;
         canvasB.addLayer(gridA, 1000);
         canvasB.addLayer(model.grid, 1000);
         gridA = new GridLayer();
         gridA.showCells = true;
         gridA.showLabels = true;
         canvasA.addLayer(gridA, 1000);
         canvasA.addLayer(model.grid, 2000);

         ViewTransform tranB = canvasB.getViewTransform();
         tranB.setMode(ViewTransform.Mode.Inverted);
         ViewTransform tranA = canvasA.getViewTransform();
         tranA.setMode(ViewTransform.Mode.Inverted);

         receiverPlot.setTitle(lookupStrings[0]);
         receiverPlot.setSubtitle(lookupStrings[40]);

         shotPlot.setTitle(lookupStrings[35]);
         shotPlot.setSubtitle(lookupStrings[11]);

         canvasB.redraw();
         canvasA.redraw();


      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   protected JComponent createLegendPanel()
   {
      try
      {
         LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
         LinearLayoutWidget row2 = LinearLayoutWidget.horz(0, null);

         legendPanel = new PageViewer(2);
         row2.addStretch(10);
         panel.addComponent(row2, 0);
         panel.addComponent(legendPanel, 10);
         return panel;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }


   protected JComponent createResultPanel()
   {
      try
      {
         LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);
         resultPlot = new MapPanel(false);
         resultPlot.setZoomable(true, true);
         resultPlot.setZoomable(true, true);

         PlotCanvas level1 = resultPlot.getCanvas();
         level1.enableDrag();

         LinearLayoutWidget row = LinearLayoutWidget.horz(0, null);
         typeCombo.addItem(lookupStrings[30]);
         typeCombo.addItem(lookupStrings[12]);
         row.addComponent(typeCombo, 1);
         row.addComponent(new JLabel(lookupStrings[22]), 0);
         row.addComponent(maxDepthField, 1);
         typeCombo.addActionListener(this);
         maxDepthField.addActionListener(this);

         row.addComponent(new JLabel(lookupStrings[20]), 0);
         row.addComponent(stepField, 1);
         stepField.addActionListener(this);
         row.addComponent(applyButton, 1);
         applyButton.addActionListener(this);
         row.addStretch(10);
         mainPanel.addComponent(row, 0);
         mainPanel.addComponent(resultPlot, 10);
         return mainPanel;

      }
      catch (Exception e)
      {
         e.printStackTrace();

      }
      return null;
   }

   /**
    * Creates the tab group in the right panel.
    */
   protected JComponent createTabs()
   {
      try
      {
         JTabbedPane tabs = new JTabbedPane();

         JSplitPane sectionSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

         shotPlot = new MapPanel(false);
         shotPlot.setZoomable(true, true);
         shotPlot.setAxesVisible(false, false);
         shotPlot.setZoomable(true, true);
         shotPlot.getCanvas().enableDrag();

         receiverPlot = new MapPanel(false);
         receiverPlot.setZoomable(true, true);
         receiverPlot.setAxesVisible(false, false);
         receiverPlot.setZoomable(true, true);
         receiverPlot.getCanvas().enableDrag();

         shotPlot.setMinimumSize(new Dimension(300, 300));
         receiverPlot.setMinimumSize(new Dimension(300, 300));
         sectionSplit.setLeftComponent(receiverPlot);
         sectionSplit.setRightComponent(shotPlot);

         tabs.add(lookupStrings[5], sectionSplit);
         tabs.add(lookupStrings[29], createResultPanel());
         tabs.add(lookupStrings[32], createLegendPanel());
         return tabs;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }


   @Override
   public void stateChanged(ChangeEvent e)
   {

   }

   @Override
   public void onNotified(Notifier source, String text)
   {
   }

   @Override
   public void handleMessenger(Messenger.Message msg, Object p0, Object p1)
   {
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {

   }

   protected JTextField velocityField;
   protected MapPanel resultPlot;
   protected JTextField maxDepthField;
   protected JTextField stepField;
   protected JComboBox typeCombo;
   protected JButton applyButton;
   protected MapPanel shotPlot;
   protected MapPanel receiverPlot;
   protected PageViewer legendPanel;

   protected void refreshOverlay()
   {
      try
      {
         legendPanel.clearPages();
         if (overlaySettings.minX < -9999)
            return;
         overlaySettings.filled = false;
         overlaySettings.showLabels = true;
         overlaySettings.labelOffset = 0;
         overlaySettings.color = Color.BLACK;
         RefractionSession session = RefractionSession.getInstance();
         if (model.stations.size() < 1)
            return;
         RangeContourLayer contour = new RangeContourLayer(lookupStrings[16], overlaySettings.minX,
               overlaySettings.minY, overlaySettings.maxX, overlaySettings.maxY, 200);

         contour.setModel(model);
         legendPanel.getPlot(0).addLayer(contour, 2000);
         legendPanel.getPlot(1).addLayer(contour, 2001);

         GridLayer gridA = new GridLayer();
         gridA.showCells = true;
         gridA.showLabels = false;
         legendPanel.getPlot(0).addLayer(gridA, 1000);
         legendPanel.getPlot(1).addLayer(gridA, 1000);

         legendPanel.setMode(ViewTransform.Mode.Normal);
         legendPanel.updateLayout();

         mainPlot.getCanvas().redraw();
         resultPlot.getCanvas().redraw();

      }

      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }


   @Override
   public void handleGenericObjectListener(Object source, Object data)
   {
      try
      {


         if (source == selectionHandler)
         {
            if (selectionHandler.dragging)
               return;
            if (model.stations.size() < 1)
               return;
            overlaySettings.minX = selectionHandler.startX;
            overlaySettings.minY = selectionHandler.startY;
            overlaySettings.maxX = selectionHandler.endX;
            overlaySettings.maxY = selectionHandler.endY;
            refreshOverlay();
         }
         else if (source == clickHandler)
         {
            if (model.stations.size() >= 1)
            {
               model.moveSelection(clickHandler.worldX, clickHandler.worldY);
               shotPlot.getCanvas().redraw();
               receiverPlot.getCanvas().redraw();
            }
         }
         else if (source == dragHandler)
         {
            model.applyDrag(dragHandler.pixelX, dragHandler.pixelY);
            resultPlot.getCanvas().redraw();
            mainPlot.getCanvas().redraw();
            updateSectionViews();
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if (e.getSource() == applyButton || e.getSource() == stepField ||
               e.getSource() == maxDepthField || e.getSource() == typeCombo)
         {
            runInversion();
         }
         if (e.getSource() == modeCombo)
            recalculate();
         if (e.getSource() == velocityField)
         {
            applyParameters();
            refreshOverlay();
         }
         if (e.getSource() == redrawButton || e.getSource() == showReceiversBox || e.getSource() == showShotsBox)
            redrawPlot();
         if (e.getSource() == saveButton)
            saveModelFile();
         if (e.getSource() == loadButton)
            openModelFile();
         if (e.getSource() == exportButton)
            exportModelFile();
      }
      catch (Exception x)
      {
         ExceptionMonitor.add(x);
      }
   }

   protected void openModelFile()
   {
      try
      {
         String path = Tools_Chooser.getFileName();
         RefractionSession session = RefractionSession.getInstance();
         UpholeModel model = session.getUpholeModel();
         model.load(path);
         updateVelocityEstimates();
         session.refresh();
         applyParameters();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void exportModelFile()
   {
      try
      {
         String path = Tools_Chooser.getFileName();
         RefractionSession session = RefractionSession.getInstance();
         UpholeModel model = session.getUpholeModel();
         model.export(path);
         session.refresh();
         applyParameters();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }


   protected void saveModelFile()
   {
      try
      {
         String path = Tools_Chooser.getFileName();
         RefractionSession session = RefractionSession.getInstance();
         UpholeModel model = session.getUpholeModel();
         model.save(path);
         updateVelocityEstimates();
         session.refresh();
         applyParameters();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Interpolates a weighted value for each uphole station from the shot and receiver tables
    */
   public void updateVelocityEstimates()
   {
      int mode = UpholeModelPanel.getMode();
      try
      {
         RefractionSession session = RefractionSession.getInstance();
         UpholeModel model = session.getUpholeModel();

         for (UpholeStation station : model.stations)
         {
            double sumVal = 0;
            double sumWt = 1e-20;
            double detectAt = 1000;
            if (mode != 0)
               return;
            for (int t = 0; t <= 1; t++)

            {
               Table_Abstract table = session.shotTable();

               if (t == 1)
                  table = session.receiverTable();
               int c_X = table.column_indexOfColumn(lookupStrings[3]);
               int c_Y = table.column_indexOfColumn(lookupStrings[21]);
               int c_value = table.column_indexOfColumn(lookupStrings[25]);
               int c_excl = table.column_indexOfColumn(lookupStrings[19]);
               for (int i = 0; i < table.row_count(); i++)
               {
                  boolean skip = table.getBool(i, c_excl);
                  if (skip)
                     continue;
                  double x = table.getDouble(i, c_X);
                  double y = table.getDouble(i, c_Y);

                  double output = table.getDouble(i, c_value);

                  double dx = x - station.x;
                  double dy = y - station.y;
                  double dd = dx * dx + dy * dy;
                  double wt = detectAt * detectAt / (detectAt * detectAt + dd * dd);

                  sumVal += output * wt;
                  sumWt += wt;
               }
            }
            double calc = sumVal / sumWt;
            station.value = calc;
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }


   /**
    * Applies the velocity field to the model, redraws the views and stores the value in the settings
    */
   protected void applyParameters()
   {
      try
      {

         String primary = velocityField.getText();
         double fill = Tools_Widget.extractDouble(velocityField, 10, 3, 100);

         model.reset();
         model.buildSteps(150, fill);
         redrawPlot();
         updateSectionViews();
         RefractionSession session = RefractionSession.getInstance();
         ParameterTree root = session.getParameters();
         ParameterTree params = root.ParameterTree_get(lookupStrings[6]);
         params.double_put(lookupStrings[24], fill);
         session.saveSession();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }


   // UI components
   protected JButton loadButton;
   protected JButton exportButton;
   protected JButton saveButton;
   protected JCheckBox showShotsBox;
   protected JCheckBox showReceiversBox;
   protected JButton redrawButton;
   protected JComboBox modeCombo;

   // data
   protected UpholeModel model;

   // Controls
   protected MapPanel mainPlot;
   protected ClickEventHandler dragHandler;
   protected MouseState clickHandler;
   protected PointerState selectionHandler;


   public OverlaySettings overlaySettings;

   @Override
   public boolean isClosable()
   {
      return true;
   }

   @Override
   public String getTitle()
   {
      return lookupStrings[17];
   }

   @Override
   public String getDescription()
   {
      return lookupStrings[13];
   }

   @Override
   public String getSubtitle()
   {
      return lookupStrings[10];
   }


   private static final String[] lookupStrings;

   static
   {
      String[] strings = new String[44];
      int index = 0;
      String input = "";
      int inLen = input.length();
      char partLength = '\u0004';
      int start = -1;
      int seed = 47;
      boolean secondBlock = false;
      while (inLen > 0)
      {
         start++;
         char[] buf = input.substring(start, start + partLength).toCharArray();
         for (int pos = 0; pos < buf.length; pos++)
         {
            int mask;
            switch (pos % 7)
            {
               case 0:
                  mask = 92;
                  break;
               case 1:
                  mask = 47;
                  break;
               case 2:
                  mask = 28;
                  break;
               case 3:
                  mask = 110;
                  break;
               case 4:
                  mask = 50;
                  break;
               case 5:
                  mask = 90;
                  break;
               default:
                  mask = 12;
                  break;
            }
            buf[pos] = (char) (buf[pos] ^ (seed ^ mask));
         }
         strings[index++] = new String(buf).intern();
         start += partLength;
         if (start < inLen)
         {
            partLength = input.charAt(start);
            continue;
         }
         if (secondBlock)
            break;
         // switch to the second packed block
         secondBlock = true;
         input = "";
         inLen = input.length();
         partLength = '\u001d';
         start = -1;
         seed = 126;
      }
      lookupStrings = strings;
   }

}
