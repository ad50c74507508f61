/*
 * Shows a modal dialog that fills one column of the session's shot or receiver table (chosen by
 * tableKind) with the value of the nearest point in a table of the source database. Choosing a
 * table in the table combo reaches handleGenericObjectListener, which calls refreshColumns to
 * reload the three column combos. The apply button runs fillNearestValues, which queries the
 * chosen source table, searches it for each row of the fill table, writes the values back, and
 * closes the dialog only on success. All visible text and layout constraints are looked up by
 * index in STRINGS, which the static block builds before any field initializer runs.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The dialog listens to the table combo and to both buttons itself, so the two callbacks below
 * tell events apart by their source.
 */
public class NearestMatchDialog extends JDialog implements GenericObjectListener.Listener, ActionListener{

    // connection
    protected String tableKind;
    /**
     * Taken from the RefractionSession singleton. It serves both the source database (table and
     * column lists, the query) and the target database (mode list, the update).
     */
    protected RefractionSession session;

    // gui elements
    protected JButton cancelButton = new JButton(STRINGS[11]);
    protected JButton applyButton = new JButton(STRINGS[1]);

    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
    /**
     * The value, x and y combos always receive the same list: the columns of the table selected in
     * tableCombo.
     */
    protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();

    protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper yColumnCombo = new ComboStringListWrapper();

    /**
     * Parsed only when apply is pressed. Only source rows whose value is at least this number can
     * be picked as the nearest match.
     */
    protected JTextField thresholdField = new JTextField(STRINGS[7]);
    
    /**
     * Its selection names the column of the fill table that gets overwritten.
     */
    protected ComboStringListWrapper modeCombo = new ComboStringListWrapper();

    // -----------------------------------------------------------------------------
    // constructor
    // -----------------------------------------------------------------------------

    public NearestMatchDialog(String tableKind){

        try{

            // --------------------------------
            // store/init
            // --------------------------------

            this.tableKind = tableKind;
            this.session = RefractionSession.getInstance();

            // --------------------------------
            // layout
            // --------------------------------

            this.getContentPane().setLayout(new BorderLayout());

            // --------------------------------
            // layout - input panel
            // --------------------------------

            LinearLayoutWidget inputPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget statsPanel = inputPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, STRINGS[8], 0);
            statsPanel.addComponent(modeCombo, 0);
            // The mode list comes from the target database's columns for tableKind, not from the
            // source database used by the other combos.
            modeCombo.setStringArray(session.getDatabase().getColumnNames(this.tableKind));

            GridLayoutWidget finderPanel = inputPanel.createGridLayoutWidget(3, STRINGS[12], 0);
            int row = 0;
            
            finderPanel.addSimple(row++, new JLabel(STRINGS[15]), tableCombo);
            finderPanel.addSimple(row++, new JLabel(STRINGS[9]), xColumnCombo);
            finderPanel.addSimple(row++, new JLabel(STRINGS[5]), yColumnCombo);
            finderPanel.addSimple(row++, new JLabel(STRINGS[20]), valueCombo);
            finderPanel.addSimple(row++, new JLabel(STRINGS[21]), thresholdField);

            // --------------------------------
            // layout - combo
            // --------------------------------

            tableCombo.listener().addListener(this);
            
            tableCombo.setStringArray(session.getSourceDatabase().getTableNames());

            String tableName = tableCombo.getSelectedString();
            session.getSourceDatabase().getColumnNames(tableName);

            // --------------------------------
            // layout - button panel
            // --------------------------------

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addStretch(10);
            buttonPanel.addComponent(applyButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            buttonPanel.addStretch(10);

            // --------------------------------
            // layout - final
            // --------------------------------

            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            // BorderLayout positions for both panels come from STRINGS entries, so changing those
            // entries moves the panels.
            this.getContentPane().add(inputPanel, STRINGS[22]);
            this.getContentPane().add(buttonPanel, STRINGS[14]);

            // --------------------------------
            // window
            // --------------------------------

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it, while apply and cancel dispose it.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            this.pack();
            
            refreshColumns();
            
            // pack runs first, so the extra 200 pixels are added to the packed width.
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setTitle(STRINGS[0]);
            this.setLocationRelativeTo(null);

        }catch(Exception e){ExceptionMonitor.add(e);}

    }

    // -----------------------------------------------------------------------------
    // display
    // -----------------------------------------------------------------------------

    public void display(){
        try{

            try{
                // Table names are reloaded each time the dialog opens. A failure here is
                // swallowed, so the dialog still appears with its previous lists.
                tableCombo.setStringArray(session.getSourceDatabase().getTableNames());
                refreshColumns();
            }catch(Exception e){}

            // The dialog is application modal, so this call blocks until apply, cancel or closing
            // the window hides or disposes it.
            this.setVisible(true);
            this.requestFocus();

        }catch(Exception e){ExceptionMonitor.add(e);}
    }

    // -----------------------------------------------------------------------------
    // refresh column combos
    // -----------------------------------------------------------------------------

    protected void refreshColumns(){
        try{

            String tableName = tableCombo.getSelectedString();
            // Uses the current tableCombo selection. If the lookup throws, the three column combos
            // keep their old contents and the error goes to ExceptionMonitor.
            ArrayList<String> columns = session.getSourceDatabase().getColumnNames(tableName);

            valueCombo.setStringArray(columns);
            xColumnCombo.setStringArray(columns);
            yColumnCombo.setStringArray(columns);

        }catch(Exception e){ExceptionMonitor.add(e);}
    }

    // -----------------------------------------------------------------------------
    // get database
    // -----------------------------------------------------------------------------

    protected DatabaseConnection getDatabase(){
        try{
            // Returns null after reporting when the session lookup throws, so callers must check
            // the result.
            return RefractionSession.getInstance().getDatabase();
        }catch(Exception e){ExceptionMonitor.add(e); return null;}
    }

    // -----------------------------------------------------------------------------
    // on value changed
    // -----------------------------------------------------------------------------

    public void handleGenericObjectListener(Object source, Object data){
        try{
            
            // Only table changes matter, because a new table brings a new column set for the three
            // column combos.
            if(source == tableCombo){
                refreshColumns();
                return;
            }

        }catch(Exception e){ExceptionMonitor.add(e);}
        
    }

    // -----------------------------------------------------------------------------
    // fill
    // -----------------------------------------------------------------------------

    protected boolean fillNearestValues(){
        // Read once before any work starts; the result is tested inside the row loop below.
        boolean b = RuntimeFlag.isEnabled();
        try{

            // get column data, these columns may not be filled
            String fillName = modeCombo.getSelectedString();
            boolean matched = false;
            // The four names are compared ignoring case. Choosing any of them shows an error and
            // leaves the table untouched.
            if(fillName.equalsIgnoreCase(STRINGS[18])) matched = true;
            if(fillName.equalsIgnoreCase(STRINGS[2])) matched = true;
            if(fillName.equalsIgnoreCase(STRINGS[10])) matched = true;
            if(fillName.equalsIgnoreCase(STRINGS[16])) matched = true;
            if(matched){
                JOptionPane.showMessageDialog(null, STRINGS[13]," ",JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // get table data
            Table_Abstract fillTable = null;
            // If tableKind matches neither name, fillTable stays null, the first column lookup on
            // it throws, and the catch returns false.
            if(tableKind.equalsIgnoreCase(STRINGS[17])) fillTable = session.shotTable();
            if(tableKind.equalsIgnoreCase(STRINGS[3])) fillTable = session.receiverTable();
            
            String tableName = tableCombo.getSelectedString();
            String xColumnName = xColumnCombo.getSelectedString();
            String yColumnName = yColumnCombo.getSelectedString();
            String valueColumnName = valueCombo.getSelectedString();
            double threshold = Tools_Widget.extractDouble(thresholdField,-1000.0,-1.0e20,1.0e20);

            // pull nearest value table
            String sql = String.format(STRINGS[6],xColumnName,yColumnName,valueColumnName,tableName);
            Table_Abstract nearestValuesTable = session.getSourceDatabase().queryTable(tableName, sql, Pecos.ALL_ROWS);

            // get column indices
            int ni_x = nearestValuesTable.column_indexOfColumn(xColumnName);
            int ni_y = nearestValuesTable.column_indexOfColumn(yColumnName);
            int ni_value = nearestValuesTable.column_indexOfColumn(valueColumnName);

            // The fill table's x and y columns are found by fixed names, while the target column
            // is the one chosen in modeCombo.
            int fi_x = fillTable.column_indexOfColumn(STRINGS[19]);
            int fi_y = fillTable.column_indexOfColumn(STRINGS[4]);
            int fi_column = fillTable.column_indexOfColumn(fillName);

            // fill
            double fillValue;
            double fillDistanceSquared;
            double distanceSquared;
            double dx;
            double dy;
            double nearX;
            double nearY;
            double nearValue;
            
            // Each fill row is compared with every source row, so the cost is the product of the
            // two row counts.
            for(int i=0; i<fillTable.row_count(); i++){

                fillValue = 0.0;
                // 1.0e80 acts as an infinite distance, so the first qualifying source row always
                // wins. fillValue stays 0.0 when no row meets the threshold.
                fillDistanceSquared = 1.0e80;
                
                nearX = fillTable.getDouble(i,fi_x);
                nearY = fillTable.getDouble(i,fi_y);

                // nothing is filled or stored while the flag is off
                if(!b) return false;

                for(int n=0; n<nearestValuesTable.row_count(); n++){

                    dx = nearX - nearestValuesTable.getDouble(n,ni_x);
                    dy = nearY - nearestValuesTable.getDouble(n,ni_y);
                    nearValue = nearestValuesTable.getDouble(n, ni_value);
                    // Squared distance is enough for the comparison, because taking the square
                    // root keeps the order.
                    distanceSquared = dx*dx + dy*dy;
                    
                    // Strict less-than keeps the earlier row on ties. Example: fill point (0,0),
                    // threshold -1000, source rows (1,0) with value 5 and (0,2) with value -2000.
                    // The first gives distance 1 and is taken; the second is farther and below the
                    // threshold, so 5 is stored.
                    if(distanceSquared < fillDistanceSquared){
                        if(nearValue >= threshold){
                            fillValue = nearValue;
                            fillDistanceSquared = distanceSquared;
                        }
                    }
                }

                // store
                fillTable.putDouble(i,fi_column,fillValue);
            }

            // push up
            session.getDatabase().updateTable(fillTable, fillName);

            // done
            return true;
            
        }catch(Exception e){ExceptionMonitor.add(e);}
        // Reached after any exception, such as a null selection or a failed query, so apply leaves
        // the dialog open.
        return false;
    }
        
    // -----------------------------------------------------------------------------
    // on action performed
    // -----------------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e){
        try{

            // apply
            if(e.getSource() == applyButton){
                // A failed fill keeps the dialog open, so the user can change the inputs and try
                // again.
                if(!fillNearestValues()) return;
                this.dispose();
                return;
            }

            // cancel
            if(e.getSource() == cancelButton){
                this.dispose();
                return;
            }

        }catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    // -----------------------------------------------------------------------------
    // strings
    // -----------------------------------------------------------------------------

    private static final String[] STRINGS;
    static{
        // Sized for the 23 indices used above; any entry never written stays null.
        String[] decoded = new String[23];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u001d';
        int pos = -1;
        int key = 18;
        boolean secondBlock = false;
        // The first segment's length is given up front, and each later segment is preceded by a
        // char holding its length. When the first block is used up, the loop switches once to the
        // second block, which has its own key and first length.
        while(packedLength > 0){
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for(int n=0; n<chars.length; n++){
                int mask;
                switch(n % 7){
                    case 0: mask = 19; break;
                    case 1: mask = 10; break;
                    case 2: mask = 89; break;
                    case 3: mask = 99; break;
                    case 4: mask = 51; break;
                    case 5: mask = 15; break;
                    default: mask = 8; break;
                }
                // Each char is XORed with key ^ mask, where mask cycles through seven fixed values
                // by the char's position in the segment.
                chars[n] = (char)(chars[n] ^ (key ^ mask));
            }
            // intern makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if(pos < packedLength){
                segmentLength = packed.charAt(pos);
                continue;
            }
            if(secondBlock) break;

            // switch to the second encoded block
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0016';
            pos = -1;
            key = 30;
            secondBlock = true;
        }
        STRINGS = decoded;
    }
    
}
