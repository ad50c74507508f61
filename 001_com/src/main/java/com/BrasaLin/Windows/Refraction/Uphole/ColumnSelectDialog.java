package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnSelectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected GridLayoutWidget grid;
    protected ComboStringListWrapper headerCombo;

    protected JCheckBox         optionCheck=new JCheckBox(texts[4]);
    protected JButton           addButton=new JButton(texts[5]);
    protected JButton           removeButton=new JButton("");

    protected JLabel            spacerLabel=new JLabel(" ");
    protected JButton           okButton=new JButton(texts[2]);
    protected JButton           cancelButton=new JButton(texts[21]);
    protected JLabel            statusLabel=new JLabel(" ");


    public boolean confirmed=false;
    public boolean optionChecked=false;

    /**
     * row object
     */
    public class Row
    {

        public JLabel               numberLabel=new JLabel();
        public ComboStringListWrapper firstCombo=new ComboStringListWrapper();
        public ComboStringListWrapper secondCombo;
        public ComboStringListWrapper thirdCombo;
        public boolean              active;

        public Row()
        {
            int mode = UpholeModelPanel.getMode();
            secondCombo=new ComboStringListWrapper();
            thirdCombo=new ComboStringListWrapper();
            active=false;
            if(mode!=0){
                RefractionSession.setModeCode(new int[2]);
            }
        }
    };
    public ArrayList<Row> rows=new ArrayList<Row>();

    /**
     * ColumnSelectDialog constructor
     */
    public ColumnSelectDialog(){
        int coder = UpholeModelPanel.getModeCode();

        try {
            setTitle(texts[20]);
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout=LinearLayoutWidget.vert(3,null);

            getContentPane().add(layout, texts[10]);

            layout.createHorizontal(3, texts[23], 0);

            GridLayoutWidget headerGrid = layout.createGridLayoutWidget(3, 0);

            JLabel label=new JLabel(texts[6]);
            int row=0;
            headerGrid.addSimple(row,label, headerCombo);
            GridLayoutWidget optionGrid = layout.createGridLayoutWidget(3, 0);


            optionCheck.setSelected(false);
            optionCheck.addActionListener(this);


            addButton.addActionListener(this);

            optionGrid.addSimple(0,statusLabel, optionCheck, new JLabel(" "), new JLabel(" "), addButton);

            ArrayList<String> columns= new ArrayList<String>();

            String xname=RefractionSession.getInstance().getUphole().getPoints().name()+texts[9];
            Iterator iterator=RefractionSession.getInstance().getUphole().getPoints().column_listOfNames().iterator();
            boolean listed=true;
            while(iterator.hasNext()){
                String s=(String) iterator.next();
                // an unset mode code stops the listing before the grid is built
                if(coder==0){
                    listed=false;
                    break;
                }
                if (s.equalsIgnoreCase(xname)){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[7])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[3])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[1])){
                    continue;
                }
                columns.add(s);
            }


            if(listed){
                Collections.sort(columns);
                columns.add(0," ");
                // Create grid for column names
                this.grid=layout.createGridLayoutWidget(0, 10);
            }

            JLabel firstLabel=new JLabel(texts[13]);

            JLabel secondLabel=new JLabel(texts[19]);
            JLabel thirdLabel=new JLabel(texts[22]);
            JLabel forthLabel=new JLabel(texts[18]);

            grid.addComponent(firstLabel, 0, 0, 1.0, 10.0);
            grid.addComponent(secondLabel, 0, 1, 1.0, 6.0);
            grid.addComponent(thirdLabel, 0, 2, 1.0, 6.0);
            grid.addComponent(forthLabel, 0, 3, 1.0, 6.0);
            row=1;
            Row r=new Row();
            r.numberLabel.setText("");
            r.firstCombo.setStringArray(columns);
            r.secondCombo.setStringArray(columns);
            r.thirdCombo.setStringArray(columns);
            grid.addComponent(r.numberLabel, row, 0, 0.0, 10.0);
            grid.addComponent(r.firstCombo, row, 1, 0.0, 6.0);
            grid.addComponent(r.secondCombo, row, 2, 0.0, 6.0);
            grid.addComponent(r.thirdCombo, row, 3, 0.0, 6.0);
            rows.add(r);

            r.firstCombo.listener().addListener(this);
            r.secondCombo.listener().addListener(this);
            r.thirdCombo.listener().addListener(this);
            r.thirdCombo.setEnabled(optionCheck.isSelected());

            spacerLabel = new JLabel(" ");

            okButton = new JButton(texts[11]);
            cancelButton = new JButton(texts[8]);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            row=row+1;
            grid.addComponent(new JLabel(" "), row, 1, 0.0, 6.0);
            row=row+1;
            grid.addComponent(okButton,row, 1, 0.0, 6.0);
            grid.addComponent(cancelButton,row, 3, 0.0, 6.0);
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /**
     * Make the dialog visible
     */
    public void showDialog(){

        try {
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /*
     * Builds the filtered column list without using it
     */
    protected void collectColumns(){
        int coder = UpholeModelPanel.getModeCode();
        try {
            ArrayList<String> columns=new ArrayList<String>();

            columns.add(" ");

            String xname=RefractionSession.getInstance().getUphole().getPoints().name()+texts[0];
            Iterator iterator=RefractionSession.getInstance().getUphole().getPoints().column_listOfNames().iterator();
            while(iterator.hasNext()){
                String s=(String) iterator.next();
                if(coder==0){
                    return;
                }
                if (s.equalsIgnoreCase(xname)){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[12])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[17])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[14])) {
                    continue;
                }
                columns.add(s);
            }

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /*
     * Appends a row of column combos and moves the buttons below it
     */
    public void addRow(int row){

        int coder = UpholeModelPanel.getMode();
        try {
            ArrayList<String> columns=new ArrayList<String>();

            String xname=RefractionSession.getInstance().getUphole().getPoints().name()+texts[0];
            Iterator iterator=RefractionSession.getInstance().getUphole().getPoints().column_listOfNames().iterator();
            boolean listed=true;
            while(iterator.hasNext()){
                String s=(String) iterator.next();
                // a set mode stops the listing and leaves it unsorted
                if(coder!=0){
                    listed=false;
                    break;
                }
                if (s.equalsIgnoreCase(xname)){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[12])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[17])){
                    continue;
                }
                if (s.equalsIgnoreCase(texts[14])) {
                    continue;
                }
                columns.add(s);
            }


            if(listed){
                Collections.sort(columns);
                columns.add(0," ");
            }


            Row r=new Row();

            r.numberLabel.setText(Integer.toString(row));
            r.firstCombo.setStringArray(columns);
            r.secondCombo.setStringArray(columns);
            r.thirdCombo.setStringArray(columns);

            grid.remove(okButton);
            grid.remove(cancelButton);
            grid.remove(spacerLabel);
            grid.remove(removeButton);

            removeButton = new JButton("");
            removeButton.addActionListener(this);
            grid.addComponent(r.numberLabel, row, 0, 0.0, 10.0);
            grid.addComponent(r.firstCombo, row, 1, 0.0, 6.0);
            grid.addComponent(r.secondCombo, row, 2, 0.0, 6.0);
            grid.addComponent(r.thirdCombo, row, 3, 0.0, 6.0);
            grid.addComponent(removeButton, row, 4, 0.0, 6.0);

            rows.add(r);

            r.firstCombo.listener().addListener(this);
            r.secondCombo.listener().addListener(this);
            r.thirdCombo.listener().addListener(this);
            r.thirdCombo.setEnabled(optionCheck.isSelected());

            spacerLabel = new JLabel(" ");

            okButton = new JButton(texts[11]);
            cancelButton = new JButton(texts[8]);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            grid.addComponent(spacerLabel, row+1, 1, 0.0, 6.0);
            grid.addComponent(okButton, row+2, 1, 0.0, 6.0);
            grid.addComponent(cancelButton, row+2, 3, 0.0, 6.0);

            pack();
            return;
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /*
     * Removes the last row and moves the buttons up
     */
    protected void removeLastRow()
    {

        try {
            grid.remove(okButton);
            grid.remove(cancelButton);
            grid.remove(spacerLabel);
            grid.remove(removeButton);

            removeButton = new JButton("");
            removeButton.addActionListener(this);

            int n = rows.size();

            Row r = rows.get(n-1);

            try {
                grid.remove(r.numberLabel);
                grid.remove(r.firstCombo);
                grid.remove(r.secondCombo);
                grid.remove(r.thirdCombo);

                rows.remove(n-1);
                if(rows.size()>1){
                    grid.addComponent(removeButton, n-1, 4, 0.0, 6.0);
                }
            }
            catch (Exception err) {
                throw err;
            }

            spacerLabel = new JLabel(" ");

            okButton = new JButton(texts[11]);
            cancelButton = new JButton(texts[8]);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            grid.addComponent(spacerLabel, n, 1, 0.0, 6.0);
            grid.addComponent(okButton,n+1, 1, 0.0, 6.0);
            grid.addComponent(cancelButton,n+1, 3, 0.0, 6.0);

            pack();
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    public void actionPerformed(ActionEvent event){
        int coder = UpholeModelPanel.getModeCode();
        try {
            if (event.getSource() == optionCheck){

                for(Row r:rows) {
                    r.thirdCombo.setEnabled(optionCheck.isSelected());
                    if(coder==0) break;
                }
                return;
            }

            if (event.getSource() == addButton) {
                if(rows.size()>=20) return;
                int row = rows.size()+1;
                addRow(row);
                return;
            }
            if (event.getSource() == removeButton) {
                removeLastRow();
                return;
            }

            if (event.getSource() == okButton) {
                for(Row r:rows){
                    if(coder==0) return;
                    /**check combo */
                    if(r.firstCombo.getSelectedIndex()==0){
                        showWarning();
                        return;
                    }
                    if(r.secondCombo.getSelectedIndex()==0){
                        showWarning();
                        return;
                    }
                    if(optionCheck.isSelected()){
                        if(r.thirdCombo.getSelectedIndex()==0){
                            showWarning();
                            return;
                        }
                    }
                }
                optionChecked=optionCheck.isSelected();
                confirmed=true;
                dispose();
            }
            if (event.getSource() == cancelButton) {
                confirmed=false;
                dispose();
            }
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    public void handleGenericObjectListener(Object source, Object event) {
    }


    /**
     * Shows the warning for an unselected column
     */
    protected void showWarning()
    {
        JOptionPane.showMessageDialog(null, texts[16], texts[15], 0);
    }

    private static final String [] texts;

    static {
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0002';
        int pos = -1;
        outer: while (dataLength > 0) {
            int key = 43;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 82;
                            break;
                        case 1:
                            mask = 39;
                            break;
                        case 2:
                            mask = 55;
                            break;
                        case 3:
                            mask = 84;
                            break;
                        case 4:
                            mask = 11;
                            break;
                        case 5:
                            mask = 34;
                            break;
                        default:
                            mask = 72;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                pos += partLength;
                if (stage == 0) {
                    if (pos < dataLength) {
                        partLength = data.charAt(pos);
                    } else {
                        break outer;
                    }
                } else {
                    if (pos < dataLength) {
                        partLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    partLength = '\u0005';
                    pos = -1;
                }
                key = 18;
                pos++;
                part = data.substring(pos, pos + partLength);
                stage = 0;
            }
        }
        texts = decoded;
    }
}
