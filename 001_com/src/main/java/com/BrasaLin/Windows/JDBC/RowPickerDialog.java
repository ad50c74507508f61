package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RowPickerDialog extends JDialog implements ActionListener, ListSelectionListener{

    // GUI components
    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected JButton okButton = new JButton(STRINGS[2]);
    protected JButton cancelButton = new JButton(STRINGS[3]);

    // data
    protected RecordTable.RowTableModel tableModel;
    protected ArrayList<RecordTable.Record> rows;

    protected JTable table;

    // results
    public int selectedIndex = -1;
    public boolean confirmed = false;

    // -----------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------
    
    public RowPickerDialog(RecordTable.RowTableModel tableModel, ArrayList<RecordTable.Record> rows){

        try{

            // store
            this.tableModel = tableModel;
            this.rows = rows;

            // layout
            this.getContentPane().setLayout(new BorderLayout());

            table = new JTable();
            table.setModel(tableModel);

            JScrollPane scrollPane = new JScrollPane(table);
            this.getContentPane().add(scrollPane, STRINGS[1]);

            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);

            // button layout
            buttonPanel.addComponent(okButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            buttonPanel.addStretch(12);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            this.getContentPane().add(buttonPanel, STRINGS[0]);

            // final
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            this.pack();
            this.setSize(1200, 500);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setLocationRelativeTo(null);

            this.setVisible(true);
            
        }catch(Exception e){ExceptionMonitor.add(e);}

    }

    // -----------------------------------------------------------------------------
    // on changed
    // -----------------------------------------------------------------------------

    @Override
    public void valueChanged(ListSelectionEvent e){
        try{

            if(e.getSource() == table.getSelectionModel()){
                int viewRowIndex = table.getSelectedRow();
                selectedIndex = viewRowIndex < 0 ? -1 : (rows.size() - 1) - viewRowIndex;
            }

        }catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    public void onItemChanged(ItemEvent e){
    }
    
    // -----------------------------------------------------------------------------
    // on action event
    // -----------------------------------------------------------------------------

    @Override    
    public void actionPerformed(ActionEvent e){

        try{

            // ok
            if(e.getSource() == okButton){
                confirmed = true;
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
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0005';
        int pos = -1;
        int key = 73;
        boolean secondBlock = false;
        while(packedLength > 0){
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for(int n=0; n<chars.length; n++){
                int mask;
                switch(n % 7){
                    case 0: mask = 90; break;
                    case 1: mask = 34; break;
                    case 2: mask = 40; break;
                    case 3: mask = 58; break;
                    case 4: mask = 65; break;
                    case 5: mask = 115; break;
                    default: mask = 4; break;
                }
                chars[n] = (char)(chars[n] ^ (key ^ mask));
            }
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
            key = 103;
            secondBlock = true;
        }
        STRINGS = decoded;
    }
    
}
