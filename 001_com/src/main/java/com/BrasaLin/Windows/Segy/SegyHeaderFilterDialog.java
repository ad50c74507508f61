/*
 * A modal dialog that collects an input SEG-Y path, an output path, a header byte number and a
 * start and end value, then asks Segy to write a filtered copy of the input. The constructor
 * builds the layout and shows the dialog. Because the dialog is application-modal, the constructor
 * returns only after the dialog is disposed. Pressing OK runs writeFilteredHeader, which checks
 * the inputs in a fixed order and reports the first failure in statusLabel. The dialog closes only
 * when the write succeeds or Cancel is pressed.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyHeaderFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected FileChooserWidget inputWidget;
    protected FileChooserWidget outputWidget;
    /**
     * The three text fields start with default text from lookupStrings and are parsed into
     * integers only when OK is pressed.
     */
    protected JTextField byteNumberField = new JTextField(lookupStrings[9]);
    protected JTextField startValueField = new JTextField(lookupStrings[17]);
    protected JTextField endValueField = new JTextField(lookupStrings[10]);
    /**
     * statusLabel is turned red before validation so that any failure message shows in red, and
     * blue once every check has passed.
     */
    protected JLabel statusLabel = new JLabel("");
    protected JButton okButton;
    protected JButton cancelButton;

    public SegyHeaderFilterDialog()
    {
        try
        {
            inputWidget = new FileChooserWidget(false, 3, lookupStrings[12], this);

            outputWidget = new FileChooserWidget(false, 3, lookupStrings[16], this);
            // Editing is enabled only on the output chooser; the input chooser is left as
            // constructed.
            outputWidget.enableEditing();

            LinearLayoutWidget vb = LinearLayoutWidget.vert(0, null);
            vb.addComponent(inputWidget, 0);
            vb.addComponent(outputWidget, 0);

            //*** Grid area
            GridLayoutWidget gl = vb.createGridLayoutWidget(3, lookupStrings[1], 0);

            gl.addSimple(0, new JLabel(lookupStrings[2]), byteNumberField);
            gl.addSimple(1, new JLabel(lookupStrings[3]), startValueField);
            gl.addSimple(2, new JLabel(lookupStrings[7]), endValueField);

            //*** Control buttons and status label
            LinearLayoutWidget hb = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okButton = hb.createButton(lookupStrings[13], this, 0);
            cancelButton = hb.createButton(lookupStrings[6], this, 0);
            hb.addComponent(statusLabel, 10);

            // The second argument of each add call is a layout constraint taken from the string
            // table, which places the field area and the button row in separate regions of the
            // content pane.
            getContentPane().add(vb, lookupStrings[8]);
            getContentPane().add(hb, lookupStrings[15]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            // The width is fixed at 850 pixels, and the height packed from the components is kept.
            setSize(850, (int)getSize().getHeight());
            setTitle(lookupStrings[4]);
            setLocationRelativeTo(null);
            // With application modality, this call blocks until dispose() is called from
            // actionPerformed, so the line after it runs only after the dialog has closed.
            setVisible(true);
            requestFocus();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object client)
    {

    }

    /**
     * Returns false and leaves a message in statusLabel at the first failed check. The checks are:
     * the input file exists, Segy accepts the input, the output file does not exist, and input and
     * output differ. It returns true after the output is written; any exception is logged and
     * yields false.
     */
    public boolean writeFilteredHeader()
    {
        try
        {
            String inputFilePath=inputWidget.getPath();
            String outputFilePath=outputWidget.getPath();
            statusLabel.setForeground(Color.RED);
            if (!Tools_FileSystem.exists_file(inputFilePath))
            {
                statusLabel.setText(lookupStrings[0]);
                return false;
            }

            //*** Verify SEG-Y
            Segy segy=new Segy();
            segy.setFileName(inputFilePath);
            // setFileName must come before isFileOK, because the check runs against the file that
            // was just assigned.
            if (segy.isFileOK() == false)
            {
                statusLabel.setText(lookupStrings[14]);
                return false;
            }

            //*** Verify output file does not exist
            if (Tools_FileSystem.exists_file(outputFilePath))
            {
                statusLabel.setText(lookupStrings[11]);
                return false;
            }

            //*** Verify not using same file as input and output
            if (inputFilePath.equalsIgnoreCase(outputFilePath))
            {
                statusLabel.setText(lookupStrings[5]);
                return false;
            }
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            // Forces the cleared label to repaint now, because the write that follows runs on the
            // event thread and would otherwise delay the repaint until it finishes.
            statusLabel.paintImmediately(0,0,1000,30);

            //*** Get header info
            int byteNumber=Tools_Widget.extractInteger(byteNumberField, 1, 1, 237);
            int startValue=Tools_Widget.extractInteger(startValueField, 1, -9999999, 999999999);
            int endValue=Tools_Widget.extractInteger(endValueField, 1, -9999999, 999999999);

            //*** Create output file
            segy.outputHeaderFilteredVersion(outputFilePath, byteNumber-1, startValue, endValue);

            return true;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }

        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                // On failure the dialog stays open, so the user can read the status message and
                // correct the fields.
                if (!writeFilteredHeader())
                    return;
                dispose();
            }
            // This is a separate test rather than an else, so each button is matched against the
            // event source on its own.
            if (e.getSource() == cancelButton)
                dispose();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    private static final String[] lookupStrings;

    static
    {
        //*** Decode the packed string table
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0019';
        int position = -1;
        int key = 37;
        boolean secondPart = false;
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0: mask = 102; break;
                    case 1: mask = 78; break;
                    case 2: mask = 64; break;
                    case 3: mask = 43; break;
                    case 4: mask = 11; break;
                    case 5: mask = 110; break;
                    default: mask = 119; break;
                }
                // Because XOR undoes itself, applying the same key ^ mask again would restore the
                // packed character.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            // After the second pass has run out of characters the table is complete; otherwise the
            // loop switches to the second packed text with its own key and first chunk length.
            if (secondPart)
                break;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0010';
            position = -1;
            key = 43;
            secondPart = true;
        }
        lookupStrings = decoded;
    }
}
