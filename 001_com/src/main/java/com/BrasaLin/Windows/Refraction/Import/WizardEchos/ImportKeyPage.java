/*
 * Provides the wizard page where the user enters a survey name, line name and fold number in a
 * ModelCollection widget. canAdvance checks that both names are filled and that the session user
 * may use the survey and line pair, showing the reason in a red label when not. onLeave copies the
 * entries into the shared EchoImportSettings and, when they differ from what is stored or no
 * survey is loaded yet, opens the survey through EchosLoader and drops the previous row selection.
 * Exceptions are passed to ExceptionMonitor instead of leaving the page's methods.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.UserSession;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Echos.ModelCollection;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class ImportKeyPage
  extends LinearLayoutWidget
  implements WizardPage, ActionListener, GenericObjectListener.Listener
{
  /**
   * Shared settings object; this page writes the survey key and the opened survey into it for the
   * later wizard pages.
   */
  protected EchoImportSettings state;
  protected ModelCollection keyView;
  protected JLabel statusLabel;
  
  public ImportKeyPage(EchoImportSettings settings)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      this.state = settings;
      this.keyView = new ModelCollection();
      this.statusLabel = new JLabel();
      
      addComponent(this.keyView, 0);
      addComponent(this.statusLabel, 0);
      
      // The label only ever shows rejection messages from canAdvance, hence red.
      this.statusLabel.setForeground(Color.red);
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
      // Reopening the survey happens only when changed is set, so leaving the page again without
      // edits keeps the loaded survey and its row selection.
      boolean changed = false;
      
      // If state.surveyName or lineName is null, equals throws and the outer catch reports it, so
      // nothing is stored or opened.
      if (!this.state.surveyName.equals(this.keyView.getSurveyName())) {
        changed = true;
      }
      if (!this.state.lineName.equals(this.keyView.getLineName())) {
        changed = true;
      }
      if (this.state.foldNumber != this.keyView.getFoldNumber()) {
        changed = true;
      }
      // A missing survey forces a load even when all three key fields already match, such as on
      // the first pass with prefilled settings.
      if (this.state.survey == null) {
        changed = true;
      }
      try
      {
        if (changed)
        {
          this.state.surveyName = this.keyView.getSurveyName();
          this.state.lineName = this.keyView.getLineName();
          this.state.foldNumber = this.keyView.getFoldNumber();
          
          // The key fields are stored first; if opening throws, they hold the new values while
          // survey keeps its previous one.
          this.state.survey = EchosLoader.openSurvey(this.state.surveyName, this.state.lineName, this.state.foldNumber);
          
          // Row indexes chosen for the old survey no longer apply; ImportSelectionPage fills this
          // again in its onLeave.
          this.state.selectedRows = null;
        }
      }
      catch (Exception ex)
      {
        // passThrough returns the same exception, so this rethrows it to the outer catch for
        // reporting.
        throw passThrough(ex);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void onShow()
  {
    // Clears a message left from an earlier visit.
    this.statusLabel.setText("");
  }
  
  @Override
  public boolean canAdvance()
  {
    try
    {
      this.statusLabel.setText("");
      String surveyName = this.keyView.getSurveyName();
      String lineName = this.keyView.getLineName();
      check:
      {
        try
        {
          // An empty survey or line name jumps past the permission check to the message at the end
          // of the check block; a null name throws and also yields false.
          if ((surveyName.length() == 0) || (lineName.length() == 0)) {
            break check;
          }
        }
        catch (Exception ex)
        {
          throw passThrough(ex);
        }
        String user = UserSession.getUser();
        
        // The permission key is the survey name followed by the line name.
        String key = surveyName + "" + lineName;
        
        boolean allowed = XtParadigmSurvey.isAllowed(key, user);
        
        if (!allowed)
        {
          // The message includes the rejected key and the user name.
          this.statusLabel.setText(STRINGS[0] + key + STRINGS[1] + user + "");
          return false;
        }
        return true;
      }
      // Reached only through break check, that is when a name is empty.
      this.statusLabel.setText(STRINGS[2]);
      return false;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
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
      // Every action is forwarded with null arguments to handleGenericObjectListener, whose body
      // here is empty.
      handleGenericObjectListener(null, null);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void handleGenericObjectListener(Object sender, Object data) {}
  
  /**
   * Returns its argument unchanged so call sites can write throw passThrough(ex) to rethrow the
   * same exception.
   */
  private static Exception passThrough(Exception ex)
  {
    return ex;
  }
  
  /**
   * Message texts for canAdvance, indexes 0 to 2, filled by the static block.
   */
  private static final String[] STRINGS;
  
  // Decodes the packed message strings.
  static
  {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // The first chunk has a fixed length of 8; every later chunk's length is read from the
    // character just before it.
    char chunkLength = '\b';
    int pos = -1;
    outer: while (true)
    {
      // A zero-length packed string leaves nothing to cut, and the newly allocated array is
      // published as it is.
      if (packedLength == 0) { STRINGS = decoded; break; }
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int charCount = chars.length;
      // The key is the same for every character; only the mask varies with position.
      int key = 28;
      int index = 0;
      while (true)
      {
        if (charCount <= index)
        {
          decoded[count++] = new String(chars).intern();
          // Moves past the finished chunk; if data remains, the character there is the next
          // chunk's length and the outer loop skips over it with pos++.
          if ((pos += chunkLength) < packedLength)
          {
            chunkLength = packed.charAt(pos);
            break;
          }
          STRINGS = decoded;
          break outer;
        }
        int mask;
        // The mask repeats every seven characters, e.g. index 9 gives 9 % 7 = 2, mask 42, and the
        // character is XORed with 28 ^ 42 = 54.
        switch (index % 7)
        {
          case 0:
            mask = 45;
            break;
          case 1:
            mask = 8;
            break;
          case 2:
            mask = 42;
            break;
          case 3:
            mask = 83;
            break;
          case 4:
            mask = 91;
            break;
          case 5:
            mask = 9;
            break;
          default:
            mask = 3;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      }
    }
  }
}
