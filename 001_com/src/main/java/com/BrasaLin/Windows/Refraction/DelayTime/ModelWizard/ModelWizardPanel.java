package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ModelWizardPanel extends JPanel implements ItemListener , ActionListener {
    DelayAnchor anchor;
    NodeType nodeType;
    LinearLayoutWidget toolbar;
    JComboBox combo;
    JCheckBox checkBox;
    Boolean valid = false;
    JButton button;
    JLabel label;
    private static final String[] strings;

    // Decodes the obfuscated string table: each segment is XOR-ed with a key and a rotating mask
    static {
        String[] decoded = new String[13];
        int count = 0;
        String source = "";
        int length = "".length();
        char segmentLength = '\u0007';
        int position = -1;
        outer:
        while(length > 0){
            int key = 77;
            position++;
            String segment = source.substring(position, position + segmentLength);
            int pass = -1;
            while(true){
                char[] chars = segment.toCharArray();
                for(int j = 0; j < chars.length; j++){
                    int mask;
                    switch(j % 7){
                        case 0: mask = 8; break;
                        case 1: mask = 58; break;
                        case 2: mask = 8; break;
                        case 3: mask = 82; break;
                        case 4: mask = 73; break;
                        case 5: mask = 71; break;
                        default: mask = 27; break;
                    }
                    chars[j] = (char)(chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                position += segmentLength;
                if(pass == 0){
                    if(position < length) segmentLength = source.charAt(position);
                    else break outer;
                }
                else{
                    if(position < length){
                        segmentLength = source.charAt(position);
                        continue outer;
                    }
                    source = "";
                    length = "".length();
                    segmentLength = '\u0005';
                    position = -1;
                }
                key = 118;
                position++;
                segment = source.substring(position, position + segmentLength);
                pass = 0;
            }
        }
        strings = decoded;
    }

    public ModelWizardPanel(DelayAnchor delayAnchor, NodeType nodeType, Boolean valid){
        try{
            anchor = delayAnchor;
            this.nodeType = nodeType;

            this.setLayout(new BorderLayout());
            this.toolbar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null);
            this.combo = toolbar.createSubComboBox(strings[6],this);
            this.checkBox = toolbar.createCheckBox(strings[5],0,this);
            this.label = toolbar.createLabel(strings[11],0, Font.BOLD);
            Font myFont = new java.awt.Font(strings[0], Font.BOLD, 14);
            this.label.setFont(myFont);
            setStatus(false);
            this.button = toolbar.createButton(strings[10],this, 2);

            checkBox.setSelected(valid);
            Dimension dim = new Dimension(300,30);
            this.combo.setMinimumSize(dim);
            this.combo.setMaximumSize(dim);

            this.add(toolbar,strings[1]);
            this.refreshItems();
            TraceDataModel model = this.anchor.getDataFor(this.nodeType);
            TraceData settings = model.getTraceData();
            this.loadSettings(settings);
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    Boolean contains(ArrayList<String> arrayList, String name){
        try{for(String n : arrayList) if(n.equals(name)) return true;}
        catch(Exception e){throw e;}
        return false;
    }
    ArrayList<String> common(ArrayList<String> first, ArrayList<String> second) {
        ArrayList<String> array = new ArrayList<>();
        for (String name : first)
            if(contains(second,name)) array.add(name);
        return array;
    }
    void selectItem(JComboBox combo, String text){
        try{
            int index = -1;
            for(int i = 0; i < combo.getItemCount(); i++){
                String item = combo.getItemAt(i).toString();
                try{
                    if(item.equals(text)) index = i;
                }
                catch(Exception e){throw e;}
            }
            try{
                if(index >= 0) combo.setSelectedIndex(index);
            }
            catch(Exception e){throw e;}
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    void refreshItems(){
        try{
            Object selectedObj = this.combo.getSelectedItem();
            Table_Abstract rTable = RefractionSession.getInstance().receiverTable();
            Table_Abstract sTable = RefractionSession.getInstance().shotTable();
            ArrayList<String> sColumnNames = sTable.column_listOfNames();
            ArrayList<String> rColumnNames = rTable.column_listOfNames();
            ArrayList<String> columnNames = common(sColumnNames,rColumnNames);
            this.combo.removeAllItems();
            Boolean displayAll = this.checkBox.isSelected();
            if(displayAll) {
                for (String name : columnNames){
                    try{
                        this.combo.addItem(name);
                    }
                    catch(Exception e){throw e;}
                }
            }
            else{
                Integer nLayers = RefractionSession.getDelayTimeSettings().getDelayTimeList().getLayerCount();
                if(this.nodeType == NodeType.Elevation){
                    for(Integer i = 1; i <= nLayers; i++){
                        String name = strings[7] + Integer.toString(i);
                        try{
                            if(contains(columnNames,name)) this.combo.addItem(name);
                        }
                        catch(Exception e){throw e;}
                    }
                }
                else if(this.nodeType == NodeType.Velocity){
                    for(Integer i = 0; i <= nLayers; i++){
                        String name = strings[9] + Integer.toString(i);
                        try{
                            if(contains(columnNames,name)) this.combo.addItem(name);
                        }
                        catch(Exception e){throw e;}

                    }
                }
                else if(this.nodeType == NodeType.DelayTime){
                    for(Integer i = 1; i <= nLayers; i++){
                        String name = strings[8] + Integer.toString(i);
                        try{
                            if(contains(columnNames,name)) this.combo.addItem(name);
                        }
                        catch(Exception e){throw e;}
                    }
                }
            }
            try{
                if(selectedObj != null) this.selectItem(this.combo,selectedObj.toString());
            }
            catch(Exception e){throw  e;}
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    @Override
    public void itemStateChanged(ItemEvent e) {
        try{
            if(e.getSource() == this.checkBox) this.refreshItems();
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    Boolean copyColumnValues(Boolean getShot, TraceDataModel model, String columnName){
        try{
            Table_Abstract table;
            double[] values;
            if(getShot){
                table = RefractionSession.getInstance().shotTable();
                values = model.getShotValues();
            }
            else{
                table = RefractionSession.getInstance().receiverTable();
                values = model.getReceiverValues();
            }
            Integer nRows = table.row_count();
            Integer columnIndex = table.column_indexOfColumn(columnName);
            for(Integer i = 0; i < nRows; i++) values[i] = table.getDouble(i,columnIndex);
            return true;
        }
        catch(Exception e){ExceptionMonitor.add(e);}
        return false;
    }
    void applySelection(DelayAnchor targetAnchor, NodeType nodeType, String columnName) {
        try{
            TraceDataModel model = targetAnchor.getDataFor(nodeType);
            Boolean shotSuccess = copyColumnValues(true,model,columnName);
            Boolean receiverSuccess = copyColumnValues(false,model,columnName);
            try{
                if(shotSuccess && receiverSuccess)
                    model.setEnabled(true);
                else
                    model.setEnabled(false);
            }
            catch(Exception e){throw e;}
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    void setStatus(Boolean state){
        try{
            this.valid = state;
            try{
                if(state){
                    label.setText(strings[3]);
                    label.setForeground(Color.BLUE);
                }
                else{
                    label.setText(strings[12]);
                    label.setForeground(Color.RED);
                }
            }
            catch(Exception e){throw  e;}
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    public void loadSettings(TraceData settings) {
        try{
            TraceDataModel model = this.anchor.getDataFor(this.nodeType);
            this.setStatus(model.isEnabled());
        }
        catch(Exception e){ExceptionMonitor.add(e);}
    }
    public TraceData getSettings(){
        TraceData settings = null;
        try{
            settings = new TraceData();
            try{
                settings.enabled = valid;
                try{
                    if(this.checkBox.isSelected())
                        settings.panelType = PanelType.Database;
                    else
                        settings.panelType = PanelType.DelayTimeModel;
                }
                catch(Exception e){throw e;}
            }
            catch(Exception e){throw e;}
            String name = "";
            if(this.combo.getSelectedItem() != null) name = this.combo.getSelectedItem().toString();
            settings.name = name;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
        return settings;
    }
    @Override
    public void actionPerformed(ActionEvent e){
        try{
            if(e.getSource() != this.button) return;
            if(this.combo.getSelectedItem() != null){
                String columnName = this.combo.getSelectedItem().toString();
                this.applySelection(this.anchor, this.nodeType, columnName);
                TraceDataModel model = this.anchor.getDataFor(this.nodeType);
                this.setStatus(model.isEnabled());
                TraceData settings = this.getSettings();
                this.anchor.getDataFor(this.nodeType).setTraceData(settings);
                if(this.nodeType == NodeType.DelayTime){
                    this.anchor.getTreeModel().reload();
                    Integer newAnchorId = this.anchor.getAnchorCount() + 1;
                    Table_Abstract rTable = RefractionSession.getInstance().receiverTable();
                    Table_Abstract sTable = RefractionSession.getInstance().shotTable();
                    ArrayList<String> sColumnNames = sTable.column_listOfNames();
                    ArrayList<String> rColumnNames = rTable.column_listOfNames();
                    columnName = columnName.replace(strings[4], strings[2]);
                    try {
                        if (!contains(sColumnNames, columnName) || !contains(rColumnNames, columnName)) return;
                    }
                    catch (Exception e1) {throw e1;}
                    DelayAnchor newAnchor = this.anchor.getTreeModel().addAnchor(newAnchorId);
                    this.applySelection(newAnchor, NodeType.Velocity, columnName);
                    settings = new TraceData();
                    settings.name = columnName;
                    settings.enabled = true;
                    settings.panelType = PanelType.DelayTimeModel;
                    TraceDataModel velModel = newAnchor.getDataFor(NodeType.Velocity);
                    velModel.setTraceData(settings);
                }
            }
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
}
