package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.ConfigStore;
import com.BrasaLin.Geometry.GeometryProject;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;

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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    //region Variables

    protected PathSelectWidget geometryChooser = new PathSelectWidget(3,
            PathSelectWidget.Module.Geometry);

    protected JButton okButton;
    protected JButton cancelButton;

    protected FilePicker sourcePicker;
    protected FilePicker targetPicker;

    protected JLabel statusLabel = new JLabel(strings[7], JLabel.CENTER);

    public boolean accepted = false;

    public String selectedName;

    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char partLength = '\u001c';
        int position = -1;
        if (sourceLength == 0) strings = decoded; else
        outer: while (true)
        {
            int key = 116;
            position++;
            String part = source.substring(position, position + partLength);
            int stage = -1;
            while (true)
            {
                int currentStage = stage;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String text = new String(chars).intern();
                        switch (currentStage)
                        {
                            case 0:
                                decoded[count++] = text;
                                if ((position += partLength) < sourceLength)
                                {
                                    partLength = source.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += partLength) < sourceLength)
                                {
                                    partLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                partLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 93;
                        position++;
                        part = source.substring(position, position + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 63;
                            break;
                        case 1:
                            mask = 58;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 126;
                            break;
                        case 4:
                            mask = 104;
                            break;
                        case 5:
                            mask = 115;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    //endregion

    //region Application

    public GeometryDialog(Frame parent)
    {
        super(parent, strings[1], true);

        try
        {
            //region components

            LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
            vert.addComponent(geometryChooser, 0);
            geometryChooser.module = PathSelectWidget.Module.Geometry;
            geometryChooser.getListeners().addListener(this);

            GridLayoutWidget grid = vert.createGridLayoutWidget(3, strings[4], 0);
            sourcePicker = new FilePicker(grid, 0, strings[11], this);
            targetPicker = new FilePicker(grid, 1, strings[9], this);

            LinearLayoutWidget horizontal = vert.createHorizontal(0, null, 0);
            okButton = horizontal.createButton(strings[8], this, 0);
            cancelButton = horizontal.createButton(strings[2], this, 0);
            horizontal.addComponent(statusLabel, 10);

            //endregion

            //region dialog

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(vert, strings[6]);

            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);

            //endregion
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //endregion

    //region Events

    protected void updateState()
    {
        try
        {
            statusLabel.setForeground(Color.red);
            okButton.setEnabled(false);

            if (!geometryChooser.hasValidPath())
            {
                statusLabel.setText(strings[5]);
                return;
            }

            if (!sourcePicker.isPathValid())
            {
                statusLabel.setText(strings[3]);
                return;
            }

            if (!targetPicker.isPathValid())
            {
                statusLabel.setText(strings[0]);
                return;
            }

            statusLabel.setText(strings[13]);
            statusLabel.setForeground(Color.blue);
            okButton.setEnabled(true);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void showDialog()
    {
        try
        {
            updateState();
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            updateState();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void onItemChanged(ItemEvent event)
    {
        try
        {
            updateState();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //endregion

    //region Button Click

    protected void saveParameters() throws Exception
    {
        try
        {
            selectedName = geometryChooser.getPath();
            GeometryProject geometryProject = new GeometryProject(selectedName);

            geometryProject.getParameters().string_put(strings[12], Pecos.GEOMETRY_PROJECT_IMPORTED);
            geometryProject.getParameters().string_put(strings[10], new Date().toString());

            geometryProject.setString(ConfigStore.pathKey, sourcePicker.pathField.getText());
            geometryProject.setString(ConfigStore.fileKey, targetPicker.pathField.getText());

            geometryProject.loadAsciiFile(ConfigStore.pathKey).read();
            geometryProject.loadAsciiFile(ConfigStore.fileKey).write();

            geometryProject.saveSettings();
            geometryProject.saveAllFiles();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            updateState();

            if (e.getSource() == okButton)
            {
                saveParameters();
                accepted = true;
                dispose();
            }
            else if (e.getSource() == cancelButton)
            {
                accepted = false;
                dispose();
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //endregion

    //region File Picker

    protected class FilePicker implements DocumentListener, ActionListener
    {
        protected GenericObjectListener listeners = new GenericObjectListener();

        public JTextField pathField = new JTextField();
        public JLabel label = new JLabel();
        public JButton browseButton = new JButton(buttonText);
        public boolean validated = true;

        protected Color errorColor = new Color(255, 200, 200);

        private static final String buttonText;

        // decodes the button text
        static
        {
            char[] chars = "".toCharArray();
            int charCount = chars.length;
            int key = 10;
            int index = 0;
            while (true)
            {
                if (charCount <= index)
                {
                    buttonText = new String(chars).intern();
                    break;
                }
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
        }

        public FilePicker(GridLayoutWidget grid, int row, String name, GenericObjectListener.Listener listener)
        {
            try
            {
                label.setText(name);

                grid.addSimple(row, label, pathField, browseButton, 0, 10, 0);

                pathField.getDocument().addDocumentListener(this);
                browseButton.addActionListener(this);
                listeners.addListener(listener);

                updateBackground();
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        public GenericObjectListener getListeners()
        {
            return listeners;
        }

        public boolean isPathValid()
        {
            try
            {
                return Tools_FileSystem.exists_file(pathField.getText());
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
            return false;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                if (e.getSource() == browseButton)
                {
                    String result = Tools_Chooser.getFileName();
                    if (result != null) pathField.setText(result);
                }
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        protected void updateBackground()
        {
            try
            {
                if (!validated)
                {
                    pathField.setBackground(Color.white);
                }
                else if (!isPathValid())
                {
                    pathField.setBackground(errorColor);
                }
                else pathField.setBackground(Color.white);
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            try
            {
                updateBackground();
                listeners.broadcast(this, null);
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            try
            {
                updateBackground();
                listeners.broadcast(this, null);
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            try
            {
                updateBackground();
                listeners.broadcast(this, null);
            }
            catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    }

    //endregion

}
