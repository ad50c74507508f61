package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionStaticsDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
    /////////////////////////
    //  PROTECTED MEMBERS  // 
    /////////////////////////
    
    protected RefractionSession session;

    protected JButton cancelButton = new JButton(strings[33]);
    protected JButton okButton = new JButton(strings[34]);
    protected JTextField nameField = new JTextField(strings[36]);
    protected JLabel statusLabel = new JLabel(" ");
    protected JTextField velocityField = new JTextField(strings[27]);
    protected JTextField replacementVelocityField = new JTextField(strings[0]);
    protected JCheckBox applyNormalizationCheckBox = new JCheckBox(strings[26]);

    protected String parameterFile;
    protected ParameterTree parameters = new ParameterTree();

    protected RadioButtonGroupWidget datumSelector;

    protected double correctionSum = 0.0;
    protected double correctionCount = 1.0e-40;
    protected double meanCorrection = 0.0;


    public RefractionStaticsDialog()
    {
        try
        {
            session = RefractionSession.getInstance();

            parameterFile = session.projectPath() + strings[35];
            parameters.read(parameterFile);

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget topLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget grid = topLayout.createGridLayoutWidget(3, 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(strings[31]), nameField);
            grid.addSimple(row++, new JLabel(strings[38]), statusLabel);
            grid.addSimple(row++, new JLabel(strings[7]), velocityField);
            grid.addSimple(row++, new JLabel(strings[23]), replacementVelocityField);
            grid.addSimple(row++, new JLabel(" "), applyNormalizationCheckBox);

            nameField.setText(parameters.string_get(strings[16], strings[29]));
            velocityField.setText(Double.toString(parameters.double_get(strings[39], 1000.0)));
            replacementVelocityField.setText(Double.toString(parameters.double_get(strings[12], 1000.0)));
            applyNormalizationCheckBox.setSelected(false);
            nameField.getDocument().addDocumentListener(this);

            datumSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal, strings[9], strings[3], strings[1], strings[10]);
            datumSelector.select(1);

            topLayout.addComponent(datumSelector, 0);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(topLayout, strings[17]);
            getContentPane().add(buttonLayout, strings[25]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setSize(getSize().width + 200, getSize().height);
            setTitle(strings[22]);
            setLocationRelativeTo(null);
            validateInput();
            setVisible(true);
            requestFocus();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    protected void validateInput()
    {
        try
        {
            okButton.setEnabled(false);
            String staticName = nameField.getText();
            statusLabel.setText("");

            // name is not long enough
            //
            if(staticName.length() < 3)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[37]);
                return;
            }

            // name contains non-alphanumeric characters
            //
            if(!Tools_Strings.isAlphaNumeric(staticName, true, false))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[11]);
                return;
            }

            // name starts with a number
            //
            if(Tools_Strings.startsWithNumber(staticName))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[19]);
                return;
            }

            // since we made it this far, the name is valid
            //
            String column = strings[8];
            column += staticName;

            okButton.setEnabled(true);
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(column);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void insertUpdate(DocumentEvent event)
    {
        try
        {
            validateInput();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void removeUpdate(DocumentEvent event)
    {
        try
        {
            validateInput();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void changedUpdate(DocumentEvent event)
    {
        try
        {
            validateInput();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    protected DatabaseConnection getConnection()
    {
        try
        {
            return RefractionSession.getInstance().getDatabase();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }


    @Override
    public void handleGenericObjectListener(Object source, Object message)
    {
        try
        {
        }
        catch(Exception e)
        {
           ExceptionMonitor.add(e);
        }
    }


    protected boolean applyStaticCorrection(String name, double replacementVelocity, double conversionFactor, Table_Abstract table)
    {
        try
        {
            boolean applyReceiverKillStatic = (datumSelector.getSelectedIndex() == 0 && table.column_exists(strings[6]));
            boolean applyShotKillStatic = (datumSelector.getSelectedIndex() == 1 && table.column_exists(strings[28]));

            String sourceColumnName = strings[30];
            int sourceColumn = table.column_indexOfColumn(sourceColumnName);

            int correctedColumn = table.column_append(name, DataType.Double);

            int receiverStaticColumn = -9999;
            if(table.column_exists(strings[21]))
            {
                receiverStaticColumn = table.column_indexOfColumn(strings[21]);
            }

            int sourceElevationColumn = -9999;
            String sourceElevationColumnName = strings[24];
            if (table.column_exists(sourceElevationColumnName))
            {
                sourceElevationColumn = table.column_indexOfColumn(sourceElevationColumnName);
            }

            for(int count = 0; count < table.row_count(); count++)
            {
                double time = table.getDouble(count, sourceColumn);

                // if we've been applying a source kill static, subtract the datum elevation
                //
                if(applyShotKillStatic)
                {
                    double datum = table.getDouble(count, sourceElevationColumn);
                    if(datum > 0.0)
                    {
                        time -= datum;
                    }
                }

                double shift = ((replacementVelocity - time) * 1000.0) / conversionFactor;

                // if we've been applying a receive kill static, add the datum elevation back in
                //
                if(applyReceiverKillStatic)
                {
                    double receiverShift = table.getDouble(count, receiverStaticColumn);
                    shift += receiverShift;
                }

                // update the table
                //
                table.putDouble(count, correctedColumn, shift);

                // update the average correction and sum
                //
                correctionCount = correctionCount + 1.0;
                correctionSum = correctionSum + shift;
            }
            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }


    protected boolean applyMeanShift(String conversionFactor, Table_Abstract table)
    {
        try
        {
            int correctedColumn = table.column_append(conversionFactor, DataType.Double);

            for(int count = 0; count < table.row_count(); count++)
            {
                double vlaue = table.getDouble(count, correctedColumn);
                vlaue = vlaue - meanCorrection;
                table.putDouble(count, correctedColumn, vlaue);
            }
            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }


    protected boolean saveAndApply()
    {
        try
        {
            String sourceName = nameField.getText();
            String name = strings[13];
            name += sourceName;
            double replacementVelocity = Tools_Widget.extractDouble(velocityField, 5000.0, -20000.0, 20000.0);
            double conversionFactor = Tools_Widget.extractDouble(replacementVelocityField, 3000.0, 10.0, 20000.0);

            // save the user's preferences
            //
            try
            {
                parameters.string_put(strings[15], nameField.getText());
                parameters.double_put(strings[20], replacementVelocity);
                parameters.double_put(strings[32], conversionFactor);
                parameters.bool_put(strings[14], applyNormalizationCheckBox.isSelected());
                parameters.save(parameterFile);

                // apply the static
                //
                correctionSum = 0.0;
                correctionCount = 1.0e-40;
                applyStaticCorrection(name, replacementVelocity, conversionFactor, session.receiverTable());
                applyStaticCorrection(name, replacementVelocity, conversionFactor, session.shotTable());
                meanCorrection = correctionSum / correctionCount;

                // normalize the shot and receiver
                //
                if (applyNormalizationCheckBox.isSelected())
                {
                    applyMeanShift(name, session.receiverTable());
                    applyMeanShift(name, session.shotTable());
                }
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
                return false;
            }

            // apply to the database
            //
            getConnection().updateTable(session.receiverTable(), name);
            getConnection().updateTable(session.shotTable(), name);

            // record the modifications in the history
            //
            History history = RefractionSession.getInstance().getHistory();
            try
            {
                history.addWithTime(strings[4]);
                String columnNameFromSave = name.toUpperCase();
                history.add(strings[2] + columnNameFromSave);
                history.add(String.format(strings[18], (float) replacementVelocity));
                history.add(String.format(strings[40], (float) conversionFactor));
                if (applyNormalizationCheckBox.isSelected())
                {
                    history.add(strings[5]);
                }
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
                return false;
            }
            history.save();

            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource() == okButton)
            {
                if(saveAndApply())
                {
                    dispose();
                }
            }
            else if(event.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch(Exception e)
        {
           ExceptionMonitor.add(e);
        }
    }

    /////////////////////////
    //       STRINGS       //
    /////////////////////////

            // decodes the string table from the encoded chunks
            private static final String[] strings;
            static
            {
                String[] array = new String[41];
                int length = 0;
                String str = "";
                char c = '\u0004';
                int pointer = -1;
                decode:
                while(str.length() > 0)
                {
                    int offset = 119;
                    String chunk = str.substring(++pointer, pointer + c);
                    String decipheredString;
                    int value = -1;
                    while(true)
                    {
                        char[] charArray = chunk.toCharArray();
                        int charArrayLength = charArray.length;
                        int characterIncrement = offset;
                        for(int characterCount = 0; charArrayLength > characterCount; characterCount++)
                        {
                            int difference;
                            switch(characterCount % 7)
                            {
                                case 0 :
                                    difference = 116;
                                    break;
                                case 1 :
                                    difference = 51;
                                    break;
                                case 2 :
                                    difference = 118;
                                    break;
                                case 3 :
                                    difference = 70;
                                    break;
                                case 4 :
                                    difference = 62;
                                    break;
                                case 5 :
                                    difference = 17;
                                    break;
                                default :
                                    difference = 33;
                                    break;
                            }
                            charArray[characterCount] = (char) (charArray[characterCount] ^ (characterIncrement ^ difference));
                        }
                        decipheredString = new String(charArray).intern();
                        switch(value)
                        {
                            case 0:
                                array[length++] = decipheredString;
                                if((pointer += c) >= str.length())
                                {
                                    break decode;
                                }
                                c = str.charAt(pointer);
                                break;

                            default:
                                array[length++] = decipheredString;
                                if((pointer += c) < str.length())
                                {
                                    c = str.charAt(pointer);
                                    continue decode;
                                }
                                str = "";
                                pointer = -1;
                                c = (char) 5;
                                break;
                        }
                        offset = 115;
                        chunk = str.substring(++pointer, pointer + c);
                        value = 0;
                    }
                }
                strings = array;
            }
}
