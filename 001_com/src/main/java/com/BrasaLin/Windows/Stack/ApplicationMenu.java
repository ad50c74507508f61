/*
 * Builds a menu on a given menu bar and reacts to its items by opening views through the shared
 * component manager, running actions on the refraction session, exporting shot data, or showing
 * volume windows. Every item is created by addItem, which registers this object as the listener,
 * so actionPerformed tells items apart only by comparing the event source with the stored fields.
 * The volume items depend on shared state: a project folder must first be opened through
 * openVolumes, and chooseVolume sets the volume manager's current mode before a view is built.
 * Menu texts come partly from the static labels table, which is filled when the class loads.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.XtGeo.XtGeoWriter;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2DEnsembleWindow;
import com.BrasaLin.Windows.LWRS.SemblanceSplitPane;
import com.BrasaLin.Windows.Synthetic.SyntheticDataPanel;
import com.BrasaLin.Windows.Volume.InterpolatedVolumeWidget;
import com.BrasaLin.Action.Sort.ExternalTraceSort;
import com.BrasaLin.Action.Sort.SparseCmpSortAction;
import com.BrasaLin.Action.Stack.SegyStackWriter;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.Volume.Import.VolumeImportDialog;
import com.BrasaLin.Windows.Volume.Stack.VolumeStackPanel;
import com.BrasaLin.Windows.Volume.Stack.VolumeStackPanel2;
import com.BrasaLin.Windows.Volume.Stack.Attributes.AttributesSplitPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class ApplicationMenu implements ActionListener
{ 
  protected JMenu menu; 
  protected JMenuItem runItem; 
  protected JMenuItem configItem; 
  protected JMenuItem helpItem; 
  protected JMenuItem synthItem; 
  protected JMenuItem lwrsItem; 
  protected JMenuItem volumeItem; 
  protected JMenuItem ensembleItem; 
  protected JMenuItem exportItem; 
  protected JMenuItem cancelItem; 
  protected JMenuItem sortItem;
  protected JMenuItem cmpSortItem;
  protected JMenuItem stackWriteItem;
  protected JMenuItem openVolumesItem;
  protected JMenuItem importVolumeItem;
  protected JMenuItem volumeStackItem;
  protected JMenuItem volumeMapItem;
  protected JMenuItem volumeAttributesItem;

  /**
   * The menu is created outside the try block, so the field is set even if adding items fails.
   * Items appear in the order they are added here, and the separators split them into groups.
   */
  public ApplicationMenu(JMenuBar bar)
  {
    menu = new JMenu(labels[10]); 
    try
    {
      bar.add(menu); 

      runItem = addItem(menu, labels[18]); 
      configItem = addItem(menu, labels[13]); 

      menu.addSeparator(); 
      ensembleItem = addItem(menu, labels[4]); 
      volumeItem = addItem(menu, labels[6]); 
      lwrsItem = addItem(menu, labels[5]); 
      synthItem = addItem(menu, labels[20]); 
      menu.addSeparator(); 
      exportItem = addItem(menu, labels[11]); 
      cancelItem = addItem(menu, labels[3]); 
      menu.addSeparator();
      // These item texts are written inline, while the earlier ones come from the labels table.
      sortItem = addItem(menu, "Sort the traces by two header columns...");
      cmpSortItem = addItem(menu, "Sort the traces into sparse CMP gathers");
      stackWriteItem = addItem(menu, "Write the stack as SEG-Y");
      menu.addSeparator();
      openVolumesItem = addItem(menu, "Open a volume project folder...");
      importVolumeItem = addItem(menu, "Import a SEG-Y volume...");
      volumeStackItem = addItem(menu, "Volume stack...");
      volumeMapItem = addItem(menu, "Volume map and signal...");
      volumeAttributesItem = addItem(menu, "Volume attributes...");
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e); 
    }
  }

  /**
   * On failure this returns null, so an item field can be null. A null field never equals a real
   * event source, so that item is simply ignored by actionPerformed.
   */
  protected JMenuItem addItem(JMenu menu, String command)
  {
    try
    {
      JMenuItem menuitem = new JMenuItem(command); 
      menu.add(menuitem); 
      menuitem.addActionListener(this); 
      return menuitem;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return null; 
    }
  } 

  protected void raiseError() throws Exception
  {
    try
    {
      throw new Exception(labels[3]); 
    }
    catch (Exception e) { ExceptionMonitor.add(e); }
  }

  /**
   * The first row's shot is loaded once only to learn the sample count that sizes the writer.
   * After that, at most 100 rows are written: a table of 250 rows writes 100, and one of 40 rows
   * writes 40.
   */
  protected void exportShotGeometry()
  {
    String[] flags = StackFlags.get(); 
    try
    {
      String base = Tools_Chooser.getFileName(); 
      Table_Abstract shotTable = RefractionSession.getInstance().shotTable(); 
      int x = shotTable.column_indexOfColumn(labels[8]); 
      int shot = shotTable.getInt(0, x); 
      Ensemble ensemble = new Ensemble(); 
      // The same Ensemble object is refilled for each shot, both here and in the loop below.
      RefractionSession.getInstance().ensemble_Shot(ensemble, shot, true);
      EnsembleTrace trace = ensemble.trace(0); 
      int samples = trace.data().length(); 
      int rows = Math.min(100, shotTable.row_count());
      XtGeoWriter writer = new XtGeoWriter(base, samples);  
      writer.writeHeader(labels[11], labels[12], rows); 
      for (int i=0; i<rows; i++)
      {
        shot = shotTable.getInt(i, x); 
        RefractionSession.getInstance().ensemble_Shot(ensemble, shot, true);
        writer.writeEnsemble(ensemble, shot, -9999, -9999); 
        // Progress shows the row index against the full row count, not against the capped count.
        System.out.println(String.format(labels[9], i, shotTable.row_count())); 
        if (flags != null) 
          return; 
      }
      writer.close(); 
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e); 
    }
  }

  protected void onCancel()
  {

  }

  /** sorts the trace table by a primary and a secondary column that the user picks */
  protected void sortTraces() throws Exception
  {
    // Returns before any dialog when the table has no columns, because the dialogs preselect
    // columns[0]. Cancelling either dialog stops the sort without running an action.
    RefractionSession session = RefractionSession.getInstance();
    Object[] columns = session.getTraceData().traceTable().columns().toArray();
    if (columns.length == 0)
      return;
    Object primary = JOptionPane.showInputDialog(menu, "Primary sort column", "Sort the traces",
        JOptionPane.QUESTION_MESSAGE, null, columns, columns[0]);
    if (primary == null)
      return;
    Object secondary = JOptionPane.showInputDialog(menu, "Secondary sort column", "Sort the traces",
        JOptionPane.QUESTION_MESSAGE, null, columns, columns[0]);
    if (secondary == null)
      return;
    // The two choices are passed by name through toString. Nothing stops the same column from
    // being picked for both.
    session.runAction(new ExternalTraceSort(primary.toString(), secondary.toString()));
  }

  /** opens a folder as the volume project: its volumes are its subfolders */
  protected void openVolumes()
  {
    // When the chooser gives no folder, nothing changes. Otherwise the project is named after the
    // last element of the path, so "surveys/north" becomes "north".
    String path = Tools_Chooser.getDirectory("Volume project folder");
    if (path == null)
      return;
    try
    {
      VolumeManager.getInstance().openWithPath(new File(path).getName(), path);
    }
    catch (Exception e)
    {
      // Unlike the other handlers, this one only shows a message, and the exception is not passed
      // to ExceptionMonitor.
      JOptionPane.showMessageDialog(menu, "The volume project could not be opened.");
    }
  }

  /** the user picks a volume of the open volume project; it becomes the volume manager's current one */
  protected String chooseVolume()
  {
    // This needs a project opened through openVolumes. Without one, the user is told so and null
    // is returned.
    String directory = VolumeManager.getInstance().getVolumeDirectory();
    if (directory == null)
    {
      JOptionPane.showMessageDialog(menu, "Open a volume project first.");
      return null;
    }
    ArrayList<String> names = new ArrayList<String>();
    // Only subfolders count as volumes, and plain files are ignored. listFiles can return null,
    // for example when the path is not a directory, and the loop guard then gives an empty list.
    File[] folders = new File(directory).listFiles(File::isDirectory);
    for (int i = 0; folders != null && i < folders.length; i++)
      names.add(folders[i].getName());
    if (names.isEmpty())
    {
      JOptionPane.showMessageDialog(menu, "The volume project holds no volume yet.");
      return null;
    }
    // The names are sorted so the dialog preselects the first one alphabetically; from "b" and
    // "a", "a" is offered.
    java.util.Collections.sort(names);
    Object name = JOptionPane.showInputDialog(menu, "Volume", "Volumes", JOptionPane.QUESTION_MESSAGE, null,
        names.toArray(), names.get(0));
    if (name == null)
      return null;
    // The choice is stored in the manager's mode as a side effect, as well as being returned to
    // the caller.
    VolumeManager.getInstance().mode = name.toString();
    return name.toString();
  }

  /** shows a view of a volume in a window of its own */
  protected void showVolumeWindow(String title, JComponent view)
  {
    // Each call opens a new frame. Closing it disposes only that window, and it is placed relative
    // to the application frame.
    JFrame window = new JFrame(title);
    window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    window.getContentPane().add(view);
    window.setSize(1000, 700);
    window.setLocationRelativeTo(SharedApplicationData.singleton().appFrame());
    window.setVisible(true);
  }

  @Override /* java.awt.event.ActionListener */
  public void actionPerformed(ActionEvent event)
  {
    try
    { 
      // The manager is fetched before any branch runs, even for items that do not use it.
      IComponentManager manager = SharedApplicationData.singleton().getComponentManager(); 
      // Sources are compared by identity, and the first matching branch handles the event.
      if (cancelItem == event.getSource()) 
      {
        onCancel(); 
      }
      else if (exportItem == event.getSource()) 
      {
        exportShotGeometry();  
      }
      else if (event.getSource() == volumeItem) 
      {
        // Each showComponent call passes a class name, a title label, a subtitle label and true.
        manager.showComponent(InterpolatedVolumeWidget.class.getName(), 
          labels[6], labels[0], true); 
      }
      else if (event.getSource() == lwrsItem) 
      {
        manager.showComponent(SemblanceSplitPane.class.getName(), 
          labels[5], labels[2], true); 
      }
      else if (event.getSource() == ensembleItem) 
      {
        manager.showComponent(Java2DEnsembleWindow.class.getName(), 
          labels[16], labels[19], true); 
      }
      else if (event.getSource() == configItem) 
      {
        manager.showComponent(StackViewWindow.class.getName(), 
          labels[7], labels[1], true); 
      }
      else if (event.getSource() == runItem) 
      {
        manager.showComponent(StackPanel.class.getName(), 
          labels[14], labels[17], true); 
      }
      else if (event.getSource() == synthItem) 
      {
        manager.showComponent(SyntheticDataPanel.class.getName(), 
          labels[20], labels[15], true); 
      }
      else if (event.getSource() == sortItem)
      {
        sortTraces();
      }
      else if (event.getSource() == cmpSortItem)
      {
        RefractionSession.getInstance().runAction(new SparseCmpSortAction());
      }
      else if (event.getSource() == stackWriteItem)
      {
        RefractionSession.getInstance().runAction(new SegyStackWriter());
      }
      else if (event.getSource() == openVolumesItem)
      {
        openVolumes();
      }
      else if (event.getSource() == importVolumeItem)
      {
        // The import dialog has the same requirement of an open project as chooseVolume.
        if (VolumeManager.getInstance().getVolumeDirectory() == null)
          JOptionPane.showMessageDialog(menu, "Open a volume project first.");
        else
          new VolumeImportDialog().display();
      }
      else if (event.getSource() == volumeStackItem)
      {
        // The stack view goes through the component manager. The map and attribute views below
        // each get their own frame and a new VolumeData for the chosen name.
        String name = chooseVolume();
        if (name != null)
          manager.showComponent(VolumeStackPanel.class.getName(), name, "Stack of the volume " + name, true);
      }
      else if (event.getSource() == volumeMapItem)
      {
        String name = chooseVolume();
        if (name != null)
          showVolumeWindow(name, new VolumeStackPanel2(new VolumeData(name)));
      }
      else if (event.getSource() == volumeAttributesItem)
      {
        String name = chooseVolume();
        if (name != null)
          showVolumeWindow(name, new AttributesSplitPane(new VolumeData(name)));
      }
    }
    catch (Exception e)
    {
      // Errors from every handler end up here, including the exceptions that sortTraces declares.
      ExceptionMonitor.add(e); 
    }
  }

  private static final String[] labels;

  // Decodes the label table
  static
  {
    // The output holds 21 entries, which matches the highest index used above, 20.
    String[] out = new String[21];
    int count = 0;
    String buf = "";
    int bufLen = "".length();
    char code = '\t';
    int idx = -1;

    // Each chunk of code chars from buf is XORed char by char with key ^ mask. The char after a
    // chunk gives the next chunk's length, and each result is interned into out in order.
    decode:
    for (;;)
    {
      // Every way out of the loop assigns labels, because a static final field must be assigned
      // exactly once.
      if (bufLen == 0) { labels = out; break; }
      int key = 57;
      idx++;
      String str = buf.substring(idx, idx + code);
      int pass = -1;
      for (;;)
      {
        char[] tableData = str.toCharArray();
        int tlen = tableData.length;
        int n = 0;
        for (;;)
        {
          if (tlen <= n)
          {
            String text = new String(tableData).intern();
            switch (pass)
            {
              case 0:
                out[count++] = text;
                if ((idx += code) < bufLen)
                {
                  code = buf.charAt(idx);
                  break;
                }
                labels = out;
                break decode;
              default:
                out[count++] = text;
                if ((idx += code) < bufLen)
                {
                  code = buf.charAt(idx);
                  continue decode;
                }
                buf = "";
                bufLen = "".length();
                code = '\u0010';
                idx = -1;
                break;
            }
            // Chunks after the first pass use key 62 instead of 57.
            key = 62;
            idx++;
            str = buf.substring(idx, idx + code);
            pass = 0;
            break;
          }
          int mask;
          // The mask cycles through seven values by position, so chars 0 and 7 share the same
          // mask.
          switch (n % 7)
          {
            case 0:
              mask = 51;
              break;
            case 1:
              mask = 8;
              break;
            case 2:
              mask = 7;
              break;
            case 3:
              mask = 87;
              break;
            case 4:
              mask = 42;
              break;
            case 5:
              mask = 49;
              break;
            default:
              mask = 47;
              break;
          }
          // XOR with the same value undoes itself, so this one step serves for both encoding and
          // decoding.
          tableData[n] = (char) (tableData[n] ^ (key ^ mask));
          n++;
        }
      }
    }
  }
}
