package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.LayerEntry;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.PickOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.PointPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.ProjectPolygon;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.FlagHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SampleSource;
import com.BrasaLin.Windows.Java2D.UserEventHandler.StationSelectHandler;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class PickingPanel extends LinearLayoutWidget implements
    ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener {

  public interface PickListener {
    public void bin2DSelected(int selectedIndex);

    public void shotSelected(int selectedIndex);

    public void receiverSelected(int selectedIndex);

    public void bin3DSelected(int line, int station);

    public void shotPairSelected(int line, int station);

    public void ensembleSelected(Ensemble selectedEnsemble);

    public void shotFlagMoved(double xWorld, double yWorld);

    public void shotFlagPlaced(double xWorld, double yWorld);

    public void receiverFlagMoved(double xWorld, double yWorld);

    public void receiverFlagPlaced(double xWorld, double yWorld);
  }

  protected JButton refreshButton;
  protected java.util.ArrayList<WeakReference<PickListener>> listeners;
  protected MapPanel plot;
  protected PickPlaneEnum pickPlane;
  protected JButton reloadButton;
  protected ComboStringListWrapper stringList;
  protected java.util.ArrayList<String> stringChoices;
  protected JCheckBox overlayCheck;
  protected JCheckBox sideCheck;
  protected JCheckBox optionCheck;
  protected JCheckBox receiverCheck;
  protected JCheckBox updateCheck;
  protected JComboBox<String> modeCombo;
  protected boolean updating;
  protected JButton applyEditsButton;
  protected PointPaintable primaryPaintable;
  protected PointPaintable secondaryPaintable;
  protected boolean hasBasemap;
  protected ClickEventHandler clickHandler;
  protected StationSelectHandler selectionHandler;
  protected SampleSource polygonHandler;
  protected FlagHandler hoverHandler;
  protected MouseHandler eventHandler;
  protected PickOverlay overlayState;
  protected Ensemble selectedEnsemble;
  protected java.util.ArrayList<LayerEntry> overlays;
  private static final String[] STRINGS;

  static {
    String[] table = new String[44];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u000b';
    int position = -1;
    outer: while (true) {
      if (packedLength == 0) { STRINGS = table; break; }
      int key = 39;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int part = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 93;
              break;
            case 1:
              mask = 51;
              break;
            case 2:
              mask = 120;
              break;
            case 3:
              mask = 60;
              break;
            case 4:
              mask = 89;
              break;
            case 5:
              mask = 43;
              break;
            default:
              mask = 59;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String decoded = new String(chars).intern();
        switch (part) {
          case 0:
            table[count++] = decoded;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              break;
            }
            STRINGS = table;
            break outer;
          default:
            table[count++] = decoded;
            if ((position += chunkLength) < packedLength) {
              chunkLength = packed.charAt(position);
              continue outer;
            }
            packed = "";
            packedLength = ""
                .length();
            chunkLength = '\u0004';
            position = -1;
            break;
        }
        key = 81;
        position++;
        chunk = packed.substring(position, position + chunkLength);
        part = 0;
      }
    }
  }

  public Ensemble getSelectedEnsemble() {
    return this.selectedEnsemble;
  }

  public PickingPanel(PickListener listener) {
    super(Direction.Vertical, 0, null);
    this.listeners = new ArrayList<>();
    this.pickPlane = PickPlaneEnum.Shot;
    this.stringList = new ComboStringListWrapper(STRINGS[34]);
    this.stringChoices = null;
    this.overlayCheck = new JCheckBox(STRINGS[32]);
    this.sideCheck = new JCheckBox(STRINGS[27]);
    this.optionCheck = new JCheckBox(STRINGS[8]);
    this.receiverCheck = new JCheckBox(STRINGS[23]);
    this.updateCheck = new JCheckBox(STRINGS[10]);
    this.modeCombo = new JComboBox<String>();
    this.updating = true;
    this.primaryPaintable = null;
    this.secondaryPaintable = null;
    this.hasBasemap = false;
    this.eventHandler = null;
    this.overlayState = new PickOverlay();
    this.selectedEnsemble = new Ensemble();

    this.overlays = new ArrayList<LayerEntry>();

    try {
      this.listeners.add(new WeakReference<>(listener));

      LinearLayoutWidget topBox = LinearLayoutWidget.horz(0, null);
      topBox.addComponent(this.overlayCheck, 0);
      topBox.addComponent(this.sideCheck, 0);
      topBox.addComponent(this.receiverCheck, 0);
      topBox.addComponent(this.optionCheck, 10);

      this.receiverCheck.setSelected(true);
      this.receiverCheck.addActionListener(this);
      this.overlayCheck.setSelected(true);
      this.overlayCheck.addActionListener(this);
      this.sideCheck.setSelected(true);
      this.sideCheck.addActionListener(this);
      this.optionCheck.setSelected(true);
      this.optionCheck.addActionListener(this);

      // Options grid: buttons next to the check boxes, the string list and the mode combo
      GridLayoutWidget optionsPanel = createGridLayoutWidget(0, 0);
      int row = 0;
      this.refreshButton = optionsPanel.createButton(STRINGS[0], this, row, 0);
      optionsPanel.addComponent(topBox, row++, 1, 0., 0.);

      this.reloadButton = optionsPanel.createButton(STRINGS[26],
          this, row, 0);
      optionsPanel.addComponent(this.stringList, row++, 1, 0., 10.,
          1, 2);
      this.stringList.listener().addListener(this);

      this.applyEditsButton = optionsPanel.createButton(STRINGS[19], this, row, 0);
      optionsPanel.addComponent(this.modeCombo, row++, 1, 0., 10.,
          1, 2);
      this.modeCombo.addItem(STRINGS[36]);
      this.modeCombo.addItem(STRINGS[1]);
      this.modeCombo.setSelectedIndex(0);
      this.modeCombo.addItemListener(this);

      this.plot = new MapPanel(true);
      this.plot.setAxesVisible(false, false);
      this.plot.setZoomable(true, true);

      this.updateCheck.setSelected(false);
      this.updateCheck.addActionListener(this);

      addComponent(this.updateCheck, 0);
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      addComponent(this.plot, 10);

      reloadStringList();
      refreshPlot(true);
      updateHandlers();

      Messenger.singleton().addListener(this);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void setEventHandler(MouseHandler handler) {
    try {
      this.eventHandler = handler;
      updateHandlers();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void setShowOverlay(boolean hasOverlay) {
    try {
      this.overlayState.showOverlay = hasOverlay;
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  @Override
  public void handleMessenger(Messenger.Message message, Object source, Object data) {
    try {
      boolean refresh = false;
      if (message == Messenger.Message.ProjectPolygonModified) {
        refresh = true;
      }
      if (message == Messenger.Message.ProjectVersionChanged) {
        refresh = true;
      }
      if (message == Messenger.Message.ReceiverGeometryChanged) {
        refresh = true;
      }
      if (message == Messenger.Message.ShotGeometryChanged) {
        refresh = true;
      }
      if (message == Messenger.Message.ShotKilled) {
        refresh = true;
      }
      if (message == Messenger.Message.ReceiverKilled) {
        refresh = true;
      }

      if (refresh) {
        refreshPlot(false);
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void activatePlot() {
    try {
      this.getPlot().beginUpdate();
    } catch (Exception caught) {

    }
  }

  public void deactivatePlot() {
    try {
      this.getPlot().endUpdate();
    } catch (Exception caught) {

    }
  }

  public void addPickListener(PickListener listener) {
    try {
      if (listener != null) {
        this.listeners.add(new WeakReference<>(listener));
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  protected DatabaseConnection getDatabase() {
    try {
      RefractionProject project = RefractionProject.getInstance();
      return project.database();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
      return null;
    }
  }

  protected PointPaintable buildPaintable(String pointTable,
      String xColName, String yColName,
      String selectedString) {
    RefractionProject[] refractionAccess = PickingContext.projects();
    try {
      PointPaintable paintable = new PointPaintable();
      String basemapName = pointTable + STRINGS[6];

      paintable.reset();
      paintable.ensembleFilter = false;

      RefractionProject refractionProject = RefractionProject.getInstance();
      boolean hasEnsembleNumber = false;
      if (pointTable.equalsIgnoreCase(STRINGS[2])) {
        hasEnsembleNumber = refractionProject.shotTable().column_exists(STRINGS[25]);
      }
      if (pointTable.equalsIgnoreCase(STRINGS[9])) {
        hasEnsembleNumber = refractionProject.receiverTable().column_exists(STRINGS[25]);
      }

      if (selectedString != null) {
        paintable.ensembleFilter = (hasEnsembleNumber && receiverCheck.isSelected());

        String sqlQuery = "";
        if (paintable.ensembleFilter) {
          sqlQuery = String.format(STRINGS[3],
              STRINGS[33], STRINGS[39],
              STRINGS[25], STRINGS[21], xColName, yColName,
              selectedString, basemapName,
              pointTable);
          if (refractionAccess == null) {
            sqlQuery = String.format(STRINGS[43],
                STRINGS[18], STRINGS[7], xColName, yColName,
                selectedString, basemapName, pointTable);
          }
        } else {
          sqlQuery = String.format(STRINGS[43],
              STRINGS[18], STRINGS[7], xColName, yColName,
              selectedString, basemapName, pointTable);
        }

        Table_Abstract basemapTable = getDatabase().queryTable(pointTable, sqlQuery,
            Pecos.ALL_ROWS);
        paintable.setTable(basemapTable);

        paintable.setSelectedString(selectedString);
        paintable.selectable = true;
        paintable.symbol = Java2D_PointSymbol.FilledSquare;
        paintable.optionEnabled = optionCheck.isSelected();

        if (refractionAccess != null) {
          paintable.setXColumn(xColName);
          paintable.setYColumn(yColName);
          return paintable;
        }
      }

      // Without a selected string the points are drawn as a plain basemap
      String sqlQuery = String.format(STRINGS[22], xColName, yColName, basemapName,
          pointTable);
      Table_Abstract basemapTable = getDatabase().queryTable(pointTable, sqlQuery,
          Pecos.ALL_ROWS);
      paintable.setTable(basemapTable);
      paintable.selectable = false;

      paintable.color = Color.LIGHT_GRAY;
      paintable.symbol = Java2D_PointSymbol.Plus;
      paintable.optionEnabled = false;

      paintable.setXColumn(xColName);
      paintable.setYColumn(yColName);

      return paintable;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  public void setMarkPosition(int sta, int line) {
    try {
      this.overlayState.markLine = line;
      this.overlayState.markStation = sta;

      // Set the plot to update
      this.plot.repaint();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void setEnsemble(Ensemble ens) {
    try {
      if (this.hoverHandler != null) {
        if (this.hoverHandler.active &&
            this.hoverHandler.dragging) {
          return;
        }
      }

      this.overlayState.ensemble = ens;
      this.plot.repaint();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public MapPanel getPlot() {
    return this.plot;
  }

  public void onStringSelected() {
    try {
      if (this.stringChoices == null) {
        return;
      }

      String currentString = stringList.getSelectedString();

      boolean update = false;
      if (currentString.equalsIgnoreCase(STRINGS[29])) {
        update = true;
      }
      if (currentString.equalsIgnoreCase(STRINGS[5])) {
        update = true;
      }
      if (currentString.startsWith(STRINGS[31])) {
        update = true;
      }
      if (currentString.startsWith(STRINGS[42])) {
        update = true;
      }

      if (update) {
        refreshPlot(false);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void clearOverlays() {
    this.overlays.clear();
  }

  public void addOverlay(Paintable overlay, int order) {
    try {
      if (overlay == null) {
        return;
      }

      LayerEntry entry = new LayerEntry();
      entry.source = overlay;
      entry.layer = order;
      this.overlays.add(entry);
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void setHighlighting(boolean show) {
    try {
      this.overlayState.highlighting = show;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void refreshPlot(boolean skipClear) {
    RefractionProject[] refractionAccess = PickingContext.projects();
    try {
      this.overlayState.markLine = -9999;
      this.overlayState.markStation = -9999;

      if (skipClear == false) {
        getPlot().beginUpdate();
      }

      PlotCanvas canvas = plot.getCanvas();
      canvas.clearLayers();

      for (LayerEntry entry : this.overlays) {
        canvas.addLayer(entry.source, entry.layer);

        if (refractionAccess == null) {
          return;
        }
      }

      String primaryColumn = STRINGS[38];
      String secondaryColumn = STRINGS[12];
      String stringSelection = STRINGS[35];

      if (this.stringChoices != null) {
        stringSelection = stringList.getSelectedString();
      }

      // Set the axis columns
      this.overlayState.xColumn = primaryColumn;
      this.overlayState.yColumn = secondaryColumn;
      this.hasBasemap = (primaryColumn.equalsIgnoreCase(STRINGS[20]) && secondaryColumn
          .equalsIgnoreCase(STRINGS[4]));
      if (this.hasBasemap) {
        ProjectPolygon polygon
            = RefractionProject.getInstance().polygon();
        if (polygon.hasPoints()) {
          canvas.addLayer(polygon, -9999);
        }
      }

      this.secondaryPaintable = null;
      this.primaryPaintable = null;
      if (this.pickPlane == PickPlaneEnum.Sparse) {
        this.primaryPaintable = buildPaintable(STRINGS[2], primaryColumn,
            secondaryColumn, null);
        canvas.addLayer(this.primaryPaintable, -9999);
        this.secondaryPaintable = buildPaintable(STRINGS[9], primaryColumn,
            secondaryColumn, null);
        canvas.addLayer(this.secondaryPaintable, -9999);

        SparseCmpGatherManager traces = RefractionProject.getInstance().sparseCmpGathers();

        if (traces.size() > 0) {
          SparseCmpPaintable underlay = new SparseCmpPaintable(traces);
          canvas.addLayer(underlay, -9999);
        }
      }
      if (this.pickPlane == PickPlaneEnum.Bin) {
        this.primaryPaintable = buildPaintable(STRINGS[2], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.primaryPaintable, -9999);
        this.secondaryPaintable = buildPaintable(STRINGS[9], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.secondaryPaintable, -9999);
      }
      if (this.pickPlane == PickPlaneEnum.Shot) {
        if (this.hasBasemap && this.sideCheck.isSelected()) {
          this.secondaryPaintable = buildPaintable(STRINGS[9], primaryColumn,
              secondaryColumn, null);
          canvas.addLayer(this.secondaryPaintable, -9999);
        }
        this.primaryPaintable = buildPaintable(STRINGS[2], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.primaryPaintable, -9999);
      }
      if (this.pickPlane == PickPlaneEnum.Receiver) {
        if (this.hasBasemap && this.sideCheck.isSelected()) {
          this.primaryPaintable = buildPaintable(STRINGS[2], primaryColumn,
              secondaryColumn, null);
          canvas.addLayer(this.primaryPaintable, -9999);
        }
        this.secondaryPaintable = buildPaintable(STRINGS[9], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.secondaryPaintable, -9999);
      }
      if (this.pickPlane == PickPlaneEnum.Offset) {
        this.primaryPaintable = buildPaintable(STRINGS[2], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.primaryPaintable, -9999);
        this.secondaryPaintable = buildPaintable(STRINGS[9], primaryColumn,
            secondaryColumn, stringSelection);
        canvas.addLayer(this.secondaryPaintable, -9999);
      }

      // Redo the overlay
      this.overlayState.pickPlane = this.pickPlane;
      canvas.addLayer(this.overlayState, -9999);

      // Axis scaling mode
      if (this.hasBasemap) {
        canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
      }
      if (!this.hasBasemap || refractionAccess == null) {
        canvas.getViewTransform().setMode(ViewTransform.Mode.Normal);
      }

      plot.setXAxisLabel(primaryColumn);
      plot.setYAxisLabel(secondaryColumn);
      plot.setSubtitle(stringSelection);

      canvas.redraw();

      updateHandlers();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }

    try {
      getPlot().endUpdate();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  protected void updateHandlers() {
    RefractionProject[] refractionAccess = PickingContext.projects();
    try {
      PlotCanvas canvas = plot.getCanvas();
      canvas.clearHandlers();
      canvas.clearHandlers();

      if (this.eventHandler != null) {
        canvas.addHandler(this.eventHandler);
      }

      if (this.hoverHandler == null) {
        this.hoverHandler = new FlagHandler();
        this.hoverHandler.addListener(this);
      }

      if (this.selectionHandler == null) {
        this.selectionHandler = new StationSelectHandler(canvas);
        this.selectionHandler.addListener(this);
      }

      // Handle the options
      this.selectionHandler.autoUpdate = updateCheck
          .isSelected();

      // Create the input handlers when necessary
      if (this.clickHandler == null) {
        this.clickHandler = new ClickEventHandler(1);
        this.clickHandler.addListener(this);
      }

      if (modeCombo.getSelectedIndex() == 2) {
        this.hoverHandler.active = false;
        if (this.pickPlane == PickPlaneEnum.Shot) {
          this.hoverHandler.attach(this.overlayState.ensemble,
              STRINGS[28]);
        }
        if (this.pickPlane == PickPlaneEnum.Receiver) {
          this.hoverHandler.attach(this.overlayState.ensemble,
              STRINGS[11]);
        }

        if (this.hoverHandler.active) {
          canvas.addHandler(this.hoverHandler);
        }
        if (!this.hoverHandler.active || refractionAccess == null) {
          System.err.println(STRINGS[30]);
        }

        return;
      }
      if (modeCombo.getSelectedIndex() == 0) {
        // Click handler for the bin planes, selection handler for the station planes
        if (this.pickPlane == PickPlaneEnum.Bin ||
            this.pickPlane == PickPlaneEnum.Sparse) {
          canvas.addHandler(this.clickHandler);
        } else {
          if (this.pickPlane == PickPlaneEnum.Receiver) {
            canvas.addHandler(this.selectionHandler);

            this.selectionHandler.paintable = this.secondaryPaintable;
          } else {
            if (this.pickPlane == PickPlaneEnum.Shot) {
              canvas.addHandler(this.selectionHandler);

              this.selectionHandler.paintable = this.primaryPaintable;
            }
          }

        }

        return;
      }
      if (modeCombo.getSelectedIndex() == 1) {
        // Create the polygon handler when necessary
        if (this.polygonHandler == null) {
          this.polygonHandler = new SampleSource();
          this.polygonHandler.addListener(this);
          this.polygonHandler.closePolygon = true;
        }

        canvas.addHandler(this.polygonHandler);
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void reloadStringList() {
    try {
      this.stringChoices = null;
      if (this.pickPlane == PickPlaneEnum.Shot) {
        this.stringChoices = getDatabase().getColumnNames(
            STRINGS[2]);
      }
      if (this.pickPlane == PickPlaneEnum.Receiver) {
        this.stringChoices = getDatabase().getColumnNames(
            STRINGS[9]);
      }
      if (this.pickPlane == PickPlaneEnum.Bin) {
        this.stringChoices = getDatabase().intersectColumns(
            STRINGS[9], STRINGS[2]);
      }
      if (this.pickPlane == PickPlaneEnum.Sparse) {
        this.stringChoices = getDatabase().intersectColumns(
            STRINGS[9], STRINGS[2]);
      }
      if (this.pickPlane == PickPlaneEnum.Offset) {
        this.stringChoices = getDatabase().intersectColumns(
            STRINGS[9], STRINGS[2]);
      }

      this.stringList.removeAllItems();
      this.stringList.setEnabled(this.stringChoices != null);
      if (this.stringChoices != null) {
        this.stringList.setStringArray(this.stringChoices);
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void setPickPlane(PickPlaneEnum plane) {
    try {
      this.pickPlane = plane;

      // Update the modeCombo to the current plane
      this.updating = true;
      int oldSelection = this.modeCombo.getSelectedIndex();
      this.modeCombo.removeAllItems();
      if (this.pickPlane == PickPlaneEnum.Shot) {
        this.modeCombo.addItem(STRINGS[24]);
      }
      if (this.pickPlane == PickPlaneEnum.Receiver) {
        this.modeCombo.addItem(STRINGS[40]);
      }
      if (this.pickPlane == PickPlaneEnum.Bin) {
        this.modeCombo.addItem(STRINGS[16]);
      }
      if (this.pickPlane == PickPlaneEnum.Sparse) {
        this.modeCombo.addItem(STRINGS[15]);
      }
      if (this.pickPlane == PickPlaneEnum.Shot) {
        this.sideCheck.setText(STRINGS[13]);
      }
      if (this.pickPlane == PickPlaneEnum.Receiver) {
        this.sideCheck.setText(STRINGS[41]);
      }
      this.sideCheck.setVisible(this.pickPlane != PickPlaneEnum.Bin);

      this.modeCombo.addItem(STRINGS[17]);
      if (this.pickPlane == PickPlaneEnum.Shot) {
        this.modeCombo.addItem(STRINGS[14]);
      }
      if (this.pickPlane == PickPlaneEnum.Receiver) {
        this.modeCombo.addItem(STRINGS[37]);
      }
      this.modeCombo.setSelectedIndex(Math.min(oldSelection, this.modeCombo.getItemCount() - 1));

      this.updating = false;

      reloadStringList();
      refreshPlot(true);
      updateHandlers();
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  protected JComponent createPanel() {
    try {
      LinearLayoutWidget mainPane = new LinearLayoutWidget(
          Direction.Vertical, 0, null);
      return mainPane;
    } catch (Exception extraList) {
      ExceptionMonitor.add(extraList);
      return null;
    }
  }

  public void itemStateChanged(ItemEvent event) {
    try {
      if (event.getSource() == this.modeCombo) {
        if (!this.updating) {
          updateHandlers();
        }
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public void actionPerformed(ActionEvent event) {
    try {
      RefractionProject refractionProject = RefractionProject
          .getInstance();

      if (event.getSource() == this.sideCheck ||
          event.getSource() == this.optionCheck ||
          event.getSource() == this.receiverCheck) {
        refreshPlot(false);
      } else if (event.getSource() == this.updateCheck) {
        updateHandlers();
      } else if (event.getSource() == this.overlayCheck) {
        this.overlayState.overlayEnabled = this.overlayCheck
            .isSelected();
        this.plot.repaint();
      } else if (event.getSource() == this.reloadButton) {
        reloadStringList();
      } else if (event.getSource() == this.refreshButton) {
        refreshPlot(false);
      } else if (this.applyEditsButton == event.getSource()) {
        refractionProject.polygon()
            .apply();
        refractionProject.save();

        // Send message about the polygon
        Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this,
            this);
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }

  public int getClickX() {
    return this.clickHandler.pixelX;
  }

  public int getClickY() {
    return this.clickHandler.pixelY;
  }

  public double getWorldX() {
    return this.clickHandler.worldX;
  }

  public double getWorldY() {
    return this.clickHandler.worldY;
  }

  @Override
  public void handleGenericObjectListener(Object source, Object detail) {
    RefractionProject[] refractionAccess = PickingContext.projects();
    try {
      if (source == this.stringList) {
        refreshPlot(false);
      } else {
        RefractionProject refractionProject = RefractionProject
            .getInstance();

        if (source == this.hoverHandler) {
          if (this.hoverHandler.dragging) {
            for (WeakReference<PickListener> wlistener : this.listeners) {
              PickListener listener = wlistener.get();
              if (listener != null) {
                if (this.pickPlane == PickPlaneEnum.Shot) {
                  listener
                      .shotFlagMoved(this.hoverHandler.flagX,
                          this.hoverHandler.flagY);
                }
                if (this.pickPlane == PickPlaneEnum.Receiver) {
                  listener
                      .receiverFlagMoved(this.hoverHandler.flagX,
                          this.hoverHandler.flagY);
                }
              }

              if (refractionAccess == null) {
                break;
              }
            }
          } else {
            if (this.hoverHandler.released) {
              this.modeCombo.setSelectedIndex(0);

              for (WeakReference<PickListener> wlistener : this.listeners) {
                PickListener listener = wlistener.get();
                if (listener != null) {
                  if (this.pickPlane == PickPlaneEnum.Receiver) {
                    listener
                        .receiverFlagPlaced(this.hoverHandler.flagX,
                            this.hoverHandler.flagY);
                  }
                  if (this.pickPlane == PickPlaneEnum.Shot) {
                    listener
                        .shotFlagPlaced(this.hoverHandler.flagX,
                            this.hoverHandler.flagY);
                  }
                }

                if (refractionAccess == null) {
                  break;
                }
              }
            }
          }
        } else if (source == this.polygonHandler) {
          if (this.polygonHandler.busy) {
            return;
          }
          if (!this.polygonHandler.loaded) {
            return;
          }

          int pointCount = this.polygonHandler.getPointCount();
          if (this.polygonHandler.getPointCount() < 3) {
            return; // Not enough points for a polygon
          }

          ProjectPolygon polygon = RefractionProject
              .getInstance().polygon();
          polygon.x = new double[pointCount];
          polygon.y = new double[pointCount];
          for (int i = 0; i < pointCount; i++) {
            polygon.x[i] = this.polygonHandler
                .getX(i);
            polygon.y[i] = this.polygonHandler
                .getY(i);
            if (refractionAccess == null) {
              return;
            }
          }

          RefractionProject
              .getInstance().save();

          // Send message about the polygon
          Messenger.broadcast(Messenger.Message.ProjectPolygonModified, source,
              null);
        } else if (source == this.selectionHandler) {
          if (this.pickPlane == PickPlaneEnum.Receiver) {
            int selectedStation = this.selectionHandler.selectedIndex;
            if (selectedStation < 0) {
              return;
            }

            for (WeakReference<PickListener> wlistener : this.listeners) {
              PickListener listener = wlistener.get();
              if (refractionAccess == null) {
                if (listener != null) {
                  if (this.selectionHandler.secondaryIndex >= 0) {
                    listener.shotPairSelected(selectedStation,
                        this.selectionHandler.secondaryIndex);
                  }
                  listener.shotSelected(selectedStation);
                }
                return;
              }
              if (listener != null && this.selectionHandler.secondaryIndex < 0) {
                listener.receiverSelected(selectedStation);
              }
            }
            return;
          }
          if (this.pickPlane == PickPlaneEnum.Shot) {
            int selectedStation = this.selectionHandler.selectedIndex;
            if (selectedStation < 0) {
              return;
            }

            for (WeakReference<PickListener> wlistener : this.listeners) {
              PickListener listener = wlistener.get();
              if (listener != null) {
                if (this.selectionHandler.secondaryIndex >= 0) {
                  listener.shotPairSelected(selectedStation,
                      this.selectionHandler.secondaryIndex);
                  if (refractionAccess == null) {
                    listener.shotSelected(selectedStation);
                  }
                } else {
                  listener.shotSelected(selectedStation);
                }
              }
              if (refractionAccess == null) {
                return;
              }
            }
          }

        } else if (source == this.clickHandler) {
          if (this.pickPlane == PickPlaneEnum.Bin) {
            if (this.hasBasemap) {
              if (refractionProject.hasBin2D()) {
                int selectedBin = refractionProject.bin2D()
                    .nearestBin(this.clickHandler.worldX, this.clickHandler.worldY);

                if (this.clickHandler.broadcastSelection) {
                  Messenger.broadcastBin2DSelected(this, selectedBin);
                }
                if (!this.clickHandler.broadcastSelection || refractionAccess == null) {
                  for (WeakReference<PickListener> wlistener : this.listeners) {
                    PickListener listener = wlistener.get();
                    if (refractionAccess == null) {
                      if (listener != null) {
                        listener.receiverSelected(selectedBin);
                      }
                      return;
                    }
                    if (listener != null) {
                      listener.bin2DSelected(selectedBin);
                    }
                  }
                }
              }
            }
          }

          if (this.pickPlane == PickPlaneEnum.Sparse) {
            if (this.hasBasemap) {
              if (refractionProject.hasBin3D()) {
                RefractionProject project = RefractionProject
                    .getInstance();
                SparseCmpGatherManager traces = RefractionProject
                    .getInstance().sparseCmpGathers();
                traces.selectNearestCMP(this.clickHandler.worldX,
                    this.clickHandler.worldY, this.selectedEnsemble);

                project.traceData().traceTable()
                    .fillEnsembleHeaders(this.selectedEnsemble);
                project.loadEnsemble(this.selectedEnsemble, true, true);
                project.updateEnsemble(this.selectedEnsemble);

                for (WeakReference<PickListener> wlistener : this.listeners) {
                  PickListener listener = wlistener.get();
                  if (refractionAccess == null) {
                    break;
                  }
                  if (listener != null) {
                    listener.ensembleSelected(this.selectedEnsemble);
                  }
                }
              }
            }
          }
          if (this.pickPlane == PickPlaneEnum.Bin) {
            if (this.hasBasemap) {
              if (refractionProject.hasBin3D()) {
                refractionProject.bin3D().setWorldLocation(
                    this.clickHandler.worldX, this.clickHandler.worldY);
                int selectedShot = refractionProject.bin3D().inlineNumber;
                int selectedReceiver = refractionProject.bin3D().crosslineNumber;

                if (this.clickHandler.broadcastSelection) {
                  Messenger.broadcastBin3DSelected(this, selectedShot,
                      selectedReceiver);
                } else {
                  for (WeakReference<PickListener> wlistener : this.listeners) {
                    PickListener listener = wlistener.get();
                    if (refractionAccess == null) {
                      break;
                    }
                    if (listener != null) {
                      listener
                          .bin3DSelected(selectedShot, selectedReceiver);
                    }
                  }
                }
              }
            }
          }
          if (this.pickPlane == PickPlaneEnum.Shot) {
            int selectedStation = this.primaryPaintable.indexAt(this.clickHandler.pixelX,
                this.clickHandler.pixelY);
            if (selectedStation < 0) {
              return;
            }

            if (this.clickHandler.broadcastSelection) {
              Messenger.broadcastShotSelected(this, selectedStation);
            }
            if (!this.clickHandler.broadcastSelection || refractionAccess == null) {
              for (WeakReference<PickListener> wlistener : this.listeners) {
                PickListener listener = wlistener.get();
                if (refractionAccess == null) {
                  if (listener != null) {
                    listener.receiverSelected(selectedStation);
                  }
                  return;
                }
                if (listener != null) {
                  listener.shotSelected(selectedStation);
                }
              }
            }
          }
          if (this.pickPlane == PickPlaneEnum.Receiver) {
            int selectedStation = this.secondaryPaintable.indexAt(this.clickHandler.pixelX,
                this.clickHandler.pixelY);
            if (selectedStation < 0) {
              return;
            }

            if (this.clickHandler.broadcastSelection) {
              Messenger.broadcastReceiverSelected(this, selectedStation);
            } else {
              for (WeakReference<PickListener> wlistener : this.listeners) {
                PickListener listener = wlistener.get();
                if (refractionAccess == null) {
                  return;
                }
                if (listener != null) {
                  listener.receiverSelected(selectedStation);
                }
              }
            }
          }
        }
      }
    } catch (Exception caught) {
      ExceptionMonitor.add(caught);
    }
  }
}
