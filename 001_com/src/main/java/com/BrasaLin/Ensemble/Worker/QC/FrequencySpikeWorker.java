/*
 * Computes a frequency spike value for each trace that has data and stores it in a new Double
 * header column of the ensemble. work adds the column to the header dictionary, then for each
 * trace copies its samples into a reusable float buffer. It passes that buffer to
 * FFT_1D_Wrapper.computeFrequencySpike and writes the result into the trace's header. A static tag
 * read at the start of work stops processing when it is non-null. The editor panel is empty and
 * every listener callback calls an empty refresh, so the processed ensemble, returned as the
 * single output, is the only result.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FrequencySpikeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

  /**
   * One FFT helper per worker, reused for every trace and every call to work.
   */
  protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(10);

  protected Ensemble ensemble = null;
  /**
   * Scratch buffer kept across traces and calls; it is reallocated only when a trace's length
   * differs, so 2000 samples followed by 1000 replaces it with a 1000-element array.
   */
  protected float[] spectrum = null;

  /**
   * Created lazily by editorWidget and holds no controls; getParametersFromWidget does nothing
   * until it exists.
   */
  protected LinearLayoutWidget _widget;

  @Override
  public String uniqueID() {
    return strings[4];
  }

  public FrequencySpikeWorker() {
    try {
      title = strings[2];
      category = strings[7];
      description = strings[6];
      enabled = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Empty hook that every listener callback routes to, so widget events have no effect.
   */
  protected void refresh() {
  }

  //ActionListener and IParameterWidgetListener
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      refresh();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void handleParameterWidgetChanged(Object source) {
    try {
      refresh();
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

      refresh();

    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception {

    // Creates one empty vertical panel on the first call and returns it afterwards; exceptions are
    // recorded and then rethrown.
    try {

      if (_widget == null) {

        _widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      }

      return _widget;

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw (e);
    }
  }

  protected void work(Ensemble in_ensemble) throws Exception {

    // The tag is read once, before the loop, so changing it during a run has no effect on this
    // call.
    String currentTag = getTag();

    try {

      ensemble = in_ensemble;
      EnsembleHeaderDictionary dict = ensemble.dictionary();

      // addEntry runs once per call to work, before any trace is read, and the column index it
      // returns is used for every header write below.
      int spike_col = dict.addEntry(strings[0], strings[3], com.SoldeBex.Data.DataType.Double);

      int t = 0;
      // With no tag set, the loop ends through the return once t reaches traceCount. A non-null
      // tag returns at the first trace, leaving every header unwritten.
      do {

        if (t >= in_ensemble.traceCount()) {
          return;
        }

        EnsembleTrace tr = in_ensemble.trace(t);

        if (currentTag != null) {
          return;
        }

        // Traces without data are skipped and get no value in the spike column.
        if (tr.hasData()) {

          FloatArrayWrapper data = tr.data();

          if (spectrum == null) {
            spectrum = new float[data.length()];
          }

          if (spectrum.length != data.length()) {
            spectrum = new float[data.length()];
          }

          // The FFT works on this copy in spectrum, not on the trace's FloatArrayWrapper.
          data.copyToArray(spectrum);

          float spike = fft.computeFrequencySpike(spectrum);

          // The float result is widened to double to match the column's Double type.
          tr.header().putDouble(spike_col, spike);
        }

        ++t;
      } while (currentTag == null);

      RefractionSession.register(new int[4]);

    } catch (Exception e) {
      // The failure is recorded and reported through workSucceeded and statusMessage. The ensemble
      // was already stored, so output 0 still returns it with whatever headers were written.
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

      return strings[1];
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
   * Shared by every instance; the static initializer resets it to null before building the
   * strings, and work reads it once per call.
   */
  private static String tag;
  public static void setTag(String tag) {
    FrequencySpikeWorker.tag = tag;
  }
  public static String getTag() {
    return tag;
  }
  /**
   * Eight string constants indexed by the members above, filled once by the static initializer.
   */
  private static final String[] strings;
  // Decodes the class's string constants.
  static {
    // Uses the same chunked scheme as the other worker in this package: each chunk length comes
    // from the preceding character, and characters are XORed with key ^ mask, where mask cycles
    // through seven values. Key 60 applies to the first source and key 10 to the second, and
    // results are stored in order.
    String[] decoded = new String[8];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = 5;
    FrequencySpikeWorker.setTag(null);
    int pos = -1;
    outer:
    while (true) {
      if (dataLength == 0) { strings = decoded; break outer; }
      int key = 60;
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      int phase = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int mask;
          switch (k % 7) {
            case 0: {
              mask = 38;
              break;
            }
            case 1: {
              mask = 64;
              break;
            }
            case 2: {
              mask = 92;
              break;
            }
            case 3: {
              mask = 38;
              break;
            }
            case 4: {
              mask = 88;
              break;
            }
            case 5: {
              mask = 19;
              break;
            }
            default: {
              mask = 34;
              break;
            }
          }
          chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        // Phase -1 continues through the first source; when it is exhausted, data, chunkLength and
        // pos are reset for phase 0, which ends by publishing decoded.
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
            chunkLength = 23;
            pos = -1;
            break;
          }
        }
        key = 10;
        pos++;
        chunk = data.substring(pos, pos + chunkLength);
        phase = 0;
      }
    }
  }
}
