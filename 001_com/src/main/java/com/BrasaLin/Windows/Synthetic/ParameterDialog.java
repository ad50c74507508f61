package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ParameterDialog extends JDialog
                    implements
                        ActionListener,
                        GenericObjectListener.Listener
{
    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton browseButton;

    protected JLabel itemLimitLabel;
    protected JLabel rowLimitLabel;
    protected JLabel countLimitLabel;
    protected JLabel rateMinLabel;
    protected JLabel rateMaxLabel;
    protected JLabel rateStepLabel;
    protected JLabel rateCapLabel;
    protected JLabel sizeMinLabel;
    protected JLabel sizeMaxLabel;
    protected JLabel delayLabel;
    protected JLabel delayMinLabel;
    protected JLabel delayMaxLabel;
    protected JLabel weightLabel;
    protected JLabel heightLabel;
    protected JLabel widthLabel;
    protected JLabel depthLabel;
    protected JLabel spacerLabel;

    protected JTextField itemLimitField;
    protected JTextField rowLimitField;
    protected JTextField countLimitField;
    protected JTextField rateMinField;
    protected JTextField rateMaxField;
    protected JTextField rateStepField;
    protected JTextField rateCapField;
    protected JTextField sizeMinField;
    protected JTextField sizeMaxField;
    protected JTextField delayField;
    protected JTextField delayMinField;
    protected JTextField delayMaxField;
    protected JTextField weightField;
    protected JTextField heightField;
    protected JTextField widthField;
    protected JTextField depthField;

    protected JTextField ratioField;

    protected JLabel directoryLabel;

    protected String directory;                     // results
    protected ParameterTree parameters;

    public boolean accepted;

    public ParameterDialog()
    {
        okButton = new JButton(strings[0]);
        cancelButton = new JButton(strings[43]);
        browseButton = new JButton(strings[53]);

        itemLimitLabel = new JLabel(strings[34]);
        rowLimitLabel = new JLabel(strings[14]);
        countLimitLabel = new JLabel(strings[38]);
        rateMinLabel = new JLabel(strings[5]);
        rateMaxLabel = new JLabel(strings[48]);
        rateStepLabel = new JLabel(strings[42]);
        rateCapLabel = new JLabel(strings[31]);
        sizeMinLabel = new JLabel(strings[24]);
        sizeMaxLabel = new JLabel(strings[47]);
        delayLabel = new JLabel(strings[44]);
        delayMinLabel = new JLabel(strings[12]);
        delayMaxLabel = new JLabel(strings[4]);
        weightLabel = new JLabel(strings[50]);
        heightLabel = new JLabel(strings[22]);
        widthLabel = new JLabel(strings[13]);
        depthLabel = new JLabel(strings[19]);
        spacerLabel = new JLabel(" ");

        itemLimitField = new JTextField(1000);
        rowLimitField = new JTextField(2000);
        countLimitField = new JTextField(500);
        rateMinField = new JTextField(Double.toString(100));
        rateMaxField = new JTextField(Double.toString(800));
        rateStepField = new JTextField(Double.toString(100));
        rateCapField = new JTextField(Double.toString(800));
        sizeMinField = new JTextField(Double.toString(100000));
        sizeMaxField = new JTextField(Double.toString(100000));
        delayField = new JTextField(Double.toString(300));
        delayMinField = new JTextField(Double.toString(300));
        delayMaxField = new JTextField(Double.toString(300));
        weightField = new JTextField(Double.toString(3000));
        heightField = new JTextField(Double.toString(5000));
        widthField = new JTextField(Double.toString(7000));
        depthField = new JTextField(Double.toString(9000));

        ratioField = new JTextField(Double.toString(2000));

        directoryLabel = new JLabel("");

        directory = null;                                   // results
        parameters = new ParameterTree();
        accepted = false;

        try     // ParameterDialog(...)
        {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget directoryWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            directoryWidget.addComponent(directoryLabel, 30);
            directoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            directoryLabel.setText(directory);

            browseButton = directoryWidget.createButton(strings[28], this, 0);

            parameters.int_get(itemLimitField, strings[32], 1000);              // get parameters
            parameters.int_get(rowLimitField, strings[39], 2000);
            parameters.int_get(countLimitField, strings[6], 500);
            parameters.double_get(rateMinField, strings[57], 100);
            parameters.double_get(rateMaxField, strings[46], 800);
            parameters.double_get(rateStepField, strings[18], 100);
            parameters.double_get(rateCapField, strings[51], 800);
            parameters.double_get(sizeMinField, strings[35], 100000);
            parameters.double_get(sizeMaxField, strings[41], 100000);
            parameters.double_get(delayField, strings[52], 300);
            parameters.double_get(delayMinField, strings[36], 300);
            parameters.double_get(delayMaxField, strings[20], 300);
            parameters.double_get(weightField, strings[56], 3000.);
            parameters.double_get(heightField, strings[16], 5000.);
            parameters.double_get(widthField, strings[3], 7000.);
            parameters.double_get(depthField, strings[54], 9000.);

            GridLayoutWidget gridWidget = new GridLayoutWidget(3, null);

            int column = 0;
            gridWidget.addSimple(column ++, itemLimitLabel, itemLimitField);
            gridWidget.addSimple(column ++, rowLimitLabel, rowLimitField);
            gridWidget.addSimple(column ++, countLimitLabel, countLimitField);
            gridWidget.addSimple(column ++, rateMinLabel, rateMinField);
            gridWidget.addSimple(column ++, rateMaxLabel, rateMaxField);
            gridWidget.addSimple(column ++, rateStepLabel, rateStepField);
            gridWidget.addSimple(column ++, rateCapLabel, rateCapField);
            gridWidget.addSimple(column ++, spacerLabel, spacerLabel);
            gridWidget.addSimple(column ++, sizeMinLabel, sizeMinField);
            gridWidget.addSimple(column ++, sizeMaxLabel, sizeMaxField);
            gridWidget.addSimple(column ++, spacerLabel, spacerLabel);
            gridWidget.addSimple(column ++, delayLabel, delayField);
            gridWidget.addSimple(column ++, delayMinLabel, delayMinField);
            gridWidget.addSimple(column ++, delayMaxLabel, delayMaxField);
            gridWidget.addSimple(column ++, spacerLabel, spacerLabel);
            gridWidget.addSimple(column ++, weightLabel, weightField);
            gridWidget.addSimple(column ++, heightLabel, heightField);
            gridWidget.addSimple(column ++, widthLabel, widthField);
            gridWidget.addSimple(column ++, depthLabel, depthField);

            LinearLayoutWidget buttonsWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonsWidget.addComponent(okButton, 0);
            buttonsWidget.addComponent(cancelButton, 0);
            buttonsWidget.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(directoryWidget, strings[26]);
            getContentPane().add(gridWidget, strings[7]);
            getContentPane().add(buttonsWidget, strings[33]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            setSize(new Dimension(350, 600));
            setTitle(strings[37]);
            setLocationRelativeTo(null);
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void display()
    {
        try     // display
        {
            accepted = false;

            setVisible(true);
            requestFocus();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void saveValues()
    {
        try     // saveValues()
        {
            int itemLimit = Tools_Widget.extractInteger(itemLimitField, 1000, 1, 1000000);
            int rowLimit = Tools_Widget.extractInteger(rowLimitField, 2000, 1, 3000000);
            int countLimit = Tools_Widget.extractInteger(countLimitField, 500, 1, 10000000);
            double rateMin = Tools_Widget.extractDouble(rateMinField, 100, 1, 1000);
            double rateMax = Tools_Widget.extractDouble(rateMaxField, 800, 1, 10000);
            double rateStep = Tools_Widget.extractDouble(rateStepField, 100, 1, 1000);
            double rateCap = Tools_Widget.extractDouble(rateCapField, 800, 1, 10000);
            double sizeMin = Tools_Widget.extractDouble(sizeMinField, 100000, 0, Double.MAX_VALUE);
            double sizeMax = Tools_Widget.extractDouble(sizeMaxField, 100000, 0, Double.MAX_VALUE);
            double delay = Tools_Widget.extractDouble(delayField, 300, 1, 100000 * 1000);
            double delayMin = Tools_Widget.extractDouble(delayMinField, 300, 1, 100000 * 1000);
            double delayMax = Tools_Widget.extractDouble(delayMaxField, 300, 1, 100000 * 1000);
            double weight = Tools_Widget.extractDouble(weightField, 3000, 50, 1000000);
            double height = Tools_Widget.extractDouble(heightField, 5000, weight + 1, 1000000);
            double width = Tools_Widget.extractDouble(widthField, 7000, height + 1, 1000000);
            double depth = Tools_Widget.extractDouble(depthField, 9000, width + 1, 1000000);

            parameters.int_put(strings[30], itemLimit);
            parameters.int_put(strings[55], rowLimit);
            parameters.int_put(strings[15], countLimit);
            parameters.double_put(strings[29], rateMin);
            parameters.double_put(strings[10], rateMax);
            parameters.double_put(strings[40], rateStep);
            parameters.double_put(strings[11], rateCap);
            parameters.double_put(strings[27], sizeMin);
            parameters.double_put(strings[2], sizeMax);
            parameters.double_put(strings[21], delay);
            parameters.double_put(strings[45], delayMin);
            parameters.double_put(strings[49], delayMax);
            parameters.double_put(strings[25], weight);
            parameters.double_put(strings[23], height);
            parameters.double_put(strings[8], width);
            parameters.double_put(strings[17], depth);

            double ratio = Tools_Widget.extractDouble(ratioField, 2000, 0, 20000);

            parameters.double_put(strings[9], ratio);
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try     // actionPerformed(...)
        {
            if(event.getSource() == okButton)
            {
                saveValues();

                if(directory != null)
                {
                    accepted = true;
                    dispose();
                }
                else
                    accepted = false;
            }
            else if(event.getSource() == cancelButton)
                dispose();

            else if(event.getSource() == browseButton)
            {
                directory = Tools_Chooser.getDirectory(strings[1]);

                if(Tools_FileSystem.exists_path(directory))
                    directoryLabel.setText(directory);
            }
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object stream)
    {
        try     // handleGenericObjectListener(...)
        {
            saveValues();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public String getDirectory()
    {
        return directory;
    }

    public ParameterTree getParameters()
    {
        return parameters;
    }

    private static final String[] strings;

    static
    {
        String[] decoded = new String[58];

        int count = decode("", '\u0004', 105, decoded, 0);
        decode("", '\u0002', 59, decoded, count);

        strings = decoded;
    }

    // splits the data into length-prefixed parts and unmasks each part
    private static int decode(String data, char firstLength, int base, String[] target, int count)
    {
        int length = firstLength;
        int position = 0;

        if(data.length() == 0) return count;
        while(true)
        {
            char[] chars = data.substring(position, position + length).toCharArray();

            for(int index = 0; index < chars.length; index ++)
                chars[index] = (char) (chars[index] ^ (base ^ mask(index % 7)));

            target[count ++] = new String(chars).intern();

            position += length;
            if(position >= data.length())
                return count;

            length = data.charAt(position);
            position ++;
        }
    }

    private static int mask(int index)
    {
        switch(index)
        {
            case 0:
                return 17;
            case 1:
                return 5;
            case 2:
                return 110;
            case 3:
                return 26;
            case 4:
                return 38;
            case 5:
                return 65;
            default:
                return 55;
        }
    }
}
