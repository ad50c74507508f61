/*
 * Modal dialog that collects a target location from a path selector and three file paths, then
 * creates a geometry project there. The selector and the three file fields get this dialog as
 * listener, and their callbacks, onItemChanged and each button press rerun validateInputs.
 * validateInputs keeps OK disabled until the location is valid and all three files exist. On OK,
 * saveProject builds a GeometryIndex at the chosen path, records a project type, a timestamp and
 * the three paths, reads the files first when the first radio option is chosen, and saves. Callers
 * read accepted and selectedPath after the modal call returns.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Shared.FileChooserField;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class NewProjectDialog
extends JDialog
implements ActionListener, GenericObjectListener.Listener
{
  protected PathSelectWidget selectionField =
      new PathSelectWidget(
          3, PathSelectWidget.Module.Geometry
          );

  protected JButton okButton;
  protected JButton cancelButton;

  protected FileChooserField optionOne;
  protected FileChooserField optionTwo;
  protected FileChooserField optionThree;

  /**
   * strings is a static field, so it is filled when the class loads, before this instance
   * initializer reads it, even though it is declared further down.
   */
  protected JLabel statusLabel = new JLabel(strings[10], JLabel.CENTER);

  protected RadioButtonGroupWidget choiceWidget;

  /**
   * Set only in actionPerformed: true after OK, false after cancel.
   */
  public boolean accepted = false;

  /**
   * Filled by saveProject from the selector just before a GeometryIndex is built at that path.
   */
  public String selectedPath;

  public NewProjectDialog(Frame owner)
  {
    // The third argument makes the dialog modal, so setVisible(true) in showDialog blocks until
    // the dialog is hidden or disposed.
    super(owner, strings[6], true);

    try
    {
      LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);

      mainPanel.addComponent(selectionField, 0);
      selectionField.module = PathSelectWidget.Module.Geometry;
      // Registering here routes selector changes to handleGenericObjectListener, which revalidates
      // the form.
      selectionField.getListeners().addListener(this);

      GridLayoutWidget gridPanel =
          mainPanel.createGridLayoutWidget(3, strings[5], 0);

      // The three fields fill rows 0 to 2 of the three-row grid, and each gets this dialog as its
      // listener.
      optionOne = new FileChooserField(gridPanel, 0, strings[11], this);
      optionTwo = new FileChooserField(gridPanel, 1, strings[8], this);
      optionThree = new FileChooserField(gridPanel, 2, strings[20], this);

      choiceWidget =
          new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal,
              strings[16],
              strings[1], strings[12]
              );

      mainPanel.addComponent(choiceWidget, 0);

      LinearLayoutWidget buttonPanel = mainPanel.createHorizontal(0, null, 0);

      okButton = buttonPanel.createButton(strings[19], this, 0);
      cancelButton = buttonPanel.createButton(strings[0], this, 0);

      buttonPanel.addComponent(statusLabel, 10);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(mainPanel, strings[9]);

      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();

      // Widens the packed size by 200 pixels and keeps the packed height.
      setSize(getSize().width + 200, getSize().height);

      // A null reference centres the dialog on the screen.
      setLocationRelativeTo(null);

      optionOne.pathField.setText(strings[2]);
      optionTwo.pathField.setText(strings[13]);
      optionThree.pathField.setText(strings[4]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void validateInputs()
  {
    try
    {
      // Starts with red text and a disabled OK button, so every early return below leaves the form
      // blocked and showing that check's message.
      statusLabel.setForeground(Color.red);

      okButton.setEnabled(false);

      // Checks run in order and only the first failure is reported. For example, a valid location
      // with a missing second file shows strings[15], and the third file is never tested.
      if (!selectionField.hasValidPath())
      {
        statusLabel.setText(strings[3]);
        return;
      }

      if (!optionOne.fileExists())
      {
        statusLabel.setText(strings[14]);
        return;
      }

      if (!optionTwo.fileExists())
      {
        statusLabel.setText(strings[15]);
        return;
      }

      if (!optionThree.fileExists())
      {
        statusLabel.setText(strings[18]);
        return;
      }

      // Reached only when all four checks pass.
      statusLabel.setText(strings[21]);
      statusLabel.setForeground(Color.blue);

      okButton.setEnabled(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void showDialog()
  {
    try
    {
      // Validates before showing so OK starts in the right state. setVisible then blocks until the
      // dialog closes, so requestFocus runs afterwards.
      validateInputs();

      setVisible(true);
      requestFocus();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void handleGenericObjectListener(Object source, Object arg)
  {
    try
    {
      validateInputs();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void onItemChanged(ItemEvent event)
  {
    try
    {
      validateInputs();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void saveProject()
  {
    int flag = ControlFlag.value();

    try
    {
      // The path goes into the public field before anything else can fail, so a caller still sees
      // it if building the index throws.
      selectedPath = selectionField.getPath();

      GeometryIndex index = new GeometryIndex(selectedPath);

      try
      {
        index.getParameters().string_put(strings[7], Pecos.GEOMETRY_PROJECT_NEW);
        index.getParameters().string_put(strings[17],
            new java.util.Date().toString()
            );

        index.setPathValue(GeometryIndex.pathKey, optionOne.pathField.getText());
        index.setPathValue(GeometryIndex.fileKey, optionTwo.pathField.getText());
        index.setPathValue(GeometryIndex.countKey, optionThree.pathField.getText());

        // Selected index 0 means each of the three files is read before saving.
        boolean importExisting = choiceWidget.getSelectedIndex()== 0;

        if (importExisting)
        {
          // These reads use the same three keys set just above, in the same order.
          index.loadAsciiFile(GeometryIndex.pathKey).read();
          index.loadAsciiFile(GeometryIndex.fileKey).read();
          index.loadAsciiFile(GeometryIndex.countKey).read();
        }

        // with a zero control flag the files are also written after an import
        if (!importExisting || flag == 0)
        {
          index.loadAsciiFile(GeometryIndex.pathKey).write();
          index.loadAsciiFile(GeometryIndex.fileKey).write();
          index.loadAsciiFile(GeometryIndex.countKey).write();
        }
      }
      catch (Exception e)
      {
        throw e;
      }

      // Settings are saved before the data files. An exception from any earlier step skips both
      // saves and ends up in ExceptionMonitor.
      index.saveSettings();
      index.saveAllFiles();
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
      // Revalidates on every press, so an enabled OK button means the last validation passed.
      validateInputs();

      if (event.getSource() == okButton)
      {
        // saveProject catches its own exceptions, so accepted becomes true and the dialog closes
        // whether or not the save succeeded.
        saveProject();

        accepted = true;
        // dispose ends the modal wait in showDialog, which returns control to the caller that
        // reads accepted.
        dispose();
      }
      else if (event.getSource() == cancelButton)
      {
        accepted = false;
        dispose();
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
    // Sized for indices 0 to 21; slots that no chunk reaches stay null.
    String [] result = new String[22];
    int count = 0;

    String [] segments = { "", "" };
    int [] firstLengths = { 6, 15 };
    int [] keys = { 60, 74 };

    for (int segment = 0; segment < segments.length; segment++)
    {
      String data = segments[segment];
      int length = data.length();
      int chunk = firstLengths[segment];
      int pos = 0;

      // A segment is a run of chunks. firstLengths gives the first chunk's length, and the
      // character right after each chunk gives the next length. For example, with a first length
      // of 6, chars 0 to 5 form chunk one, char 6 holds the next length n, and the next chunk
      // spans chars 7 to 6+n.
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
    int [] mask = { 25, 104, 44, 70, 48, 118, 49 };
    char [] chars = chunk.toCharArray();

    for (int i = 0; i < chars.length; i++)
    {
      // The key is combined with a 7-entry mask that repeats by position. For example, key 60 with
      // mask[0] 25 XORs the first char with 37, and applying the same XOR again restores the
      // input.
      chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    }

    // intern returns the JVM's canonical instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }
}
