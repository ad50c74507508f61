package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.InteractiveTomographyPanel;
import com.BrasaLin.Action.Tomography.VNS.VnsSegyExporter;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ButtonChoiceDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TomographyMenu implements ActionListener
{
  //  Each menu item corresponds to a desktop component...

  protected JMenu menu;

  protected JMenuItem modelMenuItem;

  protected JMenuItem panelMenuItem;

  protected JMenuItem headerMenuItem;
  protected JMenuItem exportMenuItem;

  public TomographyMenu(JMenuBar parentMenuBar)
  {
    menu = new JMenu(labels[7]);

    try
    {
      //  Add the item to the menu bar...
      parentMenuBar.add(menu);
      //  Create the model menu item...
      modelMenuItem = createItem(menu, labels[5]);
      //  Create the header menu item...
      headerMenuItem = createItem(menu, labels[1]);
      //  Add a separator...
      menu.addSeparator();
      //  Create the panel menu item...
      panelMenuItem = createItem(menu, labels[2]);
      exportMenuItem = createItem(menu, "Export the model as SEG-Y...");
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  //  Create menu items.
  protected JMenuItem createItem(JMenu menu, String text)
  {
    try
    {
      JMenuItem menuItem = new JMenuItem(text);
      menu.add(menuItem);
      menuItem.addActionListener(this);
      return menuItem;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  //  Encoded label table, decoded once when the class is loaded.
  private static final String[] labels;

  static
  {
    String[] decoded = new String[9];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\b';
    int offset = -1;
    int seed = 70;
    boolean secondPart = false;
    while (packedLength > 0)
    {
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      decoded[count++] = decode(chunk, seed);
      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondPart)
        break;
      //  Switch to the second packed buffer...
      secondPart = true;
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0007';
      offset = -1;
      seed = 65;
    }
    labels = decoded;
  }

  private static String decode(String chunk, int seed)
  {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 7)
      {
        case 0:
          key = 111;
          break;
        case 1:
          key = 113;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 27;
          break;
        case 4:
          key = 59;
          break;
        case 5:
          key = 105;
          break;
        default:
          key = 46;
          break;
      }
      chars[i] = (char) (chars[i] ^ (seed ^ key));
    }
    return new String(chars).intern();
  }

  //  Writes the model of the open project as SEG-Y traces, one a cell, sampled from the top down to the bottom.
  protected void exportModel()
  {
    String fileName = Tools_Chooser.getSaveFileName("sgy");
    if (fileName == null)
      return;
    JTextField topField = new JTextField("0");
    JTextField bottomField = new JTextField("-1000");
    JTextField intervalField = new JTextField("25");
    // the values to write: velocity (the choice kept when the choice is closed) or slowness
    ButtonChoiceDialog valueChoice = new ButtonChoiceDialog(LinearLayoutWidget.Direction.Horizontal,
        SharedApplicationData.singleton().appFrame(), "Export the model as SEG-Y", "Velocity", "Slowness");
    valueChoice.showDialog();
    JPanel form = new JPanel(new java.awt.GridLayout(3, 2, 3, 3));
    form.add(new JLabel("Top"));
    form.add(topField);
    form.add(new JLabel("Bottom"));
    form.add(bottomField);
    form.add(new JLabel("Sample interval"));
    form.add(intervalField);
    if (JOptionPane.showConfirmDialog(menu, form, "Export the model as SEG-Y", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
      return;
    VnsSegyExporter exporter = new VnsSegyExporter();
    exporter.fileName = fileName;
    exporter.startTime = Tools_Widget.extractDouble(topField, 0, -100000, 100000);
    exporter.endTime = Tools_Widget.extractDouble(bottomField, -1000, -100000, 100000);
    exporter.sampleInterval = Tools_Widget.extractDouble(intervalField, 25, 0.1, 10000);
    exporter.outputVelocity = valueChoice.selectedIndex == 0;
    exporter.outputSlowness = !exporter.outputVelocity;
    RefractionSession.getInstance().runAction(exporter);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

      if (e.getSource() == modelMenuItem)
        componentManager.showComponent(ForwardModelPanel.class.getName(), labels[6], labels[7], true);
      else if (e.getSource() == panelMenuItem)
        componentManager.showComponent(InteractiveTomographyPanel.class.getName(), labels[8], labels[0], true);
      else if (e.getSource() == headerMenuItem)
        componentManager.showComponent(TraceHeaderUpdater.class.getName(), labels[4], labels[3], true);
      else if (e.getSource() == exportMenuItem)
        exportModel();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
}
