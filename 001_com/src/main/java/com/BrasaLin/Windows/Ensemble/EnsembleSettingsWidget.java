/*
 * A Swing panel that edits ensemble settings kept in a ParameterTree: an enable checkbox, type and
 * column combos, start and end text fields, and a reset button. The constructor fills the controls
 * from the tree, and the column list depends on the selected type: either the trace table's
 * columns or the column catalog's list for that type. Enter in a text field, a checkbox toggle or
 * any combo change calls saveAndBroadcast. That method writes every value back into the tree and
 * then notifies whoever registered on changeListener. Exceptions are handed to ExceptionMonitor
 * instead of being thrown to the caller.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
    /**
     * Listeners added here are told after each save, with this widget as the source and null as
     * the data.
     */
    protected GenericObjectListener changeListener = new GenericObjectListener();
    protected JTextField startField;
    protected JTextField endField;
    protected ComboStringListWrapper typeCombo;
    protected ComboStringListWrapper columnCombo;
    protected JButton resetButton;
    protected JCheckBox enabledBox;
    /**
     * Assigned inside the constructor's try block, after RefractionSession.getInstance, so it
     * stays null if that call throws first.
     */
    protected ParameterTree parameters;

    /**
     * Label and key strings, read by fixed index throughout the class and filled once by the
     * static block below.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table, which is stored in two segments.
    static {
        String[] values = new String[25];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();

        char chunkLength = 4;
        int position = -1;

        // With no encoded text, the array is published as allocated. Otherwise each chunk is read,
        // its characters are transformed in place, and the result is interned into the next slot;
        // the character after a chunk gives the next chunk's length.
        if (encodedLength == 0) STRINGS = values; else
        l1:
        while (true) {
            int key = 44;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int segment = -1;

            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;

                int j = 0;
                while (true) {
                    if (charCount <= j) {
                        String decoded = new String(chars).intern();

                        // Segment -1 is the first pass. When it runs out, the default branch
                        // switches to a second pass with key 57 and chunk length 7, and case 0
                        // ends the loop once that pass is exhausted.
                        switch (segment) {
                            case 0:
                                values[index++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                STRINGS = values;
                                break l1;

                            default:
                                values[index++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue l1;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = 7;
                                position = -1;
                                break;
                        }

                        key = 57;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        segment = 0;
                        break;
                    }

                    int mask;

                    switch (j % 7) {
                        case 0:
                            mask = 90;
                            break;

                        case 1:
                            mask = 39;
                            break;

                        case 2:
                            mask = 33;
                            break;

                        case 3:
                            mask = 68;
                            break;

                        case 4:
                            mask = 18;
                            break;

                        case 5:
                            mask = 39;
                            break;

                        default:
                            mask = 110;
                            break;
                    }

                    // Each character is XORed with key ^ mask, where the mask cycles through seven
                    // constants by position within the chunk.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                }
            }
        }
    }

    /**
     * Callers register here to hear about every saved edit.
     */
    public GenericObjectListener getChangeListener()
    {
      return changeListener;
    }

    /**
     * The checkbox goes at index 0 of the vertical layout, and a five-row label/control grid sits
     * below it; size is passed to both.
     */
    public EnsembleSettingsWidget(int size, String title, ParameterTree params)
    {
        super(Direction.Vertical, size, title);

        // Read once before the try; only whether it is null matters, and it picks the column
        // source for one type.
        String flag = EnsembleFlags.current();
        startField = new JTextField("");
        endField = new JTextField("");
        // Created outside the try so these fields are non-null even if later setup fails.
        typeCombo = new ComboStringListWrapper(EnsembleSettingsWidget.STRINGS[7]);
        columnCombo = new ComboStringListWrapper(EnsembleSettingsWidget.STRINGS[5]);
        resetButton = new JButton(EnsembleSettingsWidget.STRINGS[15]);

        try
        {
          RefractionSession session = RefractionSession.getInstance();
          parameters = params;

          enabledBox = new JCheckBox(EnsembleSettingsWidget.STRINGS[24]);
          addComponent(enabledBox,0);

          int row;
          row = 0;
          GridLayoutWidget grid = createGridLayoutWidget(size, 0);
          grid.addSimple(row++,new JLabel(EnsembleSettingsWidget.STRINGS[16]),typeCombo);
          grid.addSimple(row++,new JLabel(EnsembleSettingsWidget.STRINGS[2]),columnCombo);
          grid.addSimple(row++,new JLabel(EnsembleSettingsWidget.STRINGS[10]),startField);
          grid.addSimple(row++,new JLabel(EnsembleSettingsWidget.STRINGS[6]),endField);
          grid.addSimple(row++,new JLabel(" "),resetButton);

          Tools_FontChanger.changeSizeOfFont(this,-2,null,true);

          // Combos report through their GenericObjectListener, while the fields and checkbox
          // report through ActionListener; all of them end in saveAndBroadcast.
          typeCombo.listener().addListener(this);
          columnCombo.listener().addListener(this);
          startField.addActionListener(this);
          endField.addActionListener(this);
          enabledBox.addActionListener(this);

          ArrayList<String> types = new ArrayList<>();
          types.add(EnsembleSettingsWidget.STRINGS[0]);
          types.add(EnsembleSettingsWidget.STRINGS[1]);
          types.add(EnsembleSettingsWidget.STRINGS[22]);
          typeCombo.setStringArray(types);
          // The type must be restored before the column list is built, because that list is chosen
          // from the selected type.
          typeCombo.setPreferredSelected(parameters.string_get(EnsembleSettingsWidget.STRINGS[4],EnsembleSettingsWidget.STRINGS[9]));

          String selectedType = typeCombo.getSelectedString();
          ArrayList<String> columns;
          // For the type matching STRINGS[19] (case-insensitive), the trace table's columns are
          // used unless the flag is non-null, in which case the catalog's list wins; every other
          // type uses the catalog.
          if (selectedType.equalsIgnoreCase(EnsembleSettingsWidget.STRINGS[19]))
          {
            columns = session.getTraceData().traceTable().columns();
            if (flag != null)
            {
              columns = session.getColumnCatalog().getColumns(selectedType);
            }
          }
          else
          {
            columns = session.getColumnCatalog().getColumns(selectedType);
          }

          // The list has to be in place before the saved column choice can be selected from it.
          columnCombo.setStringArray(columns);
          columnCombo.setPreferredSelected(parameters.string_get(EnsembleSettingsWidget.STRINGS[8],EnsembleSettingsWidget.STRINGS[20]));

          // Start defaults to empty text and end to STRINGS[17] when the tree has no entry.
          startField.setText(parameters.string_get(EnsembleSettingsWidget.STRINGS[23],""));
          endField.setText(parameters.string_get(EnsembleSettingsWidget.STRINGS[14],EnsembleSettingsWidget.STRINGS[17]));

          enabledBox.setSelected(parameters.bool_get(EnsembleSettingsWidget.STRINGS[11],false));
        }
        catch (Exception ex)
        {
          // A failure anywhere above leaves the widget partly populated, but the panel is still
          // returned.
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Updates the checkbox and its tree entry at once, but does not notify changeListener.
     */
    public void setEnabledFlag(boolean enabled)
    {
        try
        {
          enabledBox.setSelected(enabled);
          parameters.bool_put(EnsembleSettingsWidget.STRINGS[21],enabledBox.isSelected());
        }
        catch (Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Start and end are stored as doubles parsed by Tools_Widget.extractDouble, not as the raw
     * text; this method does not broadcast.
     */
    public void saveSettings()
    {
        try
        {
          parameters.string_put(EnsembleSettingsWidget.STRINGS[3],typeCombo.getSelectedString());
          parameters.string_put(EnsembleSettingsWidget.STRINGS[12],columnCombo.getSelectedString());
          parameters.double_put(EnsembleSettingsWidget.STRINGS[13],Tools_Widget.extractDouble(startField,0.0,-1.0e20,1.0e20));
          parameters.double_put(EnsembleSettingsWidget.STRINGS[18],Tools_Widget.extractDouble(endField,0.0,-1.0e20,1.0e20));
          parameters.bool_put(EnsembleSettingsWidget.STRINGS[21],enabledBox.isSelected());
        }
        catch (Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Saving comes first so listeners that read the tree see the new values.
     */
    protected void saveAndBroadcast()
    {
        try
        {
          saveSettings();
          changeListener.broadcast(this,null);
        }
        catch (Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Every action event from the fields and the checkbox saves the whole form, not just the
     * control that changed.
     */
    public void actionPerformed(ActionEvent event)
    {
        try
        {
          saveAndBroadcast();
        }
        catch (Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only a type change rebuilds the column list, using the same rule as the constructor; any
     * source then saves and broadcasts.
     */
    public void handleGenericObjectListener(Object source, Object data)
    {
        String flag = EnsembleFlags.current();
        try
        {
          RefractionSession session = RefractionSession.getInstance();
          if (source == typeCombo)
          {
            String selectedType = typeCombo.getSelectedString();
            ArrayList<String> columns;
            if (selectedType.equalsIgnoreCase(EnsembleSettingsWidget.STRINGS[19]))
            {
              columns = session.getTraceData().traceTable().columns();
              if (flag != null)
              {
                columns = session.getColumnCatalog().getColumns(selectedType);
              }
            }
            else
            {
              columns = session.getColumnCatalog().getColumns(selectedType);
            }

            // The saved column preference is not reapplied here, so the save below stores whatever
            // the new list selects.
            columnCombo.setStringArray(columns);
          }
          saveAndBroadcast();
        }
        catch (Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }
}
