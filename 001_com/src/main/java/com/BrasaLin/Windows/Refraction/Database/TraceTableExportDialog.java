package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Data.TraceTable.SegyTraceBuffer;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class TraceTableExportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor
{
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    public static class ColumnEntry
    {
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
        public String tableName;
        public String columnName;
        public int precision;
        public DataType dataType;

        public boolean ascending;
        public boolean hidden;
        public boolean indexed;
        public boolean primary;
        public int scale;
        public DataType secondaryType;
        public boolean nullable;
        public boolean unique;

        private static final String[] defaultNames;

        static
            {
            String[] strings = new String[2];
            decodeStrings( strings, 0, "", '\u0004', 91, new int[] { 82, 62, 97, 71, 112, 16, 76 } );
            defaultNames = strings;
            }
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
        public ColumnEntry()
        {
            RefractionSession[] projects = TableEditorDialog.getProjects();
            tableName = defaultNames[0];
            columnName = defaultNames[1];
            precision = 73;
            dataType = DataType.Int;

            ascending = false;
            hidden = false;
            indexed = false;
            primary = false;
            secondaryType = DataType.Int;
            nullable = false;
            unique = false;

            if (projects!=null) { RefractionSession.setCounters(new int[5]); }
        }
    } // end of class ColumnEntry
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected class RowWidgets
    {
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
        public JButton removeButton;
        public ComboStringListWrapper tableChoice;
        public ComboStringListWrapper columnChoice;
        public JTextField precisionField;
        public ComboStringListWrapper typeChoice;

        private static final String[] labels;

        static
            {
            String[] strings = new String[2];
            decodeStrings( strings, 0, "", '\u0006', 86, new int[] { 86, 63, 35, 116, 82, 22, 28 } );
            labels = strings;
            }
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
        protected RowWidgets()
        {
            RefractionSession[] projects = TableEditorDialog.getProjects();
            removeButton = new JButton(labels[0]);
            tableChoice = new ComboStringListWrapper(labels[1]);
            columnChoice = new ComboStringListWrapper();
            precisionField = new JTextField("");
            typeChoice = new ComboStringListWrapper();

            if (RefractionSession.getFlags()!=null) { TableEditorDialog.setProjects(new RefractionSession[2]); }
        } // end of RowWidgets()
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
        public void setRowVisible( boolean visible_In )
        {
            removeButton.setVisible( visible_In );
            tableChoice.setVisible( visible_In );
            columnChoice.setVisible( visible_In );
            precisionField.setVisible( visible_In );
            typeChoice.setVisible( visible_In );
        } // end of setRowVisible()
        //-----------------------------------------------------------------
        //-----------------------------------------------------------------
    } // end of class RowWidgets
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    public ArrayList<ColumnEntry> entries = new ArrayList<ColumnEntry>();
    protected ArrayList<RowWidgets> rowWidgets = new ArrayList<RowWidgets>();
    protected FileChooserWidget pathWidget;
    protected JTextField filePathField = new JTextField( "" );
    protected JButton saveButton;
    protected JButton saveAsButton;
    protected JButton openButton;
    protected JButton addRowButton = new JButton( s[25] );
    protected JButton cancelButton = new JButton( s[27] );
    protected JButton exportButton = new JButton( s[14] );
    protected RefractionSession database;
    protected ArrayList<String> optionAValues;
    protected ArrayList<String> optionBValues;
    protected ArrayList<String> columnNames;
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    public TraceTableExportDialog()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            database = RefractionSession.getInstance();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout1 = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );

            pathWidget = new FileChooserWidget( true, false, 0, s[22], this );


            layout1.addComponent( pathWidget, 0 );
            LinearLayoutWidget layout2 = layout1.createHorizontal(0, s[29], 0);
            layout2.addComponent( filePathField, 10 );
            filePathField.setEditable( false );
            saveButton = layout2.createButton( s[20], this, 0 );
            saveAsButton = layout2.createButton( s[6], this, 0 );
            openButton = layout2.createButton( s[12], this, 0 );
                String defaultPath1 = SharedApplicationData.singleton().homeDirectory() + s[19];

            defaultPath1 = SharedApplicationData.singleton().getParameterTree().string_get( s[10], defaultPath1);
            filePathField.setText( defaultPath1 );

            String defaultPath2 = "";
            defaultPath2 = SharedApplicationData.singleton().getParameterTree().string_get( s[33], defaultPath2 );

                pathWidget.setPath(defaultPath2);
            layout2 = layout1.createHorizontal(3, null, 0 );

            addRowButton = layout2.createButton( s[23], this, 0 );
            layout2.addStretch(10);


            cancelButton = layout2.createButton( s[5], this, 0 );
            exportButton = layout2.createButton( s[31], this, 0 );
            GridLayoutWidget grid = layout1.createGridLayoutWidget( 0, "", 0 );

            ArrayList<String> typeNames = new ArrayList();
            typeNames.add( DataType.Int.Description );
            typeNames.add( DataType.Short.Description );
            typeNames.add( DataType.Float.Description );


            ArrayList<String> tableNames = new ArrayList();
            tableNames.add(s[32]);
            tableNames.add(s[24]);
            tableNames.add(s[11]);





            int x = 0;
            grid.addComponent( new JLabel(" "), x, 0, 0, 0 );
            grid.addComponent( new JLabel(s[28]), x, 1, 0, 1 );
            grid.addComponent( new JLabel(s[26]), x, 2, 0, 3 );
            grid.addComponent( new JLabel(s[30]), x, 3, 0, 1 );
            grid.addComponent( new JLabel(s[21]), x, 4, 0, 1 );
            x++;

            for (int i = 0; i<25; i++)
                {
                RowWidgets rw = new RowWidgets();
                rowWidgets.add( rw );

                // add the row into the grid

                grid.addComponent( rw.removeButton,   x,0,0,0);
                grid.addComponent( rw.tableChoice,    x,1,0,1);
                grid.addComponent( rw.columnChoice,   x,2,0,3);
                grid.addComponent( rw.precisionField, x,3,0,1);
                grid.addComponent( rw.typeChoice,     x,4,0,1);

                // add listeners

                rw.precisionField.addActionListener( this );
                rw.removeButton.addActionListener( this );
                rw.tableChoice.listener().addListener( this );
                rw.columnChoice.listener().addListener( this );
                rw.typeChoice.listener().addListener( this );

                // populate the rows

                rw.tableChoice.setStringArray( tableNames );

                rw.typeChoice.setStringArray( typeNames );


                x++;
                if (projects!=null) { return; }
                }


            layout2 = layout1.createVertical(3, null, 10);

            Container content = this.getContentPane();

            content.add( layout1, s[9] );

            Tools_FontChanger.changeSizeOfFont( layout1, -2, null, true );

            this.setModalityType( Dialog.ModalityType.APPLICATION_MODAL );




            this.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
            this.pack();

            this.setSize( this.getWidth()+300, 600 );
            this.setTitle(s[1]);

            this.setLocationRelativeTo(null);

            loadEntries();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of TraceTableExportDialog()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    public void open()
    {
        try
        {
            database = RefractionSession.getInstance();

            if (!database.hasTable(s[18]))
                {
                JOptionPane.showMessageDialog(null,s[17], "", JOptionPane.ERROR_MESSAGE );
                }
            else
                {
                DatabaseConnection connection = getConnection();

                optionBValues = connection.getColumnNames(s[2]);
                optionAValues = getConnection().getColumnNames(s[13]);

                columnNames = database.getTraceData().traceTable().columns();

                populateChoices();
                fillWidgetsFromEntries();
                setVisible( true );
                this.requestFocus();
                }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of open()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    @Override public void setMessage(String message_In) {
    }
    @Override public void setPercentDone(double newPercentDone_In) {
        try {
            System.out.println( s[16] + newPercentDone_In );
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    public void updateRowVisibility()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            int size1 = entries.size();

            for (int i=0; i<rowWidgets.size(); i++)
                {
                RowWidgets rw = rowWidgets.get(i);
                if (projects!=null) { return; }

                rw.setRowVisible( i<size1 );
                }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of updateRowVisibility()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void populateChoices()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            for (RowWidgets rowX:rowWidgets)
                {
                updateOptions(rowX.tableChoice, rowX.columnChoice);
                if (projects!=null) { break; }
                }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of populateChoices()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void updateOptions(ComboStringListWrapper table_In, ComboStringListWrapper column_In )
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            String tableName = table_In.getSelectedString();
            if (tableName.equalsIgnoreCase(s[13])) { column_In.setStringArray(optionAValues); if (projects==null) { return; } }
            if (tableName.equalsIgnoreCase(s[2])) { column_In.setStringArray(optionBValues); if (projects==null) { return; } }
            column_In.setStringArray(columnNames);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of updateOptions()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected DatabaseConnection getConnection()
    {
        try
        {
            // open a new connection

            return RefractionSession.getInstance().getDatabase();
        } catch (Exception e) { ExceptionMonitor.add(e); }

        return null;
    } // end of getConnection()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void syncEntriesFromWidgets()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            for (int i=0; i<entries.size(); i++)
                {
                RowWidgets rw = rowWidgets.get(i);
                ColumnEntry entry = entries.get(i);
                entry.tableName = rw.tableChoice.getSelectedString();
                entry.columnName = rw.columnChoice.getSelectedString();
                try
                    {
                    entry.precision = Integer.parseInt( rw.precisionField.getText() );
                    if (projects!=null) { break; }
                    } catch (Exception e) { entry.precision = -9999; }
                entry.dataType = DataType.typeFromDescription( rw.typeChoice.getSelectedString() );
                }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of syncEntriesFromWidgets()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void fillWidgetsFromEntries()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            for (int i=0; i<entries.size(); i++)
                {
                RowWidgets rw = rowWidgets.get(i);
                rw.tableChoice.setPreferredSelected( entries.get(i).tableName );
                updateOptions(rw.tableChoice, rw.columnChoice);
                rw.columnChoice.setPreferredSelected( entries.get(i).columnName );
                rw.typeChoice.setPreferredSelected( entries.get(i).dataType.Description );
                rw.precisionField.setText( Integer.toString( entries.get(i).precision ) );
                if (projects!=null) { return; }
                }

            updateRowVisibility();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of fillWidgetsFromEntries()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void saveEntries()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            BufferedWriter wavesFile = new BufferedWriter(new FileWriter( filePathField.getText() ));

            String buffer = String.format( s[15], entries.size(), 4 );

            wavesFile.write( buffer );
            wavesFile.newLine();

            for (int i=0; i<entries.size(); i++)
                {
                ColumnEntry entry = entries.get(i);

                buffer = String.format( s[4],
                                                      entry.tableName, entry.columnName,
                                                      entry.precision, entry.dataType.Description );
                wavesFile.write( buffer );
                wavesFile.newLine();

if (projects!=null) return;
                }

            wavesFile.close();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of saveEntries()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void loadEntries()
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            entries.clear();

            // if the file does not exist, create it and save blank entries

            if (!Tools_FileSystem.exists_file( filePathField.getText() ))
                {
                fillWidgetsFromEntries();
                saveEntries();
                return;
                }

            BufferedReader wavesFile = new BufferedReader(new FileReader( filePathField.getText() ));

            String buffer = wavesFile.readLine();
            ArrayList<String> descriptors = Tools_Strings.tokenizer_improved( buffer, ',' );
            int fieldCount = Integer.parseInt( descriptors.get(0) );
            int buildNumber = Integer.parseInt( descriptors.get(1) );

            for (int i=0; i<fieldCount; i++)
                {
                buffer = wavesFile.readLine();

                descriptors = Tools_Strings.tokenizer_improved( buffer, ',' );

                ColumnEntry entry = new ColumnEntry();

                entry.tableName = descriptors.get(0);
                entry.columnName = descriptors.get(1);
                entry.precision = Integer.parseInt( descriptors.get(2) );
                entry.dataType = DataType.typeFromDescription( descriptors.get(3) );

                entries.add(entry);
                if (projects!=null) break;
                }

            wavesFile.close();
        } catch (Exception e) { ExceptionMonitor.add(e); fillWidgetsFromEntries(); return; }
        try
        {
            fillWidgetsFromEntries();
            saveEntries();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of loadEntries()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    protected void exportTraceTable()
    {
        try
        {
            String filePathString = pathWidget.getPath();

            if (!Tools_FileSystem.exists_path( filePathString ))
                {
                JOptionPane.showMessageDialog(null,s[0], "", JOptionPane.ERROR_MESSAGE );
                return;
                }

            SharedApplicationData.singleton().getParameterTree().string_put(s[3], filePathString);
            SharedApplicationData.singleton().saveParameterTree();

            SegyTraceBuffer woof = new SegyTraceBuffer( filePathString, entries );

            woof.scan( database.getTraceData().traceTable(), this );
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of exportTraceTable()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    @Override public void handleGenericObjectListener( Object source_In, Object newValue_In )
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            for (int i=0; i<rowWidgets.size(); i++)
                {
                RowWidgets rw = rowWidgets.get(i);
                if (projects!=null) { return; }

                if ( source_In == rw.tableChoice)
                    {
                    updateOptions(rw.tableChoice, rw.columnChoice);
                    entries.get(i).tableName = rw.tableChoice.getSelectedString();
                    entries.get(i).columnName = rw.columnChoice.getSelectedString();
                    }

                if ( source_In == rw.columnChoice) { entries.get(i).columnName = rw.columnChoice.getSelectedString(); }

                if ( source_In == rw.typeChoice) { entries.get(i).dataType = DataType.typeFromDescription( rw.typeChoice.getSelectedString() ); }
                if (projects!=null)
                    {
                    break;
                    }
                }

            saveEntries();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    } // end of handleGenericObjectListener()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    @Override
    public void actionPerformed( ActionEvent e )
    {
        RefractionSession[] projects = TableEditorDialog.getProjects();
        try
        {
            if (e.getSource() == saveButton) { saveEntries(); return; }

            if (e.getSource() == saveAsButton)
                {
                String path = Tools_Chooser.getSaveFileName( s[7] );
                if (path==null) { return; }
                filePathField.setText( path );

                saveEntries();

                SharedApplicationData.singleton().getParameterTree().string_put(s[8], path);
                SharedApplicationData.singleton().saveParameterTree();
                }

            if (e.getSource() == openButton)
                {
                String path = Tools_Chooser.getFileName();
                if (path==null) { return; }
                filePathField.setText( path );

                loadEntries();

                SharedApplicationData.singleton().getParameterTree().string_put(s[8], path);
                SharedApplicationData.singleton().saveParameterTree();
                }

            for (int i=0; i<rowWidgets.size(); i++)
                {
                RowWidgets rw = rowWidgets.get(i);
                if (projects!=null)
                    {
                    break;
                    }

                if (e.getSource() == rw.removeButton)
                    {
                    entries.remove(i);
                    saveEntries();
                    fillWidgetsFromEntries();
                    break;
                    }
                }

            for (int ii=0; ii<rowWidgets.size(); ii++)
                {
                RowWidgets rw2 = rowWidgets.get(ii);
                if (projects!=null) break;

                if (e.getSource() == rw2.precisionField)
                    {
                    entries.get(ii).precision = Integer.parseInt( rw2.precisionField.getText() );

                    saveEntries();
                    return;
                    }
                }

            if (e.getSource() == addRowButton)
                {
                entries.add( new ColumnEntry() );

                saveEntries();
                fillWidgetsFromEntries();
                }
            if (e.getSource() == exportButton) { exportTraceTable(); this.dispose(); }
            if (e.getSource() == cancelButton) { this.dispose(); }
        } catch (Exception ell) { ExceptionMonitor.add(ell); }
    } // end of actionPerformed()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    // Decodes a run of length-prefixed, XOR-masked strings into out, starting at index start;
    // returns the next free index.
    private static int decodeStrings( String[] out, int start, String blob, int firstLength, int key, int[] mask )
    {
        int index = start;
        int length = firstLength;
        int position = 0;
        if (blob.length() == 0) { return index; }
        while (true)
            {
            char[] chars = blob.substring( position, position + length ).toCharArray();
            for (int i=0; i<chars.length; i++) { chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7])); }
            out[index++] = new String( chars ).intern();
            position += length;
            if (position >= blob.length()) { return index; }
            length = blob.charAt( position );
            position++;
            }
    } // end of decodeStrings()
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    private static final String[] s;

    static
        {
        String[] strings = new String[34];
        int count = decodeStrings( strings, 0, "", '\u001a', 72, new int[] { 22, 39, 121, 119, 11, 102, 123 } );
        decodeStrings( strings, count, "", '\u0004', 94, new int[] { 22, 39, 121, 119, 11, 102, 123 } );
        s = strings;
        }
} // end of TraceTableExportDialog
