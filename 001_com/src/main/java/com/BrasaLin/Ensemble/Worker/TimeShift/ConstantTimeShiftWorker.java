/*
 * Adds one constant time shift to traces of an input ensemble, working in place, so output 0 is
 * the same ensemble object that was passed to work. The editor, built once and cached, holds a
 * slider for the shift and, when advancedMode is set, three tabs that each edit a parameter
 * subtree. Widget events copy the editor state into parameters and then broadcast, so observers
 * read the updated values. In advanced mode, work first clears the trace flags, then lets each
 * enabled subtree flag traces, and shifts only flagged traces if any subtree was enabled. A static
 * array of RefractionSession is created in the static initializer, shared through static accessors
 * and also read by HeaderTimeShiftWorker.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.EnsembleSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * The worker is its own listener for slider, generic-object, action and messenger events, and
 * every handler reports exceptions to ExceptionMonitor instead of throwing.
 */
public class ConstantTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {
  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------

  protected Ensemble ensemble = null;

  //---------------------------------------------------------------------------
  // Fields - Widgets
  //---------------------------------------------------------------------------

  protected LinearLayoutWidget editorPanel;
  /**
   * Created only in editorWidget, in the same step that assigns editorPanel, so a non-null
   * editorPanel means the slider exists too.
   */
  protected SliderWidget sliderWidget;
  /**
   * The three tabs are created only if advancedMode was true when the editor was built; otherwise
   * they stay null and getParametersFromWidget skips them.
   */
  protected EnsembleSettingsWidget firstTab;
  protected EnsembleSettingsWidget secondTab;
  protected EnsembleSettingsWidget thirdTab;

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  public ConstantTimeShiftWorker() {
    try {
      // lookupNames is filled by the static initializer, which runs before any constructor; a
      // failure here is only reported, so the worker is still constructed.
      title = ConstantTimeShiftWorker.lookupNames[(9)];
      category = ConstantTimeShiftWorker.lookupNames[(5)];
      description = ConstantTimeShiftWorker.lookupNames[(8)];
      enabled = true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //---------------------------------------------------------------------------
  // Utility
  //---------------------------------------------------------------------------

  @Override
  public String uniqueID() {
    return ConstantTimeShiftWorker.lookupNames[(22)];
  }

  //---------------------------------------------------------------------------
  // IParameterWidgetListener
  //---------------------------------------------------------------------------

  @Override
  public void handleParameterWidgetChanged(Object userData) {
    try {
      // Parameters are refreshed before the broadcast so that anything reacting to it reads the
      // new shift and tab settings.
      getParametersFromWidget();
      broadcast(this, ConstantTimeShiftWorker.lookupNames[(24)]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //--------------------------------------------------------------------------
  // Messenger
  //--------------------------------------------------------------------------

  @Override
  public void handleMessenger(Messenger.Message messageID, Object sender, Object userData) {
  }

  //---------------------------------------------------------------------------
  // GenericObjectListener.Listener
  //---------------------------------------------------------------------------

  @Override
  public void handleGenericObjectListener(Object sender, Object userData) {
    try {
      getParametersFromWidget();
      broadcast(this, ConstantTimeShiftWorker.lookupNames[(14)]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //---------------------------------------------------------------------------
  // ActionListener
  //---------------------------------------------------------------------------

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      broadcast(this, ConstantTimeShiftWorker.lookupNames[(24)]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //---------------------------------------------------------------------------
  // Methods - Parameters
  //---------------------------------------------------------------------------

  @Override
  public void getParametersFromWidget() {
    try {
      // Without a built editor there is nothing to read, and returning keeps parameters loaded
      // from elsewhere from being overwritten.
      if (editorPanel == null) {
        return;
      }

      // Shift
      try {
        // The first tab is saved in the same block as the shift, so a failure reading the slider
        // also skips saving that tab.
        double shift = sliderWidget.getDoubleValue();
        parameters.double_put(ConstantTimeShiftWorker.lookupNames[(7)], shift);
        if (firstTab != null) {
          firstTab.saveSettings();
        }
      } catch (Exception ex) {
        // Each inner block rethrows, so the first failure skips the remaining tabs and reaches the
        // outer handler, which only reports it; the caller never sees an exception.
        throw ex;
      }

      // Second tab
      try {
        if (secondTab != null) {
          secondTab.saveSettings();
        }
      } catch (Exception ex) {
        throw ex;
      }

      // Third tab
      try {
        if (thirdTab != null) {
          thirdTab.saveSettings();
        }
      } catch (Exception ex) {
        throw ex;
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //---------------------------------------------------------------------------
  // Methods - Parameter Widget
  //---------------------------------------------------------------------------

  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception {
    try {
      // The panel is built on the first call only; later calls return the same component, and
      // reloadEditorWidgetFromParams is empty, so later parameter changes are not pushed back into
      // it.
      if (editorPanel == null) {
        editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                0, null);

        // Shift
        double shift = parameters.double_get(ConstantTimeShiftWorker.lookupNames[(7)], 0.0);
        // The slider starts at the stored shift, or 0.0 when none is stored, and spans -2000.0 to
        // 2000.0; setRangeLocked keeps those bounds fixed.
        sliderWidget = new SliderWidget(this, null, ConstantTimeShiftWorker.lookupNames[(6)], 0, shift, -2000.0, 2000.0);
        sliderWidget.setRangeLocked(true);
        Tools_FontChanger.changeSizeOfFont(sliderWidget, -1, null, true);
        editorPanel.addComponent(sliderWidget, 0);

        // Advanced features enabled
        if (ConstantTimeShiftWorker.advancedMode) {
          // Spacer
          editorPanel.createGapLabel(20);

          // Advanced features
          JLabel advancedFeatures = new JLabel(ConstantTimeShiftWorker.lookupNames[(3)]);
          // The label and tabs appear only in advanced mode, matching work, which consults the
          // flag subtrees only in that mode.
          editorPanel.addComponent(advancedFeatures, 0);

          // Ensemble setting widgets
          JTabbedPane tab_pane = new JTabbedPane();

          // First tab
          firstTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(11)]));
          // Each tab is given a subtree fetched with ParameterTree_get, and
          // getParametersFromWidget later calls saveSettings on each tab.
          tab_pane.addTab(ConstantTimeShiftWorker.lookupNames[(18)], firstTab);

          // Second tab
          secondTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(21)]));
          tab_pane.addTab(ConstantTimeShiftWorker.lookupNames[(17)], secondTab);

          // Third tab
          thirdTab = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(19)]));
          tab_pane.addTab(ConstantTimeShiftWorker.lookupNames[(10)], thirdTab);

          // Add
          editorPanel.addComponent(tab_pane, 0);
        } // Advanced features enabled

        // Ending
        editorPanel.addStretch(10);
      }

      // The same cached panel is returned on every call; a build failure is reported and then
      // rethrown, unlike the other handlers here.
      return editorPanel;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }

  }

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------

  @Override
  public boolean requiresTraceTableColumns() {
    return false;
  }

  /**
   * Returns false when the subtree's enable flag is missing or false. Otherwise it reads a header
   * name, an operator string and a min and max that both default to -1e20, flags traces of ens
   * through Tools_Ensemble and returns true. An exception is reported and counts as not in use, so
   * one broken subtree does not stop work.
   */
  protected boolean flagTracesFromParams(Ensemble ens, ParameterTree tree) {
    try {
      // Use this?
      if (!tree.bool_get(ConstantTimeShiftWorker.lookupNames[(2)], false)) {
        return false;
      }

      // Load
      String headerName = tree.string_get(ConstantTimeShiftWorker.lookupNames[(13)], ConstantTimeShiftWorker.lookupNames[(23)]);
      String opStr = tree.string_get(ConstantTimeShiftWorker.lookupNames[(20)], ConstantTimeShiftWorker.lookupNames[(25)]);
      double minValue = tree.double_get(ConstantTimeShiftWorker.lookupNames[(12)], -1e20);
      double maxValue = tree.double_get(ConstantTimeShiftWorker.lookupNames[(26)], -1e20);

      // Apply
      Tools_Ensemble.flagTracesForInputEnsemble(ens, headerName, opStr,
              minValue, maxValue);
      return true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return false;
    }

  }

  /**
   * Keeps a reference to the input rather than a copy, so the shift is applied to the caller's
   * traces and output(0) returns that same object.
   */
  protected void work(Ensemble inEnsemble) throws Exception {
    RefractionSession[] shared_traceFlags = ConstantTimeShiftWorker.getSharedTraceFlags();
    try {
      // Links input to output, in place
      ensemble = inEnsemble;

      // Reset TraceFlags to a known state
      boolean usingTraceFlags = false;
      boolean usingTraceHeaderFlags = false;
      boolean usingExternalFlagSource = false;
      boolean usingHeaderValueDecision = false;
      // Flags are cleared before any subtree is applied, so only this run's enabled sources can
      // affect which traces are selected.
      Tools_Ensemble.clearFlagTracesForInputEnsemble(inEnsemble);

      // Enabled trace flags usage
      if (ConstantTimeShiftWorker.advancedMode) {
        // The three subtrees are applied to the same ensemble one after another; each return value
        // only records whether that source was enabled.
        ParameterTree treeRef;
        treeRef = parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(4)]);
        usingTraceHeaderFlags = flagTracesFromParams(inEnsemble, treeRef);

        treeRef = parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(27)]);
        usingTraceFlags = flagTracesFromParams(inEnsemble, treeRef);

        treeRef = parameters.ParameterTree_get(ConstantTimeShiftWorker.lookupNames[(15)]);
        usingHeaderValueDecision = flagTracesFromParams(inEnsemble, treeRef);
      } // Enabled trace flags usage

      // Any flag source in use
      usingExternalFlagSource = usingTraceHeaderFlags || usingTraceFlags
              || usingHeaderValueDecision;

      // Apply the shift
      double shift = parameters.double_get(ConstantTimeShiftWorker.lookupNames[(16)], 0.0);
      for (int i = 0; (i < inEnsemble.traceCount()); i++) {
        // Skip?
        EnsembleTrace tr = inEnsemble.trace(i);
        boolean process = true;
        if (shared_traceFlags == null) {
          return;
        }
        // With no enabled source, every trace that has data is shifted. If, for example, one
        // enabled subtree flags 3 of 10 traces, only those 3 are shifted.
        if (!usingExternalFlagSource) {
          process = true;
        } else {
          process = tr.flagged;
        }
        if (!process) {
          continue;
        } else if (!tr.hasData()) {
          continue;
        }

        FloatArrayWrapper w = tr.data();
        // The double shift is cast to float before it is added, so it is rounded to float
        // precision.
        w.addShiftToFirstSampleCoord((float) shift);
      }
    } catch (Exception ex) {
      // On failure the worker is marked unsuccessful with the exception text as status; ensemble
      // already points at the input, so output 0 still reports valid.
      ExceptionMonitor.add(ex);
      workSucceeded = false;
      statusMessage = ex.getMessage();
    }

  }

  //---------------------------------------------------------------------------
  // Methods - Outputs
  //---------------------------------------------------------------------------

  @Override
  public int outputCount() {
    return 1;
  }

  @Override
  public boolean outputValid(int index) throws Exception {
    switch (index) {
      case 0:
        // The ensemble field is set only in work, so output 0 becomes valid after the first run.
        return ensemble != null;
      default:
        return false;
    }

  }

  @Override
  public String outputName(int index) throws Exception {
    switch (index) {
      case 0:
        return ConstantTimeShiftWorker.lookupNames[(1)];
      default:
        return ConstantTimeShiftWorker.lookupNames[(0)];
    }

  }

  @Override
  public Ensemble output(int index) throws Exception {
    switch (index) {
      case 0:
        return ensemble;
      default:
        return null;
    }

  }

  @Override
  public void reloadEditorWidgetFromParams() {
  }

  //------------------------------------------------------------------------------
  // Methods - Shared Flags
  //------------------------------------------------------------------------------

  public static void setSharedTraceFlags(RefractionSession[] rs) {
    // All instances of both workers share one static array; the setter stores the reference it is
    // given.
    ConstantTimeShiftWorker.sharedTraceFlags = rs;
  }

  public static RefractionSession[] getSharedTraceFlags() {
    return ConstantTimeShiftWorker.sharedTraceFlags;
  }

  private static RefractionSession[] sharedTraceFlags;

  /** Whether the editor offers, and the work applies, the selection of traces by header and trace flags. */
  static boolean advancedMode = false;

  /**
   * Fixed-position table of strings used for titles, parameter keys, labels and output names,
   * filled once by the static initializer.
   */
  private static final String[] lookupNames;

  // Sets up the shared flags and decodes the lookup strings
  static {

    // Publishes a one-element RefractionSession array as the shared flags before filling the
    // 28-slot table. It reads the input in chunks, XORs each character with a key and interns the
    // result in order.
    String[] _d = new String[28];
    RefractionSession[] _flags = new RefractionSession[1];
    int _p = 0;
    String _in = "";
    int _ilen = _in.length();
    setSharedTraceFlags(_flags);
    char _nextch = 5;
    int _i = -1;

    if (_ilen == 0) lookupNames = _d; else
    _lbl1:
    while (true) {
      int _method = 58;
      _i++;
      // With _i starting at -1, the first chunk spans positions 0 to 4 because the first length is
      // 5. Position 5 then holds the next length n, and that chunk spans 6 to 5+n.
      String _subcode = _in.substring(_i, _i + _nextch);
      int _case = -1;
      while (true) {
        int _case2 = _case;
        char[] _ach = _subcode.toCharArray();
        int _ilen2 = _ach.length;
        for (int _i2 = 0; (_i2 < _ilen2); _i2++) {
          // The key depends on the position within the chunk modulo 7; for example, position 8
          // falls in case 1 and uses _method ^ 31.
          switch (_i2 % 7) {
            case 0:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 78)));
              break;
            case 1:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 31)));
              break;
            case 2:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 71)));
              break;
            case 3:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 60)));
              break;
            case 4:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 112)));
              break;
            case 5:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 66)));
              break;
            default:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 96)));
              break;
          }

        }
        String _decryptedstring = new String(_ach).intern();
        // _case2 is -1 during the first pass, where _method is 58, and 0 during the second pass,
        // where _method is 100.
        switch (_case2) {
          case 0:
            _d[_p++] = _decryptedstring;
            _i += _nextch;
            if (_i < _ilen) {
              _nextch = _in.charAt(_i);
              break;
            } else {
              // The table is published only when the second pass runs out of input.
              lookupNames = _d;
              break _lbl1;
            }
          default:
            _d[_p++] = _decryptedstring;
            _i += _nextch;
            if (_i < _ilen) {
              _nextch = _in.charAt(_i);
              continue _lbl1;
            } else {
              // When the first input runs out, position and chunk length are reset (length 7) and
              // the inner loop switches to the second pass.
              _in = "";
              _ilen = _in.length();
              _nextch = 7;
              _i = -1;
              break;
            }
        }
        _method = 100;
        _i++;
        _subcode = _in.substring(_i, _i + _nextch);
        _case = 0;
      }
    }

  }

}
