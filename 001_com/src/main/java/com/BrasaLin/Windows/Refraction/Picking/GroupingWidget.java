/*
 * Lets the user choose one of three ways to split an ensemble into groups: no grouping, grouping
 * by the integer values of a chosen header table and column, or grouping based on a count typed
 * into a field. It keeps an EnsembleGroupManager prepared to match that choice. The ensemble
 * arrives through setEnsemble, which also hands its header dictionary to the header selector and
 * regroups. A radio or count-field action re-enables the matching control, rebuilds the groups
 * through regroup and then notifies listeners, while header-selector changes only notify.
 * LayoutOptions ties the radios, count field and header selector to a parameters-file section for
 * loading and resetting.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.PickPlaneSelectionWidget;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 <p>Description: allows user to decide how to partition ensemble into groups</p>
 */
public class GroupingWidget
    extends LinearLayoutWidget
    implements ActionListener, GenericObjectListener.Listener {
  protected LayoutOptions parameterBinder;
  protected PickPlaneEnum pickPlane;
  protected String lowerBound, upperBound;
  protected EnsembleHeaderDictionary dictionary;
  protected Ensemble ensemble;
  /**
   * Rebuilt in place by each regroup call; callers read the current groups through
   * getGroupManager.
   */
  protected EnsembleGroupManager groupManager;
  protected boolean initialized;
  /**
   * Broadcasts with this widget as source and a null target after control changes.
   */
  protected GenericObjectListener listener;

  protected JRadioButton noGroupingRadio, intervalRadio, countRadio;
  protected ButtonGroup radioGroup;
  protected PickPlaneSelectionWidget headerSelector;
  protected JTextField countField;
  protected boolean updating;

  public EnsembleGroupManager getGroupManager() {
    return groupManager;
  }

  public GenericObjectListener getListener() {
    return listener;
  }

  public GroupingWidget() {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);

    parameterBinder = new LayoutOptions(); //tie components to saving and retrieving parameters file
    pickPlane = PickPlaneEnum.Shot;
    dictionary = new EnsembleHeaderDictionary();
    ensemble = null;
    groupManager = new EnsembleGroupManager();
    initialized = true;
    listener = new GenericObjectListener();

    noGroupingRadio = new JRadioButton(resourceStrings[11]);
    intervalRadio = new JRadioButton(resourceStrings[3]);
    countRadio = new JRadioButton(resourceStrings[12]);
    radioGroup = new ButtonGroup();
    countField = new JTextField(resourceStrings[10]);
    updating = false;
    // An exception anywhere below is logged to ExceptionMonitor, and the widget keeps whatever was
    // built up to that point.
    try {
      noGroupingRadio.addActionListener(this);
      intervalRadio.addActionListener(this);
      countRadio.addActionListener(this);
      countField.addActionListener(this);

      //============= header selection widget for interval grouping =========
      headerSelector = new PickPlaneSelectionWidget(0, resourceStrings[14]);
      // Subscribing here lets header changes reach handleGenericObjectListener, which relays them
      // to this widget's own listeners.
      headerSelector.getListener().addListener(this);
      // Defaults are registered separately for the Shot, Receiver and Bin planes; setPickPlane
      // later passes the chosen plane to the selector.
      headerSelector.setPlaneDefaults(PickPlaneEnum.Shot, resourceStrings[5], resourceStrings[6]);
      headerSelector.setPlaneDefaults(PickPlaneEnum.Receiver, resourceStrings[13], resourceStrings[4]);
      headerSelector.setPlaneDefaults(PickPlaneEnum.Bin, resourceStrings[0], resourceStrings[4]);

      //============== make no grouping, interval, and count controls ==================
      radioGroup.add(noGroupingRadio);
      radioGroup.add(intervalRadio);
      radioGroup.add(countRadio);

      addComponent(noGroupingRadio, 0);
      createGapLabel(12);

      addComponent(intervalRadio, 0);
      addComponent(headerSelector, 0);
      createGapLabel(12);

      addComponent(countRadio, 0);
      GridLayoutWidget countPanel = createGridLayoutWidget(3, 0);
      countPanel.addSimple(0, new JLabel(resourceStrings[16]), countField);
      createGapLabel(12);

      //============ add stretch to control panel =========
      addStretch(10);

      //================ set interval as default =======================
      intervalRadio.setSelected(true);
      headerSelector.setEnabled(true);
      countField.setEnabled(false);

      //======= make widgets compact =========
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

      //=================== make component connection for saving and retrieving parameters file ===================
      parameterBinder.addParameter(resourceStrings[8], countField, resourceStrings[15]);
      parameterBinder.addSection(resourceStrings[1], 1);
      // All three radios are registered under the same parameter name.
      parameterBinder.addParameter(resourceStrings[7], noGroupingRadio);
      parameterBinder.addParameter(resourceStrings[7], intervalRadio);
      parameterBinder.addParameter(resourceStrings[7], countRadio);
      parameterBinder.addParameter(resourceStrings[9], headerSelector, resourceStrings[0], resourceStrings[4]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * A null ensemble is ignored, leaving the previous ensemble and its groups in place. The
   * dictionary reaches the header selector before regroup, which reads the selector's table and
   * column.
   */
  public void setEnsemble(Ensemble ensemble) {
    try {
      if (ensemble == null) {
        return;
      }
      this.ensemble = ensemble;
      headerSelector.setDictionary(ensemble.dictionary());
      regroup();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void loadParameters(ParameterTree parameters) {
    try {
      // Only the subtree under this widget's own key is loaded, so callers pass the whole
      // parameters tree.
      parameterBinder.load(parameters.ParameterTree_get(resourceStrings[2]));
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

  /**
   * Stores the plane and passes it to the header selector; the groups are not rebuilt here, so
   * call regroup if they must follow the new plane.
   */
  public void setPickPlane(PickPlaneEnum pickPlane) {
    try {
      this.pickPlane = pickPlane;
      headerSelector.setPlane(pickPlane);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * setSelected fires no ActionEvent, so the enabled states and the groups stay as they were and
   * no listener is told; call regroup afterwards when the groups must change.
   */
  public void selectNoGrouping() {
    try {
      noGroupingRadio.setSelected(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public boolean isNoGroupingSelected() {
    return (noGroupingRadio.isSelected());
  }

  /**
   * Points the manager at the current ensemble, which stays null until setEnsemble receives a
   * non-null one, then prepares groups for the selected mode. Interval is the fallback: whenever
   * neither no grouping nor count is selected, the header selector's table and column are used.
   */
  public void regroup() {
    try {
      groupManager.setParentEnsemble(ensemble);

      if (noGroupingRadio.isSelected()) {
        groupManager.prepareNoGrouping();
      }
      else if (countRadio.isSelected()) {
        int count = Tools_Widget.extractInteger(countField, 100, 10, 1000);
        groupManager.prepareGroupsBasedOnCount(count);
      }
      else {
        String table = headerSelector.getSelectedTable();
        String column = headerSelector.getSelectedColumn();
        groupManager.prepareGroupsBasedOnInteger(table, column);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Raises the updating flag around the selection; the flag is cleared again after the try, so it
   * cannot stay raised if setSelected throws.
   */
  public void selectNoGroupingQuietly() {
    try {
      updating = true;
      noGroupingRadio.setSelected(true);
      updating = false;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    updating = false;
  }

  /**
   * Same pattern as selectNoGroupingQuietly, applied to the interval mode; the groups are not
   * rebuilt here either.
   */
  public void selectIntervalQuietly() {
    try {
      updating = true;
      intervalRadio.setSelected(true);
      updating = false;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    updating = false;
  }

  /**
   * Order matters: the enabled states follow the new radio choice, regroup rebuilds the groups,
   * and only then are listeners told, so they read finished groups from getGroupManager. Pressing
   * Enter in the count field runs the same path.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      headerSelector.setEnabled(intervalRadio.isSelected());
      countField.setEnabled(countRadio.isSelected());
      regroup();
      listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Only events from the header selector are relayed; nothing is regrouped, so the manager keeps
   * its last groups until regroup runs.
   */
  public void handleGenericObjectListener(final Object source, final Object target) {
    try {
      if (source != headerSelector) {
        return;
      }
      listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

//================= encoded string table =========================
  private final static String[] resourceStrings;

  // the strings are stored encoded and decoded once when the class loads
  static {
    // Holds seventeen entries, looked up by fixed index throughout the class.
    String[] strings = new String[17];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 8;
    int position = -1;
    int key = 43;
    boolean lastBlock = false;
    int[] masks = {31, 53, 89, 30, 17, 55, 126};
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
        chunkLength = 3;
        position = -1;
        key = 38;
        lastBlock = true;
      }
    }
    resourceStrings = strings;
  }
}
