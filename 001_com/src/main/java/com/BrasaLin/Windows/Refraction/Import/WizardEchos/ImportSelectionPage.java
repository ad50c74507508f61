/*
 * Provides the wizard page that shows the survey opened by ImportKeyPage in a ModelSettings table
 * and checks the selected traces before the wizard may advance. For each selected row, canAdvance
 * builds trace XML from the row's name, offset and length plus the survey key in
 * EchoImportSettings. It parses that XML with TraceFileXml, rejects a trace that fails to
 * initialise or has too many records, and collects the accepted XML strings in calcItem.
 * canAdvance runs again on every property change from the table and on onShow, so the red status
 * label follows the current selection. onLeave stores the selected row indexes in the shared
 * settings. A retry counter kept in EchoImportSettings changes how canAdvance finishes.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.TraceFileXml;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.Echos.StateHolder;
import com.BrasaLin.Windows.Echos.ModelSettings;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JLabel;

public class ImportSelectionPage
  extends LinearLayoutWidget
  implements WizardPage, ActionListener, GenericObjectListener.Listener, PropertyChangeListener
{
  /**
   * Shared settings written by ImportKeyPage; this page reads the survey key and survey, and
   * writes calcItem, traceFile and selectedRows.
   */
  protected EchoImportSettings state;
  protected ModelSettings selectionView;
  protected JLabel statusLabel;
  
  public ImportSelectionPage(EchoImportSettings settings)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      this.state = settings;
      this.selectionView = new ModelSettings();
      this.statusLabel = new JLabel("");
      this.statusLabel.setForeground(Color.RED);
      
      this.selectionView = new ModelSettings();
      
      addComponent(this.selectionView, 0);
      addComponent(this.statusLabel, 10);
      
      // This registration is what makes canAdvance run again whenever the table fires a property
      // change.
      this.selectionView.addPropertyChangeListener(this);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void onLeave()
  {
    try
    {
      int[] selected = this.selectionView.selectedRows();
      
      // Stored as returned, which may be null or empty; ImportKeyPage clears this field whenever
      // it opens a different survey.
      this.state.selectedRows = selected;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void onShow()
  {
    try
    {
      String surveyName = this.state.surveyName;
      String lineName = this.state.lineName;
      int foldNumber = this.state.foldNumber;
      
      // The survey comes from ImportKeyPage.onLeave, so that page must have been left before this
      // one is shown.
      this.selectionView.setSurvey(this.state.survey);
      
      // Called for its effect on the status label and calcItem; the result is not used here.
      canAdvance();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public boolean canAdvance()
  {
    try
    {
      // The retry counter is read once per call and decides below whether the first row's check
      // ends the method.
      int retries = EchoImportSettings.retryCount();
      try
      {
        int[] rows = this.selectionView.selectedRows();
        // A null selection and an empty selection show different messages, both blocking the
        // advance.
        if (rows == null)
        {
          this.statusLabel.setText(STRINGS[4]);
          
          return false;
        }
        if (rows.length == 0)
        {
          this.statusLabel.setText(STRINGS[0]);
          
          return false;
        }
        try
        {
          if (this.state.calcItem == null)
          {
            // calcItem is created on first use and cleared on every call, so it holds only the XML
            // for the current selection, in selection order.
            this.state.calcItem = new ArrayList<>();
          }
        }
        catch (Exception ex)
        {
          throw passThrough(ex);
        }
        this.state.calcItem.clear();
        // Limit equal to Integer.MAX_VALUE (2^31 - 1); a trace with 2147483648 or more records is
        // rejected.
        long maxRecords = 2147483647L;
        
        int rowCount = rows.length;
        int index = 0;
        while (index < rowCount)
        {
          int row = rows[index];
          
          String traceName = this.selectionView.traceName(row);
          
          long traceOffset = this.selectionView.traceOffset(row);
          
          int traceLength = this.selectionView.traceLength(row);
          
          // One XML description per row, combining that row's trace fields with the survey name,
          // line name and fold number from the first page.
          String traceXml = TraceFileXml.buildTraceXml(traceOffset, traceName, this.state.lineName, this.state.surveyName, traceLength, this.state.foldNumber);
          
          StateHolder stateHolder = new StateHolder(STRINGS[5], true);
          
          // traceFile is overwritten for each row, so after the loop it refers to the last
          // selected row's trace.
          this.state.traceFile = TraceFileXml.parseTraceFile(traceXml, stateHolder);
          boolean initialized = !this.state.traceFile.getStudyInfoList().getInitError();
          // With a non-zero retry count, the first row's initialisation result is returned at
          // once, before the study info list is released and without adding to calcItem.
          if (retries != 0) {
            return initialized;
          }
          
          if (!initialized)
          {
            // The study info list is released before the exception so a rejected row does not keep
            // it held; the message carries the whole XML.
            this.state.traceFile.getStudyInfoList().release();
            throw new Exception(STRINGS[3] + traceXml);
          }
          long recordCount = this.state.traceFile.getStudyInfoList().getRecordCount();
          try
          {
            // The record count is read before release, and release comes before the limit check so
            // the list is freed whether or not the trace passes.
            this.state.traceFile.getStudyInfoList().release();
            
            if (recordCount > maxRecords)
            {
              String countText = Long.toString(recordCount);
              String maxText = Long.toString(maxRecords);
              throw new Exception(STRINGS[1] + countText + STRINGS[2] + maxText);
            }
          }
          catch (Exception ex)
          {
            throw passThrough(ex);
          }
          this.state.calcItem.add(traceXml);
          index++;
          if (retries != 0) {
            break;
          }
        }
        this.statusLabel.setText("");
        return true;
      }
      catch (Exception ex)
      {
        // Every failure above ends here: it is logged and its message is shown in the label. When
        // RefractionSession.getFlags() is non-null, the retry counter is raised, e.g. from 0 to 1,
        // which sends the next call through the early return after the first row.
        try
        {
          ExceptionMonitor.add(ex);
          this.statusLabel.setText(ex.getMessage());
          if (RefractionSession.getFlags() != null)
          {
            retries++;
            EchoImportSettings.setRetryCount(retries);
          }
          return false;
        }
        catch (Exception inner)
        {
          throw passThrough(inner);
        }
      }
    }
    catch (Throwable thrown)
    {
      // Whatever escapes the handler is rethrown unchanged through sneakyThrow without a throws
      // clause.
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public void reset() {}
  
  @Override
  public GenericObjectListener getObjectListener()
  {
    return null;
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      handleGenericObjectListener(null, null);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void handleGenericObjectListener(Object sender, Object data) {}
  
  @Override
  public void propertyChange(PropertyChangeEvent event)
  {
    try
    {
      // Each table change re-checks the selection so the label and calcItem stay current.
      canAdvance();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Returns its argument unchanged so call sites can write throw passThrough(ex).
   */
  private static Exception passThrough(Exception ex)
  {
    return ex;
  }
  
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
  /**
   * Message texts for canAdvance, indexes 0 to 5, filled by the static block.
   */
  private static final String[] STRINGS;
  
  // Decodes the packed message strings.
  static
  {
    String[] decoded = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // The first chunk has a fixed length of 20; every later chunk's length is read from the
    // character just before it.
    char chunkLength = '\u0014';
    int pos = -1;
    outer: while (true)
    {
      if (packedLength == 0) { STRINGS = decoded; break; }
      // Chunks of the first packed string are decoded with key 1 while stage stays -1.
      int key = 1;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true)
      {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int currentKey = key;
        int index = 0;
        while (true)
        {
          if (charCount <= index)
          {
            String value = new String(chars).intern();
            switch (currentStage)
            {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  break;
                }
                STRINGS = decoded;
                break outer;
              // With stage -1, a finished chunk is stored. If data remains, decoding continues
              // with the next chunk; otherwise packed, its length, the chunk length and the
              // position are reset and decoding switches to stage 0.
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(pos);
                  continue outer;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0014';
                pos = -1;
                break;
            }
            // From here on chunks are decoded with key 83 and stored under case 0, which ends the
            // block once pos passes the end.
            key = 83;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            stage = 0;
            break;
          }
          int mask;
          // The mask repeats every seven characters, e.g. index 10 gives 10 % 7 = 3, mask 31, so
          // the XOR value is 1 ^ 31 = 30 with key 1 and 83 ^ 31 = 76 with key 83.
          switch (index % 7)
          {
            case 0:
              mask = 64;
              break;
            case 1:
              mask = 68;
              break;
            case 2:
              mask = 4;
              break;
            case 3:
              mask = 31;
              break;
            case 4:
              mask = 83;
              break;
            case 5:
              mask = 92;
              break;
            default:
              mask = 74;
              break;
          }
          chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
          index++;
        }
      }
    }
  }
}
