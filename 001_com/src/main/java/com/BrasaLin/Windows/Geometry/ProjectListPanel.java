/*
 * Panel that lists geometry projects and reports which one the user picks. reloadProjects rebuilds
 * an in-memory table with one row for each subfolder of the geometry project folder that holds a
 * settings file. Each row shows the folder name plus a title and a description read from that
 * file. Selecting a row, or accepting the new-project or import dialog, sets selectedProject and
 * selectedType and broadcasts to the listener given to the constructor. Both dialogs are created
 * on first use and then reused.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectListPanel
extends LinearLayoutWidget
implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
  /**
   * Holds the listener passed to the constructor; every selection this panel reports goes out
   * through it.
   */
  protected GenericObjectListener broadcaster = new GenericObjectListener();

  protected JButton refreshButton;
  protected JButton newButton;
  protected JButton importButton;

  protected TableWidget tableWidget;

  /**
   * In-memory rows behind the Swing table; tableModel adapts it and learns of changes only through
   * fireTableDataChanged.
   */
  protected Table_Abstract table = new Table_Memory();
  protected TableModelAdapter tableModel;

  /**
   * Column indices come back from column_append and are used for both the data table and the Swing
   * column model, which relies on the adapter exposing columns in append order.
   */
  protected int pathColumn;
  protected int descriptionColumn;
  protected int titleColumn;

  protected NewProjectDialog newDialog;

  /**
   * Both stay empty until a row is selected or a dialog is accepted.
   */
  public String selectedProject = "";
  public String selectedType = "";

  protected GeometryDialog importDialog = null;

  public ProjectListPanel(GenericObjectListener.Listener listener)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);

    try
    {
      broadcaster.addListener(listener);

      LinearLayoutWidget panel = createVertical(3, null, 0);

      refreshButton = panel.createButton(strings[5], this, 0);
      newButton = panel.createButton(strings[1], this, 0);
      importButton = panel.createButton(strings[11], this, 0);
      panel.addStretch(11);

      tableWidget = new TableWidget();

      addComponent(tableWidget, 10);

      table.setName(strings[9]);

      pathColumn = table.column_append(strings[3], DataType.Text);
      descriptionColumn = table.column_append(strings[10], DataType.Text);
      titleColumn = table.column_append(strings[0], DataType.Text);

      tableModel = new TableModelAdapter(table);
      tableWidget.getTable().setModel(tableModel);

      tableWidget.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(130);
      tableWidget.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(60);
      tableWidget.getTable().getColumnModel().getColumn(titleColumn).setMinWidth(210);

      tableWidget.getTable().getSelectionModel().addListSelectionListener(this);

      // Loads the rows at once, so the list is filled when the panel is first shown.
      reloadProjects();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void reloadProjects()
  {
    int flag = ControlFlag.value();

    try
    {
      // Emptying the table before the rescan drops folders that no longer exist from the list.
      table.row_clear(true);

      String projectPath = SharedApplicationData.geometryProjectPath();
      // Subfolder names are joined back onto projectPath below to build their full paths.
      ArrayList<String> subdirs = Tools_FileSystem.subdirectories(projectPath, false);

      for (String subdir : subdirs)
      {
        String subdirPath = projectPath + "" + subdir;
        String settingsPath = subdirPath + strings[8];

        // a zero control flag stops before any row is added or the model is refreshed
        if (flag == 0)
        {
          return;
        }

        // Folders without a settings file are skipped, so they never get a row.
        if (Tools_FileSystem.exists_file(settingsPath))
        {
          ParameterTree settings = new ParameterTree();
          settings.read(settingsPath);

          // row_increment appends a row and returns its index for the three puts that follow.
          int row = table.row_increment();

          table.putString(row, pathColumn, subdir);
          table.putString(row, titleColumn, settings.string_get(strings[7], strings[2]));
          table.putString(row, descriptionColumn, settings.string_get(strings[6], strings[4]));
        }
      }

      // Without this notification the JTable keeps showing the previous rows.
      tableModel.fireTableDataChanged();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void createProject()
  {
    try
    {
      if (newDialog == null)
      {
        newDialog = new NewProjectDialog(null);
      }

      // NewProjectDialog is modal, so this call blocks and accepted is read only after the user
      // closes the dialog.
      newDialog.showDialog();

      if (newDialog.accepted)
      {
        selectedProject = newDialog.selectedPath;
        // A freshly created project is tagged with the new-project marker instead of a value from
        // the table.
        selectedType = Pecos.GEOMETRY_PROJECT_NEW;

        // Reloads so the new folder is listed before listeners are notified.
        reloadProjects();

        broadcaster.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void importProject()
  {
    try
    {
      if (importDialog == null)
      {
        importDialog = new GeometryDialog(null);
      }

      // Same flow as createProject, except that the name comes from selectedName and the type is
      // the imported marker.
      importDialog.showDialog();

      if (importDialog.accepted)
      {
        selectedProject = importDialog.selectedName;
        selectedType = Pecos.GEOMETRY_PROJECT_IMPORTED;

        reloadProjects();

        broadcaster.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Events from other sources are ignored; the panel reacts only to its own buttons and its table
   * selection.
   */
  public void handleGenericObjectListener(Object source, Object arg)
  {
  }

  public void valueChanged(ListSelectionEvent event)
  {
    try
    {
      // Only the table's own selection model triggers an update.
      if (event.getSource() == tableWidget.getTable().getSelectionModel())
      {
        // getSelectedRow returns -1 when the selection is cleared, for example while rows are
        // reloaded, and that case is skipped.
        int row = tableWidget.getTable().getSelectedRow();
        if (row < 0)
          return;

        // The view row is used directly as a data row, which holds only while the table is shown
        // unsorted in insertion order.
        selectedProject = table.getString(row, pathColumn);
        // selectedType takes the description column's text, which reloadProjects filled from the
        // settings file.
        selectedType = table.getString(row, descriptionColumn);

        broadcaster.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Buttons are matched by identity; an event from any other source does nothing.
      if (event.getSource() == importButton)
      {
        importProject();
      }
      else if (event.getSource() == refreshButton)
      {
        reloadProjects();
      }
      else if (event.getSource() == newButton)
      {
        createProject();
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  private static final String [] strings = decodeStrings();

  // Decodes two tables of length-prefixed, XOR-masked chunks
  private static String [] decodeStrings()
  {
    // Holds up to 12 decoded chunks in the order they appear across both segments; unused slots
    // stay null.
    String [] result = new String[12];
    int count = 0;

    String [] segments = { "", "" };
    int [] firstLengths = { 4, 6 };
    int [] keys = { 66, 121 };

    // Each segment is consumed chunk by chunk: firstLengths gives the first length, and each later
    // length is the char that follows the previous chunk.
    for (int segment = 0; segment < segments.length; segment++)
    {
      String data = segments[segment];
      int length = data.length();
      int chunk = firstLengths[segment];
      int pos = 0;

      while (length > 0)
      {
        result[count++] = decodeChunk(data.substring(pos, pos + chunk), keys[segment]);
        pos += chunk;

        if (pos >= length)
        {
          break;
        }

        chunk = data.charAt(pos);
        pos++;
      }
    }

    return result;
  }

  private static String decodeChunk(String chunk, int key)
  {
    int [] mask = { 62, 13, 2, 66, 30, 62, 51 };
    char [] chars = chunk.toCharArray();

    for (int i = 0; i < chars.length; i++)
    {
      // For example, key 66 with mask[0] 62 XORs the first char with 124; the mask repeats every
      // seven chars.
      chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    }

    return new String(chars).intern();
  }
}
