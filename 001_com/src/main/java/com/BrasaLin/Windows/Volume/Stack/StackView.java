package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseState;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayPaintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StackView extends JSplitPane implements
                                              ActionListener,
                                              GenericObjectListener.Listener,
                                              ItemListener,
                                              EnsembleGraphView.Listener {

  protected int _slotCount = 2;
  protected VolumeData _volume;
  protected TabbedPanelWidget _tabbedPanel = new TabbedPanelWidget();
  protected SequenceEditorWidget _sequenceModel;
  protected EnsembleSettingsWidget _titleWidget;
  protected FirstBreakWidget _diagramPanel;
  protected EnsembleWorker_Sequence _rf;
  protected MapPanel _canvas = new MapPanel(false);
  protected JLabel _statusLabel = new JLabel(" ");
  protected ClickEventHandler _clickHandler = new ClickEventHandler(1);
  protected MouseState _dragHandler = new MouseState();
  protected RangeInputWidget _rangeWidget;
  protected ArrayList<EnsembleSlot> _slots = new ArrayList<>();
  protected ArrayList<ParameterWidget> _parameterWidgets = new ArrayList<>();
  private static final String[] s;

  static {
    String[] tempStrings = new String[15];
    int index = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0015';
    int offset = -1;
    outer:
    while (true) {
      if (dataLength == 0) { s = tempStrings; break; }
      int seed = 57;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int state = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int key = seed;
        int pos = 0;
        while (true) {
          if (charCount <= pos) {
            String clearText = new String(chars).intern();
            switch (state) {
              case 0:
                tempStrings[index++] = clearText;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  break;
                }
                s = tempStrings;
                break outer;
              default:
                tempStrings[index++] = clearText;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  continue outer;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\r';
                offset = -1;
                break;
            }
            seed = 102;
            offset++;
            chunk = data.substring(offset, offset + chunkLength);
            state = 0;
            break;
          }
          int mask;
          switch (pos % 7) {
            case 0:
              mask = 14;
              break;
            case 1:
              mask = 61;
              break;
            case 2:
              mask = 118;
              break;
            case 3:
              mask = 47;
              break;
            case 4:
              mask = 59;
              break;
            case 5:
              mask = 106;
              break;
            default:
              mask = 1;
              break;
          }
          chars[pos] = (char) (chars[pos] ^ (key ^ mask));
          pos++;
        }
      }
    }
  }

  public StackView(VolumeData volume) {
    super(1);

    try { // Constructor

      /////////////////////////////////////////////////////////////////////////
      // Figure out how many groups (slots) we need

      _volume = volume;
      if (_volume.isSegyFormat()) {
        _slotCount = 2;
      } else {
        _slotCount = 1;
      }

      /////////////////////////////////////////////////////////////////////////
      // Create the main left and right panels.

      setLeftComponent(createLeftPanel());
      setRightComponent(createSlotList());

      /////////////////////////////////////////////////////////////////////////
      // Now put on the initial canvas data.

      refreshCanvas();

      /////////////////////////////////////////////////////////////////////////
      // Install various handlers

      _dragHandler.addListener(this);
      _clickHandler.addListener(this);
      registerHandlers();

      /////////////////////////////////////////////////////////////////////////
      // For a non-SEGY dataset, read in the one and only ensemble now.

      if (!_volume.isSegyFormat()) {
        Ensemble ens = _slots.get(0).displayEnsemble;
        _volume.populateEnsembleAll(ens, true);
        loadSlot(0, true);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /** guard array of the first break loops: the normal path needs it non-null */
  private static final int[] scratch = new int[1];

  public static int[] getScratch() {
    return scratch;
  }

  protected JComponent createWigglePanel() {
    try { // Method
      LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      _titleWidget = new EnsembleSettingsWidget(s[0]);
      panel.addComponent(_titleWidget, 0);
      panel.addStretch(10);
      return panel;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  protected JComponent createControlPanel() {
    try { // Method
      LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      for (int i = 0 ; i < _slotCount ; i++) {
        String label = String.format(s[3], i + 1);
        ParameterWidget w = new ParameterWidget(label);
        w.getBroadcaster().addListener(this);
        _parameterWidgets.add(w);
        panel.addComponent(w, 0);
      }

      _rangeWidget = new RangeInputWidget(s[11], s[7]);
      _rangeWidget.getChangeListener().addListener(this);
      _rangeWidget.setRangeText(250.0, 600.0);
      panel.addComponent(_rangeWidget, 0);

      Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
      panel.addComponent(_statusLabel, 0);
      _statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      _statusLabel.setForeground(Color.blue);
      panel.addComponent(_canvas, 10);
      _canvas.setControlsVisible(false);

      panel.setPreferredSize(new Dimension(300, 1200));
      panel.setMaximumSize(new Dimension(300, 1200));
      return panel;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  protected JComponent createLeftPanel() {
    try { // Method

      /////////////////////////////////////////////////////////////////////////
      // Create a sequence and first break picking engine.

      _sequenceModel = new SequenceEditorWidget(s[10], EnsembleWorker_Sequence.SequenceType.Interactive);
      _rf = _sequenceModel.getSequence();
      _rf.addListener(this);
      _diagramPanel = new FirstBreakWidget();
      _diagramPanel.getListener().addListener(this);

      /////////////////////////////////////////////////////////////////////////
      // Create a tabbed panel.

      if (_volume.isSegyFormat()) {
        _tabbedPanel.addTab(ButtonDirection.Basemap, createControlPanel(), s[9]);
      }
      _tabbedPanel.addTab(ButtonDirection.Sequence, _sequenceModel, s[12]);
      _tabbedPanel.addTab(ButtonDirection.Wiggle, createWigglePanel(), s[5]);
      _tabbedPanel.addTab(ButtonDirection.Diagram, _diagramPanel, s[2]);

      _tabbedPanel.setPreferredSize(new Dimension(300, 500));

      return _tabbedPanel;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  protected JComponent createSlotList() {
    try { // Method
      LinearLayoutWidget list = LinearLayoutWidget.vert(5, null);

      for (int i = 0 ; i < _slotCount ; i++) {
        EnsembleSlot slot = new EnsembleSlot();
        slot.addListener(this);
        list.addComponent(slot, 10);
        _slots.add(slot);
      }
      return list;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  @Override
  public void onEnsembleChanged(EnsembleGraphView source, int zero, boolean flag) {
    try { // Method
      refreshCanvas();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void registerHandlers() {
    try { // Method
      if (!_volume.isSegyFormat()) return;
      PlotCanvas plot = _canvas.getCanvas();
      plot.clearHandlers();
      plot.addHandler(_dragHandler);
      plot.addHandler(_clickHandler);
      plot.enableEventHandlers();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void refreshCanvas() {
    try { // Method
      if (!_volume.isSegyFormat()) return;
      PlotCanvas plot = _canvas.getCanvas();
      plot.clearLayers();

      plot.clearHandlers();
      plot.addLayer(_volume.getGeometry(), -9999);
      for (EnsembleSlot slot : _slots) {
        slot.overlay.ensemble = slot.resultEnsemble;
        plot.addLayer(slot.overlay, -9999);
      }
      plot.getViewTransform().setMode(ViewTransform.Mode.Basemap);
      plot.resetView();
      plot.repaint();

      registerHandlers();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void applyParameter(int slotIndex) {
    try { // Method
      if (!_volume.isSegyFormat()) return;
      _slots.get(slotIndex).mode = _parameterWidgets.get(slotIndex).getMode();
      _slots.get(slotIndex).parameterValue = _parameterWidgets.get(slotIndex).getValue();

      Ensemble ens = _slots.get(slotIndex).displayEnsemble;
      if (_slots.get(slotIndex).mode.equals(s[6])) {
        _volume.populateEnsembleByIndex(ens, _slots.get(slotIndex).parameterValue, true);
      } else {
        _volume.populateEnsembleByInline(ens, _slots.get(slotIndex).parameterValue, true);
      }
      loadSlot(slotIndex, true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void refreshSlots() {
    try { // Method
      for (EnsembleSlot w : _slots) {
        _diagramPanel.computePicks(w.resultEnsemble, s[14]);
        w.refresh();
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected void loadSlot(int slotIndex, boolean redraw) {
    try { // Method
      EnsembleSlot slot = _slots.get(slotIndex);

      slot.displayEnsemble.copyToOtherEnsemble(slot.workingEnsemble);
      if (_volume.isSegyFormat()) {
        if (_parameterWidgets.get(slotIndex).isChecked()) {
          slot.resultEnsemble = _rf.work(slot.workingEnsemble);
        } else {
          slot.resultEnsemble = slot.workingEnsemble;
        }
      } else {
        slot.resultEnsemble = _rf.work(slot.workingEnsemble);
      }

      _diagramPanel.computePicks(slot.resultEnsemble, s[4]);
      slot.setEnsemble(0, slot.resultEnsemble);
      if (redraw) {
        slot.autoScale();
        slot.initialize();
      } else {
        slot.refresh();
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Implement ItemListener

  @Override
  public void itemStateChanged(ItemEvent e) {
  }

  /////////////////////////////////////////////////////////////////////////////
  /// Implement GenericObjecListener

  @Override
  public void handleGenericObjectListener(Object sender, Object userData) {
    try { // Method

      //////////////////////////////////////////////////////////////////////////
      // Look for changes to the parameter spinners

      for (int i = 0 ; i < _parameterWidgets.size() ; i++) {
        Object paramObj = _parameterWidgets.get(i);
        if (paramObj == sender) {
          String str = (String) userData;
          if (str.equalsIgnoreCase(s[8])) {
            applyParameter(i);
            return;
          } else if (str.equalsIgnoreCase(s[13])) {
            loadSlot(i, false);
            return;
          }
        }
      }

      //////////////////////////////////////////////////////////////////////////
      // Look for picking changes from the diagram panel

      if (sender == _diagramPanel) {
        refreshSlots();
        return;
      }

      //////////////////////////////////////////////////////////////////////////
      // Did the user click on the map?

      if (sender == _clickHandler) {
        int i = _volume.getGeometry().getPrimaryIndexAt(_clickHandler.worldX, _clickHandler.worldY);
        int j = _volume.getGeometry().getSecondaryIndexAt(_clickHandler.worldX, _clickHandler.worldY);
        for (ParameterWidget w : _parameterWidgets) {
          w.setValues(i, j);
        }
        for (int index = 0 ; index < _parameterWidgets.size() ; index++) {
          applyParameter(index);
        }
      }

      //////////////////////////////////////////////////////////////////////////
      // Did the user drag the mouse on the map?

      if (sender == _dragHandler) {
        int i = _volume.getGeometry().getPrimaryIndexAt(_dragHandler.worldX, _dragHandler.worldY);
        int j = _volume.getGeometry().getSecondaryIndexAt(_dragHandler.worldX, _dragHandler.worldY);
        String msg = String.format(s[1], i, j);
        _statusLabel.setText(msg);
      }

      //////////////////////////////////////////////////////////////////////////
      // Did the user change the range?

      if (sender == _rangeWidget) {
        for (EnsembleGraphView w : _slots) {
          w.setTimeRange(_rangeWidget.isRangeEnabled(),
              _rangeWidget.getMin(),
              _rangeWidget.getMax());
        }
        return;
      }

      //////////////////////////////////////////////////////////////////////////
      // Did the user change the sequence?

      if (sender != _rf) return;
      if (!_rf.changeFlags.changed) return;
      for (int i = 0 ; i < _slots.size() ; i++) {
        loadSlot(i, false);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Implement ActionListener

  @Override
  public void actionPerformed(ActionEvent e) {
  }

  protected class EnsembleSlot extends EnsembleGraphView {

    public Ensemble displayEnsemble = new Ensemble();
    public Ensemble workingEnsemble = new Ensemble();
    public Ensemble resultEnsemble = new Ensemble();
    public OverlayPaintable overlay = new OverlayPaintable();

    public String mode = s[1];
    public int parameterValue = 1;

    public EnsembleSlot() {
      super(1);
      try { // Constructor
        if (RefractionSession.getInstance().getDatabase().isTimeMode()) {
          displayMode = 0;
          setAxisMode(0, 1);
          setAxisLabels(0, 0, s[3], s[2]);
        } else {
          displayMode = 1;
          setAxisMode(0, 0);
          setAxisLabels(0, 0, s[0], s[2]);
        }

        autoScale = true;
        showHeader = false;
        setSettingsWidget(_titleWidget);
      } catch (Exception e) {
        ExceptionMonitor.add(e);
      }
    }
    private static final String[] s;

    static {
      String[] tempStrings = new String[4];
      int index = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0005';
      int offset = -1;
      outer:
      while (true) {
        if (dataLength == 0) { s = tempStrings; break; }
        int seed = 12;
        offset++;
        String chunk = data.substring(offset, offset + chunkLength);
        int state = -1;
        while (true) {
          char[] chars = chunk.toCharArray();
          int charCount = chars.length;
          int key = seed;
          int pos = 0;
          while (true) {
            if (charCount <= pos) {
              String clearText = new String(chars).intern();
              switch (state) {
                case 0:
                  tempStrings[index++] = clearText;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  s = tempStrings;
                  break outer;
                default:
                  tempStrings[index++] = clearText;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue outer;
                  }
                  data = "";
                  dataLength = "".length();
                  chunkLength = '\u0006';
                  offset = -1;
                  break;
              }
              seed = 69;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              state = 0;
              break;
            }
            int mask;
            switch (pos % 7) {
              case 0:
                mask = 7;
                break;
              case 1:
                mask = 90;
                break;
              case 2:
                mask = 17;
                break;
              case 3:
                mask = 51;
                break;
              case 4:
                mask = 2;
                break;
              case 5:
                mask = 114;
                break;
              default:
                mask = 36;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            pos++;
          }
        }
      }
    }
  }

  protected class ParameterWidget extends LinearLayoutWidget 
                                  implements 
                                              ItemListener,
                                              ChangeListener,
                                              ActionListener {

    public static final String valueLabel;
    public static final String titleLabel;
    protected GenericObjectListener broadcaster = new GenericObjectListener();

    protected JComboBox<String> modeBox = new JComboBox<>();
    protected JSpinner valueSpinner = new JSpinner();
    protected JCheckBox enabledBox;
    protected boolean suppressEvents = true;
    protected int primaryValue = -99999;
    protected int secondaryValue = -99999;
    protected SpinnerNumberModel spinnerModel = null;

    public GenericObjectListener getBroadcaster() {
      return broadcaster;
    }

    public ParameterWidget(String title) {
      super(Direction.Vertical, 0, title);
      try { // Constructor
        LinearLayoutWidget horiz = createHorizontal(0, null, 0);
        modeBox.addItem(s[3]);
        modeBox.addItem(s[0]);
        modeBox.setSelectedIndex(0);
        modeBox.addItemListener(this);
        valueSpinner.addChangeListener(this);
        horiz.addComponent(modeBox, 10);
        horiz.addComponent(valueSpinner, 10);
        enabledBox = new JCheckBox(s[4]);
        enabledBox.setSelected(true);
        enabledBox.addActionListener(this);
        addComponent(enabledBox, 0);
        updateModel();
      } catch (Exception e) {
        ExceptionMonitor.add(e);
      }
    }

    public void setValues(int i, int j) {
      try { // Method
        suppressEvents = true;

        if (modeBox.getSelectedIndex() == 0) {
          spinnerModel.setValue(new Integer(i));
        } else {
          spinnerModel.setValue(new Integer(j));
        }

        suppressEvents = false;
      } catch (Exception e) {
        ExceptionMonitor.add(e);
      }
    }

    public boolean isChecked() {
      return enabledBox.isSelected();
    }

    public int getValue() {
      try { // Method
        if (spinnerModel == null) return -9999;
        return spinnerModel.getNumber().intValue();
      } catch (Exception e) {
        ExceptionMonitor.add(e);
        return -9999;
      }
    }

    public String getMode() {
      return (String) modeBox.getSelectedItem();
    }

    public void updateModel() {
      try { // Method
        suppressEvents = true;

        /////////////////////////////////////////////////////////////////////////
        // Compute the range for this mode.

        int max, min, value;
        if (modeBox.getSelectedIndex() == 0) {
          min = _volume.getGeometry().getPrimaryMin();
          max = _volume.getGeometry().getPrimaryMax();
          value = primaryValue;
        } else {
          min = _volume.getGeometry().getSecondaryMin();
          max = _volume.getGeometry().getSecondaryMax();
          value = secondaryValue;
        }

        /////////////////////////////////////////////////////////////////////////
        // Set the value

        value = Math.max(min, value);
        value = Math.min(max, value);
        spinnerModel = new SpinnerNumberModel(value, min, max, 1);

        valueSpinner.setModel(spinnerModel);
        suppressEvents = false;
      } catch (Exception e) {
        ExceptionMonitor.add(e);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try { // Method
        broadcaster.broadcast(this, s[5]);
      } catch (Exception ex) {
        ExceptionMonitor.add(ex);
      }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      try { // Method
        if (suppressEvents) return;
        if (spinnerModel == null) return;

        // Remember the values for each mode

        if (modeBox.getSelectedIndex() == 0) {
          primaryValue = spinnerModel.getNumber().intValue();
        } else {
          secondaryValue = spinnerModel.getNumber().intValue();
        }
        broadcaster.broadcast(this, s[2]);
      } catch (Exception ex) {
        ExceptionMonitor.add(ex);
      }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
      try { // Method
        updateModel();
        broadcaster.broadcast(this, s[6]);
      } catch (Exception ex) {
        ExceptionMonitor.add(ex);
      }
    }
    private static final String[] s;

    static {
      String[] tempStrings = new String[7];
      int index = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\t';
      int offset = -1;
      outer:
      while (true) {
        if (dataLength == 0) { s = tempStrings; valueLabel = s[2]; titleLabel = s[1]; break; }
        int seed = 55;
        offset++;
        String chunk = data.substring(offset, offset + chunkLength);
        int state = -1;
        while (true) {
          char[] chars = chunk.toCharArray();
          int charCount = chars.length;
          int key = seed;
          int pos = 0;
          while (true) {
            if (charCount <= pos) {
              String clearText = new String(chars).intern();
              switch (state) {
                case 0:
                  tempStrings[index++] = clearText;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  s = tempStrings;
                  valueLabel = s[2];
                  titleLabel = s[1];
                  break outer;
                default:
                  tempStrings[index++] = clearText;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue outer;
                  }
                  data = "";
                  dataLength = "".length();
                  chunkLength = '\r';
                  offset = -1;
                  break;
              }
              seed = 60;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              state = 0;
              break;
            }
            int mask;
            switch (pos % 7) {
              case 0:
                mask = 18;
                break;
              case 1:
                mask = 55;
                break;
              case 2:
                mask = 94;
                break;
              case 3:
                mask = 92;
                break;
              case 4:
                mask = 12;
                break;
              case 5:
                mask = 80;
                break;
              default:
                mask = 4;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            pos++;
          }
        }
      }
    }
  }
}
