/*
 * Runs a DC bias step on an ensemble through Tools_Ensemble.computeDCBias, driven by a threshold
 * and an on/off flag set in a Swing editor. editorWidget builds a checkbox and a threshold text
 * field once, and both report to this object as listener. applyParameters copies their values into
 * parameters and can broadcast the change. work reads those parameters, rejects thresholds whose
 * magnitude is under 4, and hands the ensemble to computeDCBias. The same ensemble object is then
 * the single output.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DcBiasRemovalWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

  protected ArrayRenormalization renormalizer = new ArrayRenormalization();

  /**
   * Set by work and returned as output 0; while it is null, outputValid reports no valid output.
   */
  protected Ensemble ensemble = null;
  protected float[] spectrum = null;

  /**
   * Created lazily by editorWidget; applyParameters and getParametersFromWidget return early while
   * it is null, so parameters are only written once the editor exists.
   */
  protected LinearLayoutWidget _widget;
  protected JCheckBox _checkBox;

  protected JTextField _thresholdField;

  protected Tools_Ensemble tools = new Tools_Ensemble();

  @Override
  public String uniqueID() {
    return strings[2];
  }

  /**
   * Exceptions while setting metadata are recorded with ExceptionMonitor rather than thrown, so
   * construction always completes.
   */
  public DcBiasRemovalWorker() {
    try {
      title = strings[11];
      category = strings[0];
      description = strings[4];
      enabled = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Copies the threshold and checkbox state into parameters, and broadcast_change selects whether
   * other listeners are notified. The threshold is parsed by Tools_Widget.extractDouble, which
   * receives 150.0, 50.0 and 1000000000.0 besides the field; 150.0 matches the default used in
   * work.
   */
  protected void applyParameters(boolean broadcast_change) {

    try {

      if (_widget == null)
		return;

      parameters.double_put(strings[8], Tools_Widget.extractDouble(_thresholdField, 150.0, 50.0, 1000000000.0));
      parameters.bool_put(strings[13], _checkBox.isSelected());

      if (broadcast_change) {
        broadcast(this, strings[10]);
      }


    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  //ActionListener and IParameterWidgetListener
  @Override
  public void actionPerformed(ActionEvent e) {
    // Checkbox clicks and Enter in the threshold field both arrive here and commit with a
    // broadcast.
    try {
      applyParameters(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void handleParameterWidgetChanged(Object source) {
    // Called through the listener that createSubTextField registers; it commits and broadcasts the
    // same way actionPerformed does.
    try {
      applyParameters(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void getParametersFromWidget() {

    try {

      if (_widget == null) {
        return;
      }

      // Commits without broadcasting, so collecting parameters does not set off change
      // notifications.
      applyParameters(false);

    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  /**
   * Builds the panel once and returns that same instance on later calls. The checkbox defaults to
   * checked and the threshold to 150.0 when parameters lack them. Exceptions are recorded and then
   * rethrown to the caller.
   */
  @Override
  public JComponent editorWidget() throws Exception {

    try {

      if (_widget == null) {

        _widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        ParameterTree tree = parameters;
        boolean cb_state = tree.bool_get(strings[1], true);

        _checkBox = new JCheckBox(strings[6]);
        _checkBox.setSelected(cb_state);
        _checkBox.addActionListener(this);
        _widget.addComponent(_checkBox, 0);

        double threshold = parameters.double_get(strings[12], 150.0);
        _thresholdField = _widget.createSubTextField(strings[7], Double.toString(threshold), this);
        _thresholdField.addActionListener(this);

        _widget.addStretch(10);
      }

      return _widget;

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw (e);
    }
  }

  /**
   * The input is stored before any check, so output 0 exposes it even when the threshold test or
   * computeDCBias fails. Failures set workSucceeded to false and a status message instead of
   * propagating.
   */
  protected void work(Ensemble in_ensemble) throws Exception {

    try {

      ensemble = in_ensemble;

      double new_dev = parameters.double_get(strings[8], 150.0);

      boolean remove_bias = parameters.bool_get(strings[13], true);

      // Rejects a threshold with magnitude under 4 before any processing: -3.5 stops here, while
      // 4.0 or -10 go on.
      if (Math.abs(new_dev) < 4.0) {
        workSucceeded = false;
        statusMessage = strings[3];
        return;
      }

      // The ensemble is passed directly with no copy made here, so output 0 is the same object
      // that computeDCBias received.
      tools.computeDCBias(in_ensemble, remove_bias, new_dev);

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      workSucceeded = false;
      statusMessage = e.getMessage();
    }
  }

  @Override
  public int outputCount() {
    return 1;
  }

  /**
   * Only index 0 can be valid, and only after work has stored an ensemble.
   */
  @Override
  public boolean outputValid(int index) throws Exception {

    try {

      if (index != 0) {
        return false;
      }

      if (ensemble == null) {
        return false;
      }

      return true;
    } catch (Exception e) {
      throw (e);
    }
  }

  @Override
  public String outputName(int index) throws Exception {

    try {

      // Index 0 has its own name constant; every other index shares a second one.
      if (index == 0) {
        return strings[5];
      }

      return strings[9];
    } catch (Exception e) {
      throw (e);
    }
  }

  @Override
  public Ensemble output(int index) throws Exception {

    try {

      // Returns the stored ensemble for index 0 and null for any other index.
      if (index == 0) {
        return ensemble;
      }

      return null;
    } catch (Exception e) {
      throw (e);
    }
  }

  @Override
  public void reloadEditorWidgetFromParams() {
  }

  /**
   * Fourteen string constants indexed by the members above, filled once by the static initializer.
   */
  private static final String[] strings;
  // Decodes the class's string constants.
  static {
    // Reads data as a run of chunks, with each chunk's length taken from the character before it
    // via charAt. Every character in a chunk is XORed with key ^ mask, where mask cycles through
    // seven values by position modulo 7. Each interned result is stored in decoded in order.
    String[] decoded = new String[14];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = 14;
    int pos = -1;
    outer:
    while (true) {
      if (dataLength == 0) { strings = decoded; break outer; }
      int key = 17;
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      int phase = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int mask;
          switch (k % 7) {
            case 0: {
              mask = 15;
              break;
            }
            case 1: {
              mask = 15;
              break;
            }
            case 2: {
              mask = 19;
              break;
            }
            case 3: {
              mask = 10;
              break;
            }
            case 4: {
              mask = 66;
              break;
            }
            case 5: {
              mask = 76;
              break;
            }
            default: {
              mask = 97;
              break;
            }
          }
          chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        // Phase -1 handles the first source with key 17. When that source runs out, data is
        // replaced, chunkLength and pos are reset, and the inner loop moves to phase 0 with key
        // 111. Phase 0 ends by publishing decoded to strings.
        switch (phase) {
          case 0: {
            decoded[count++] = value;
            if ((pos += chunkLength) < dataLength) {
              chunkLength = data.charAt(pos);
              break;
            }
            strings = decoded;
            break outer;
          }
          default: {
            decoded[count++] = value;
            if ((pos += chunkLength) < dataLength) {
              chunkLength = data.charAt(pos);
              continue outer;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 6;
            pos = -1;
            break;
          }
        }
        key = 111;
        pos++;
        chunk = data.substring(pos, pos + chunkLength);
        phase = 0;
      }
    }
  }
}
