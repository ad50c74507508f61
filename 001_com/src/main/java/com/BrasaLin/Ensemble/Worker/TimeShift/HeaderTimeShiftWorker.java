/*
 * Shifts each trace of an input ensemble, in place, by the value that trace holds in a header
 * field the user picks. The editor is a combo box of header names, filled from RefractionUtils in
 * the refraction app type and sorted, and it is refilled when the messenger reports column or
 * project-version changes. Picking a name stores it in parameters and broadcasts. work looks the
 * name up in the ensemble dictionary under two entry kinds and, for each match, adds every trace's
 * header value to its first-sample coordinate. It reads the shared RefractionSession array held by
 * ConstantTimeShiftWorker.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Listener handlers report exceptions to ExceptionMonitor rather than throwing; only editorWidget
 * rethrows.
 */
public class HeaderTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {
  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------

  protected Ensemble ensemble = null;

  //---------------------------------------------------------------------------
  // Fields - Widgets
  //---------------------------------------------------------------------------

  protected LinearLayoutWidget editorPanel;
  /**
   * Null until editorWidget runs; every reader either checks editorPanel first or relies on the
   * handler firing only after the editor exists.
   */
  protected ComboStringListWrapper stringSelector;


  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  public HeaderTimeShiftWorker() {
    try {
      // As in ConstantTimeShiftWorker, these strings come from lookupNames, which the static
      // initializer fills before any instance is made.
      title = HeaderTimeShiftWorker.lookupNames[(11)];
      category = HeaderTimeShiftWorker.lookupNames[(16)];
      description = HeaderTimeShiftWorker.lookupNames[(7)];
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
    return HeaderTimeShiftWorker.lookupNames[(9)];
  }

  //---------------------------------------------------------------------------
  // Messenger.Listener
  //---------------------------------------------------------------------------

  @Override
  public void handleMessenger(Messenger.Message messageID, Object sender, Object userData) {
    try {
      // Only column changes and project-version changes trigger a reload, and other messages are
      // ignored. Registration happens in editorWidget, so no messages arrive before the editor
      // exists.
      if ((messageID == Messenger.Message.ColumnsModified) ||
              (messageID == Messenger.Message.ProjectVersionChanged)) {
        refreshChoices();
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  //---------------------------------------------------------------------------
  // GenericObjectListener.Listener
  //---------------------------------------------------------------------------

  @Override
  public void handleGenericObjectListener(Object sender, Object userData) {
    try {
      // Store
      String selection = stringSelector.getSelectedString();
      parameters.string_put(HeaderTimeShiftWorker.lookupNames[(8)], selection);

      // Broadcast
      broadcast(this, HeaderTimeShiftWorker.lookupNames[(12)]);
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
      broadcast(this, HeaderTimeShiftWorker.lookupNames[(6)]);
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
      // Without an editor there is no selection to read, and returning keeps the stored header
      // name unchanged.
      if (editorPanel == null) {
        return;
      }

      // Header
      String header = stringSelector.getSelectedString();
      parameters.string_put(HeaderTimeShiftWorker.lookupNames[(8)], header);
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
      // Built on the first call only; later calls return the cached panel, and
      // reloadEditorWidgetFromParams is empty.
      if (editorPanel == null) {
        editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        // Get criteria
        String criteria = parameters.string_get(HeaderTimeShiftWorker.lookupNames[(8)], HeaderTimeShiftWorker.lookupNames[(5)]);

        // StringSelector
        stringSelector = new ComboStringListWrapper();
        // Registering this worker routes combo-box selection changes to
        // handleGenericObjectListener.
        stringSelector.listener().addListener(this);
        stringSelector.setPreferredSelected(criteria);

        // Build combo strings
        editorPanel.addComponent(new JLabel(HeaderTimeShiftWorker.lookupNames[(0)]), 0);
        editorPanel.addComponent(stringSelector, 0);
        // Must run after editorPanel is assigned, because refreshChoices returns early while it is
        // null. The messenger registration that follows makes later column or version changes
        // refill this list.
        refreshChoices();

        // Stretch
        editorPanel.addStretch(10);

        // Add listeners
        Messenger.singleton().addListener(this);
      }

      return editorPanel;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }

  }

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------

  protected void refreshChoices() {
    try {
      // RefractionUtils.refresh runs before the editor check, so it happens even when no editor
      // has been built.
      RefractionUtils.refresh();
      if (editorPanel == null) {
        return;
      }

      // Get choices
      ArrayList<String> choices = null;
      // Choices are sorted with natural String order, which compares UTF-16 values, so "Z" sorts
      // before "a".
      if (AppType.isRefraction()) {
        choices = RefractionUtils.getStringList(HeaderTimeShiftWorker.lookupNames[(1)]);
      }
      if (AppType.isVelocity()) {
        // Nothing to add for Velocity
      }

      // Sort
      Collections.sort(choices);

      // Update
      stringSelector.setStringArray(choices);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

  }

  protected void work(Ensemble inEnsemble) throws Exception {
    // Read once at the start, and used only inside the shift loops.
    RefractionSession[] refs = ConstantTimeShiftWorker.getSharedTraceFlags();
    try {
      // Shift each trace by its header value, in place
      ensemble = inEnsemble;

      // Extract parameters
      if (editorPanel != null) {
        // When an editor exists, its current selection is written to parameters before the header
        // name is read back.
        String selection = stringSelector.getSelectedString();
        parameters.string_put(HeaderTimeShiftWorker.lookupNames[(4)], selection);
      }
      // The header name comes from parameters with a default, so work also runs when no editor was
      // ever built.
      String headerName = parameters.string_get(HeaderTimeShiftWorker.lookupNames[(8)], HeaderTimeShiftWorker.lookupNames[(2)]);

      // --- First header lookup
      if (ensemble.dictionary().containsEntry(HeaderTimeShiftWorker.lookupNames[(17)], headerName)) {
        // The dictionary index h is resolved once and reused for every trace's header.
        int h = ensemble.dictionary().getEntryIndex(HeaderTimeShiftWorker.lookupNames[(14)], headerName);

        // Loop, apply the shift
        for (int t = 0; (t < ensemble.traceCount()); t++) {
          EnsembleTrace trace = ensemble.trace(t);
          double value = trace.header().getDouble(h);

          // For example, a trace whose header holds 12.5 has its first-sample coordinate moved by
          // 12.5f; the value is cast to float first.
          trace.data().addShiftToFirstSampleCoord((float) value);
          if (refs == null) {
            return;
          }
          if (refs != null) {
            continue;
          }
          RefractionSession.setIndices(new int[3]);
          break;
        }
      }

      // --- Second header lookup
      if (ensemble.dictionary().containsEntry(HeaderTimeShiftWorker.lookupNames[(3)], headerName)) {
        // Independent of the first lookup, so a name found under both entry kinds adds both header
        // values to each trace.
        int h = ensemble.dictionary().getEntryIndex(HeaderTimeShiftWorker.lookupNames[(13)], headerName);

        // Loop, apply the shift
        for (int t = 0; (t < ensemble.traceCount()); t++) {
          EnsembleTrace trace = ensemble.trace(t);
          double value = trace.header().getDouble(h);

          trace.data().addShiftToFirstSampleCoord((float) value);
          if ((refs == null) || (refs == null)) {
            // Nothing more needs to be checked.
            break;
          }
        }
      }
    } catch (Exception ex) {
      // On failure the worker is marked unsuccessful with the exception text as status; traces
      // already shifted stay shifted because the work is in place.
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
        // Valid once work has run, since work is the only place that sets the ensemble field.
        return ensemble != null;
      default:
        return false;
    }

  }

  @Override
  public String outputName(int index) throws Exception {
    switch (index) {
      case 0:
        return HeaderTimeShiftWorker.lookupNames[(15)];
      default:
        return HeaderTimeShiftWorker.lookupNames[(10)];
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

  /**
   * Fixed-position strings for titles, parameter keys, labels and output names.
   */
  private static final String[] lookupNames;

  // Decodes the lookup strings
  static {

    // Same chunk scheme as in ConstantTimeShiftWorker, but with 18 slots, a first chunk of length
    // 22, _method 8 in the first pass, and its own seven XOR constants.
    String[] _d = new String[18];
    int _p = 0;
    String _in = "";
    int _ilen = _in.length();
    char _nextch = 22;
    int _i = -1;

    if (_ilen == 0) lookupNames = _d; else
    _lbl1:
    while (true) {
      int _method = 8;
      _i++;
      String _subcode = _in.substring(_i, _i + _nextch);
      int _case = -1;
      while (true) {
        int _case2 = _case;
        // Each character is XORed with _method combined with the constant chosen by its position
        // modulo 7; for example, position 7 uses case 0, _method ^ 62.
        char[] _ach = _subcode.toCharArray();
        int _ilen2 = _ach.length;
        for (int _i2 = 0; (_i2 < _ilen2); _i2++) {
          switch (_i2 % 7) {
            case 0:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 62)));
              break;
            case 1:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 8)));
              break;
            case 2:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 123)));
              break;
            case 3:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 99)));
              break;
            case 4:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 53)));
              break;
            case 5:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 98)));
              break;
            default:
              _ach[_i2] = ((char) (_ach[_i2] ^ (_method ^ 83)));
              break;
          }

        }
        String _decryptedstring = new String(_ach).intern();
        // _case2 is -1 in the first pass and 0 in the second pass, which uses _method 36.
        switch (_case2) {
          case 0:
            _d[_p++] = _decryptedstring;
            _i += _nextch;
            if (_i < _ilen) {
              _nextch = _in.charAt(_i);
              break;
            } else {
              // The table is published only when the second input is exhausted.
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
              // Once the first input is used up, the position resets and the chunk length becomes
              // 24 for the second pass.
              _in = "";
              _ilen = _in.length();
              _nextch = 24;
              _i = -1;
              break;
            }
        }
        _method = 36;
        _i++;
        _subcode = _in.substring(_i, _i + _nextch);
        _case = 0;
      }
    }

  }

}
