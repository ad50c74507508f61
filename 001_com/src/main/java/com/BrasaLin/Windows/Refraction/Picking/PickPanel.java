/*
 * Offers two modes for ordering picks: sorting an ensemble by a primary and a secondary header
 * table and column, or working from a group header selection. Three PickPlaneSelectionWidgets hold
 * these choices, and all of them receive the same header dictionary through applyDictionary and
 * the same plane through setPickPlane. Radio clicks and selector changes are rebroadcast unchanged
 * through the panel's GenericObjectListener. sortEnsemble reads the primary and secondary
 * selectors only when it is called. LayoutOptions binds the radios and selectors to one section of
 * a parameters file.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.PickPlaneSelectionWidget;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 <p>Description: choice between sorting by primary and secondary header selections and a group header selection</p>
 */
public class PickPanel
    extends LinearLayoutWidget
    implements ActionListener, GenericObjectListener.Listener {
  protected LayoutOptions parameterBinder;
  protected PickPlaneEnum pickPlane;
  protected EnsembleGroupManager groupManager;
  protected GenericObjectListener listener;

  protected JRadioButton firstRadio, secondRadio;
  protected ButtonGroup radioGroup;
  /**
   * Primary and secondary sit under the first radio in the layout, and the group selector sits
   * under the second.
   */
  protected PickPlaneSelectionWidget primarySelector, secondarySelector, groupSelector;

  public GenericObjectListener getListener() {
    return listener;
  }

  public EnsembleGroupManager getGroupManager() {
    return groupManager;
  }

  public PickPanel() {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);

    parameterBinder = new LayoutOptions();
    pickPlane = PickPlaneEnum.Shot;
    groupManager = new EnsembleGroupManager();
    listener = new GenericObjectListener();

    radioGroup = new ButtonGroup();

    // An exception during construction is logged to ExceptionMonitor, and the panel keeps whatever
    // was built up to that point.
    try {
      //================ create table plane selection widgets ======================

      firstRadio = new JRadioButton(resourceStrings[8]);
      secondRadio = new JRadioButton(resourceStrings[10]);

      firstRadio.addActionListener(this);
      secondRadio.addActionListener(this);

      radioGroup.add(firstRadio);
      radioGroup.add(secondRadio);
      // The first mode is the default; setSelected fires no ActionEvent, so nothing is broadcast
      // during construction.
      firstRadio.setSelected(true);

      // Unlike the two sort selectors, the group selector gets no per-plane defaults here.
      groupSelector = new PickPlaneSelectionWidget(3, resourceStrings[19]);
      primarySelector = new PickPlaneSelectionWidget(3, resourceStrings[9]);
      primarySelector.setPlaneDefaults(PickPlaneEnum.Shot, resourceStrings[12], resourceStrings[4]);
      primarySelector.setPlaneDefaults(PickPlaneEnum.Receiver, resourceStrings[18], resourceStrings[7]);

      secondarySelector = new PickPlaneSelectionWidget(3, resourceStrings[13]);
      secondarySelector.setPlaneDefaults(PickPlaneEnum.Shot, resourceStrings[2], resourceStrings[0]);
      secondarySelector.setPlaneDefaults(PickPlaneEnum.Receiver, resourceStrings[1], resourceStrings[3]);

      // All three selectors report to this panel, and handleGenericObjectListener relays any of
      // them without checking the source.
      primarySelector.getListener().addListener(this);
      secondarySelector.getListener().addListener(this);
      groupSelector.getListener().addListener(this);

      addComponent(firstRadio, 0);
      addComponent(primarySelector, 0);
      addComponent(secondarySelector, 0);
      createGapLabel(15);

      addComponent(secondRadio, 0);
      addComponent(groupSelector, 0);
      createGapLabel(15);

      //============ add stretch to control panel =========
      addStretch(12);

      //============== make widgets compact ===========
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

      //=================== make component connection for saving and retrieving parameters file ===================
      parameterBinder.addSection(resourceStrings[17], 0);
      // Both radios are registered under the same parameter name.
      parameterBinder.addParameter(resourceStrings[5], firstRadio);
      parameterBinder.addParameter(resourceStrings[5], secondRadio);
      parameterBinder.addParameter(resourceStrings[20], groupSelector, resourceStrings[21], resourceStrings[14]);
      parameterBinder.addParameter(resourceStrings[6], primarySelector, resourceStrings[2], resourceStrings[7]);
      parameterBinder.addParameter(resourceStrings[15], secondarySelector, resourceStrings[2], resourceStrings[3]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Stores the preferred table and column in the group selector and switches to the second mode;
   * setSelected fires no ActionEvent, so this call notifies no listener.
   */
  public void setGroupRange(String table, String column) {
    try {
      groupSelector.setPreferredSelections(table, column);
      secondRadio.setSelected(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Returns the group selector's table, the first of the two values setGroupRange takes.
   */
  public String getGroupStart() {
    return (groupSelector.getSelectedTable());
  }

  /**
   * Returns the group selector's column, the second of the two values setGroupRange takes.
   */
  public String getGroupEnd() {
    return (groupSelector.getSelectedColumn());
  }

  public boolean isFirstSelected() {
    return (firstRadio.isSelected());
  }

  /**
   * There are three outcomes. If the primary column matches one of three names and sessions exist,
   * only sortInt runs. If it matches and sessions is null, sortInt runs and then sortDouble. If it
   * does not match, only sortDouble runs.
   */
  public void sortEnsemble(Ensemble ensemble) {
    boolean needInt;

    // Fetched outside the try, so anything thrown here reaches the caller instead of
    // ExceptionMonitor; it is fetched even when the ensemble is null.
    RefractionSession[] sessions = RefractionSessions.getSessions();

    try {
      if (ensemble == null) {
        return;
      }

      String column = primarySelector.getSelectedColumn();
      // Matching ignores case. Two of the three names are the Receiver-plane column defaults of
      // the primary and secondary selectors, while the primary Shot default is not among them.
      needInt = column.equalsIgnoreCase(resourceStrings[7]) || column.
          equalsIgnoreCase(resourceStrings[3]) || column.equalsIgnoreCase(resourceStrings[16]);

      if (needInt) {
        // The integer sort is given both the primary and secondary selections, while the
        // floating-point sort below gets only the primary ones.
        ensemble.sortInt(0, primarySelector.getSelectedTable(), primarySelector.getSelectedColumn(),
                         secondarySelector.getSelectedTable(), secondarySelector.getSelectedColumn());
        // without sessions the integer sort is followed by the floating point sort
        if (sessions != null) {
          return;
        }
      }
      ensemble.sortDouble(0, primarySelector.getSelectedTable(), primarySelector.getSelectedColumn());
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * One dictionary goes to all three selectors, so they all offer headers from the same source.
   */
  public void applyDictionary(EnsembleHeaderDictionary dictionary) {
    try {
      primarySelector.setDictionary(dictionary);
      secondarySelector.setDictionary(dictionary);
      groupSelector.setDictionary(dictionary);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void loadParameters(ParameterTree parameters) {
    try {
      // Only the subtree under this panel's own key is loaded, so callers pass the whole
      // parameters tree.
      parameterBinder.load(parameters.ParameterTree_get(resourceStrings[11]));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void resetParameters() {
    try {
      parameterBinder.reset();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void setPickPlane(PickPlaneEnum pickPlane) {
    try {
      this.pickPlane = pickPlane;
      primarySelector.setPlane(pickPlane);
      secondarySelector.setPlane(pickPlane);
      groupSelector.setPlane(pickPlane);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * A radio click only rebroadcasts; nothing is sorted here, so listeners decide when to call
   * sortEnsemble.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Rebroadcasts from whichever selector fired, with this panel as the source.
   */
  public void handleGenericObjectListener(final Object source, final Object target) {
    try {
      listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

//================= encoded string table =========================
  private final static String[] resourceStrings;

  // the strings are stored encoded and decoded once when the class loads
  static {
    // Holds twenty-two entries, looked up by fixed index throughout the class.
    String[] strings = new String[22];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 11;
    int position = -1;
    int key = 75;
    boolean lastBlock = false;
    int[] masks = {15, 113, 30, 69, 122, 100, 8};
    while (encodedLength > 0) {
      position++;
      // Each chunk starts one past the current position, and every char in it is XORed with key ^
      // masks[index % 7].
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
      }
      strings[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < encodedLength) {
        // The char right after a chunk holds the length of the next chunk.
        chunkLength = encoded.charAt(position);
      }
      else if (lastBlock) {
        break;
      }
      else {
        // second encoded block uses its own key
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = 4;
        position = -1;
        key = 60;
        lastBlock = true;
      }
    }
    resourceStrings = strings;
  }
}
