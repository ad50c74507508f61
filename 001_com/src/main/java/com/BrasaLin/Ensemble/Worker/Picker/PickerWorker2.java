package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionController;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Windows.Refraction.Picking.RefractionModeComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker2 extends     EnsembleWorker_Base
             implements IParameterWidgetListener,
                        ActionListener,
                        ItemListener,
                        GenericObjectListener.Listener
{    
    public PickerWorker2()
    {
        columnName = strings[46];
        
        try { 

            visible = true;
            title = strings[41];
            category = strings[31];
            description = strings[45];

            useConstantDeltaParameter = true;

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public String uniqueID()  { return strings[26]; }
    
    public void handleParameterWidgetChanged(Object source) 
    { try { 
	    applyParameters(true); } 
    catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public void getParametersFromWidget()
    { try {                                                      
	    if (layout == null) return;
	    applyParameters(false); } 
    catch (Exception e) { ExceptionMonitor.add(e); }
    }	    
    
    @Override
    public boolean hasEditorWidget() { return true; }
    
    @Override
    public JComponent editorWidget() throws Exception
    { 
        try {

            if (layout == null)
            {
                RefractionSession session;
                session     = RefractionSession.getInstance();

                boolean reload = session.isWindowMode();

                layout                   = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                JLabel caption           = new JLabel(strings[23]);
                caption.setBorder(BorderFactory.createRaisedBevelBorder());
                
                columnCombo              = new JComboBox<>();
                columnCombo.addItemListener(this);
        
                double value             = parameters.double_get(strings[53], 0.0);
                valueField               = new JTextField(Double.toString(value));
		valueField.addActionListener(this);
                
                pickWidget               = new RefractionModeComboBox();
                pickWidget.getListener().addListener(this);
                
                rangeCheck               = new JCheckBox(strings[49]);
                rangeCheck.addActionListener(this);            

                countCombo               = new JComboBox<>();
                countCombo.addItem(strings[30]);
                
                for (int i = 1; i < 10; i++)
                    countCombo.addItem( String.format(strings[50], Integer.valueOf(i)));
                
                int index                = parameters.int_get(strings[33], 0);
                
                index                    = Math.max(index, 0);
                index                    = Math.min(index, 9);
                
                countCombo.setSelectedIndex(index);
                countCombo.addItemListener(this);

                boolean useRange      = parameters.bool_get(strings[54], false);
                rangeCheck.setSelected(useRange);
                
                limitCheck               = new JCheckBox(strings[20]);
                limitCheck.addActionListener(this);
                
                boolean constrained      = parameters.bool_get(strings[29], false);
                limitCheck.setSelected(constrained);
                
                limitField               = new JTextField();
		limitField.addActionListener(this);
                limitField.setText(strings[9]);
                
                if (parameters.double_exists(strings[18]))
                {
                    double drange = parameters.double_get(strings[18], 100.0);
                    limitField.setText(Double.toString(drange));
                }
                
                GridLayoutWidget grid    = layout.createGridLayoutWidget(3, 0);

                int row = 0;
                grid.addSimple(row, new JLabel(strings[10]), columnCombo);
                   refreshButton = 
                   grid.createButton(strings[39], 
                                     this,
                                     row++,
                                     2);

                grid.addSimple(row++, new JLabel(strings[44]), pickWidget);
                grid.addSimple(row++, new JLabel(strings[32]),              valueField);

                boolean showPick  = parameters.bool_get(strings[0], true);
                showCheck         = new JCheckBox(strings[21]);
                layout.addComponent(showCheck, 0);
                showCheck.setSelected(showPick);
                showCheck.addActionListener(this);

                layout.addHorzPair(rangeCheck, 0, countCombo, 10);
                countCombo.setEnabled(rangeCheck.isSelected());
                
                layout.addHorzPair(limitCheck, 0, limitField, 10);

                limitField.setEditable(limitCheck.isSelected());
                limitField.setEnabled(limitCheck.isSelected());

                layout.createGapLabel(20);
                
                GridLayoutWidget grid2 = layout.createGridLayoutWidget(0, strings[16], 0);                        

                int row2   = 0;
                flagCheck  = new JCheckBox(strings[8]);
                flagCheck.setSelected(parameters.bool_get(strings[2], false));
                grid2.addComponent(flagCheck, row2, 1, 1.0, 10.0);
                row2++;

                minField   = new JTextField(parameters.string_get(strings[37], ""));
                maxField   = new JTextField(parameters.string_get(strings[3], strings[48]));

                grid2.addSimple(row2, new JLabel(strings[38]),minField);   row2++;
                grid2.addSimple(row2, new JLabel(strings[5]),maxField);   row2++;

                String lbl = "";
                if (reload == true)
                    lbl = strings[13];
                else
                    lbl = strings[43];

                actionButton = layout.createButton(lbl, this, 0);

                layout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
                reloadColumns();
            }
            
            return layout;
            
        } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
    }  
     
    protected void
    reloadColumns()
    {
        try { 

            updating = true;

            String marked = parameters.string_get(strings[28], strings[14]);

            RefractionSession session;
            session         = RefractionSession.getInstance();

            columnNames            = session.getTraceData().traceTable().columns(strings[15]);

            columnCombo.removeAllItems();
            
            int idx = 0;
            int chosen = 0;
            
            for (String it : columnNames)
            {
                columnCombo.addItem(it);
                
                if (it.equalsIgnoreCase(marked) == true)
                    chosen = idx;

                ++idx;
            }
            
            columnCombo.setSelectedIndex(chosen);
            
        } catch (Exception e) { ExceptionMonitor.add(e); }
        
        updating = false;
    }

    public void 
    handleGenericObjectListener(Object  source, 
                                Object  objValue)
    {
        try { 

            if (source != pickWidget)
                return;
  
            RefractionController data;
            data = RefractionController.getInstance();
            
            if ( data.pickingActive == true)
                broadcast(this, strings[24]);

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    public void             markRefreshNeeded()
    {
        try { 

            parameters.bool_put(strings[22], true);

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    protected void             applyParameters(boolean reload)
    {
        try { 

            if (layout == null)
                return;
        
            String str = columnCombo.getSelectedItem().toString();
        
            parameters.string_put(strings[11], str);

            double value = Tools_Widget.extractDouble(valueField, 0.0, -200000.0, 200000.0);
            parameters.double_put(strings[53], value);

            parameters.bool_put(strings[0], showCheck.isSelected());
        
            parameters.bool_put(strings[54], rangeCheck.isSelected());
 
            parameters.int_put(strings[33], countCombo.getSelectedIndex());
                  
            countCombo.setEnabled(rangeCheck.isSelected());

            final double Default_Shooting_Depth       = 100.0;
            double limit = Tools_Widget.extractDouble(limitField, Default_Shooting_Depth, 0.0, 200000.0);

            parameters.bool_put(strings[29], limitCheck.isSelected());
            parameters.double_put(strings[18], limit);
            limitField.setEditable(limitCheck.isSelected());
            limitField.setEnabled(limitCheck.isSelected());

            parameters.bool_put(strings[2], flagCheck.isSelected());
            parameters.double_put(strings[37], Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0));
            parameters.double_put(strings[3], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0));

            if (reload == true)
                broadcast(this, strings[19]);

       } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public String getColumnName()
    {
        try { 

		return parameters.string_get(strings[11], strings[4]);

        } catch (Exception e) { ExceptionMonitor.add(e); }
        
        return "";
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    { try { 

	if (updating)
	    return;

	applyParameters(true); } 

    catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

     
   @Override
   public void actionPerformed(ActionEvent e)
    { 
        try { 
            if (updating == true)
                return;
            
            if (e.getSource() == refreshButton)
                reloadColumns();
            else if (actionButton == e.getSource())
                broadcast(this, strings[12]);
            else
		applyParameters(true);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void work(Ensemble input) throws Exception
    {
        try { 
            
	    if (settings.filterEnabled)
	    {
                boolean ignoreExtremes 
                        = parameters.bool_get(strings[34], false);
                double min = parameters.double_get(strings[1], 0.0);
                double max = parameters.double_get(strings[42], 0.0);
                
                if (ignoreExtremes == true)
		    input.filter(strings[6], 
                                     strings[52],
                                     min, max);
	    }
            
            RefractionSession session;
            session         = RefractionSession.getInstance();
            boolean fixedSize = session.isWindowMode();
    	    ensemble        = input;

	    double value;
            value           = parameters.double_get(strings[17], 0.0);
            String column;
            column          = parameters.string_get(strings[11], strings[4]);
			
            parameters.bool_get(strings[27], false);

   	    boolean fromChain;
	    fromChain       = parameters.bool_get(strings[47], false);
			
            int rid         = parameters.int_get(strings[25], 0);
	
	    boolean const_delta;
	    const_delta     = parameters.bool_get(strings[40], true);

            RefractionData refractionData;
            refractionData  = RefractionController.getInstance().getRefractionData();

            EnsemblePicks.addPick(input, 
                                  column,
                                  refractionData, 
                                  (float)  value,
                                  fromChain,
                                  rid,
                                  const_delta);

	    boolean constrained;
            constrained     = parameters.bool_get(strings[35], false);
                
            if (constrained == true)
            { 
                double limit = parameters.double_get(strings[51], 100.0);
	        
                EnsemblePicks.addConstrainedPick(input, 
                                      column,
                                      (float)  value,
                                      (float)  limit);
            }

            input.pickPlotData().addRequiredPick(column);

            if (fixedSize == false)
                input.pickPlotData().add(column, Color.red, 9, Java2D_PointSymbol.FilledOval);

            hasOutputPick = true;
            outputPickName	= column;
        
            } 
            
        catch (Exception  e) 
        { ExceptionMonitor.add(e);

	  workSucceeded 	= false;
	  statusMessage = e.getMessage();
	}
    }
    
    public int outputCount()           { return 1; }
    
    public boolean outputValid(int index) throws Exception
    { try { 

            if (index != 0)
                return false;

            return ensemble != null;

        } catch (Exception e) { throw e; }
    }

    public String outputName(int index) throws Exception
    { try { 

            if (index == 0)
                return strings[7];

            return strings[36];

        } catch (Exception e) { throw e; }
    }
    
    @Override
    public Ensemble output(int index) throws Exception
    { try { 

            if (index == 0)
                return ensemble;

            return null;

        } catch (Exception e) { throw e; }
    }
    
    public void reloadEditorWidgetFromParams() 
    {  
    }

    protected LinearLayoutWidget layout;
    protected JComboBox columnCombo;
    protected ArrayList<String> columnNames;
    protected JTextField valueField;
    protected Ensemble ensemble = null;
    /** the picker options (trace filter) */
    protected final PickerSettings settings = new PickerSettings();
    protected float [] pickedValues = null; 
    
    protected RefractionModeComboBox  pickWidget;
    protected JButton   refreshButton;
    protected JCheckBox rangeCheck;
    protected JComboBox<String> countCombo;
    protected JCheckBox limitCheck;
    protected JTextField limitField;
    protected JButton   actionButton;
    protected JCheckBox showCheck;
    
    protected JCheckBox flagCheck;
    protected JTextField minField;
    protected JTextField maxField;

    protected boolean updating = false;

    protected String columnName;

    private static final String[] strings;

    // Decodes the string table used by this worker.
    static
    {
        String[] table = new String[55];
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer: while (true) {
            if (length == 0) { strings = table; break outer; }
            int key = 51;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                int branch = mode;
                int branchCopy = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int chunkKey = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = chunkKey;
                    charCount = remaining;
                    if (remaining <= index) {
                        String decoded = new String(buffer).intern();
                        int countCopy = charCount;
                        switch (branch) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < length) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                strings = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < length) {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                length = "".length();
                                chunkLength = '\u0004';
                                pos = -1;
                                break;
                        }
                        key = 86;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] current = buffer;
                    int currentKey = chunkKey;
                    int at = index;
                    char original = current[at];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 9;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 24;
                            break;
                        case 4:
                            mask = 118;
                            break;
                        case 5:
                            mask = 69;
                            break;
                        default:
                            mask = 73;
                            break;
                    }
                    current[at] = (char) (original ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }
}
