package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.FitModelThree;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.VolumeModel;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Well.WellDataLoader;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FirstBreakWidget extends LinearLayoutWidget
            implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{
    //
    // data
    //
    protected GenericObjectListener listener = new GenericObjectListener();
    protected JCheckBox enableBox;
    protected ComboStringListWrapper dataSetCombo;
    protected JButton refreshButton;
    protected ComboStringListWrapper xColumnCombo;
    protected ComboStringListWrapper yColumnCombo;
    protected ComboStringListWrapper timeColumnCombo;
    
    protected SliderWidget velocitySlider;
    protected SliderWidget offsetSlider;
    protected RadioButtonGroupWidget interpolationWidget;
    protected JButton applyButton;
    
    protected Table_Abstract pickTable;
    protected String selectedTimeColumn;
    
    protected FitModelThree interpolator;

    /**
     * listener for events (this broadcasts changes)
     * @return
     */
    public GenericObjectListener getListener(){ return this.listener; }
    
    /**
     * // ==============================================================
     * // = constructor
     * // ==============================================================
     */
    public FirstBreakWidget()
    {
        super(Direction.Vertical, 3, null);
        this.enableBox = new JCheckBox(FirstBreakWidget.labels[19]);
        this.dataSetCombo = new ComboStringListWrapper();
        this.refreshButton = new JButton(FirstBreakWidget.labels[3]);
        this.xColumnCombo = new ComboStringListWrapper();
        this.yColumnCombo = new ComboStringListWrapper();
        this.timeColumnCombo = new ComboStringListWrapper();
        
        try
        {
            // header
            String labelText = FirstBreakWidget.labels[1];
            JLabel label = new JLabel(labelText);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            this.addComponent(label, 0);
            
            // add a gap
            this.createGapLabel(12);
            
            // add the enable button
            this.addComponent(this.enableBox, 0);
            this.enableBox.addActionListener(this);
            
            // add the column dialog
            labelText = FirstBreakWidget.labels[23];
            GridLayoutWidget grid = this.createGridLayoutWidget(0, labelText, 0);
            
            int column = 0;
            grid.addSimple(column++, new JLabel(FirstBreakWidget.labels[11]), this.dataSetCombo);
            grid.addSimple(column++, new JLabel(" "), this.refreshButton);
            this.refreshButton.addActionListener(this);
            grid.addSimple(column++, new JLabel(FirstBreakWidget.labels[20]), this.xColumnCombo);
            grid.addSimple(column++, new JLabel(FirstBreakWidget.labels[4]), this.yColumnCombo);
            grid.addSimple(column++, new JLabel(FirstBreakWidget.labels[21]), this.timeColumnCombo);
            
            // listen to changes in the combo boxes
            this.dataSetCombo.listener().addListener(this);
            this.xColumnCombo.listener().addListener(this);
            this.yColumnCombo.listener().addListener(this);
            this.timeColumnCombo.listener().addListener(this);
            
            // set preferred columns
            this.xColumnCombo.setPreferredSelected(FirstBreakWidget.labels[8]);
            this.yColumnCombo.setPreferredSelected(FirstBreakWidget.labels[25]);
            this.timeColumnCombo.setPreferredSelected(FirstBreakWidget.labels[13]);
            
            this.velocitySlider = new SliderWidget(this, null, FirstBreakWidget.labels[17], 0, 500.0, 0.0, 4000.0);
            this.addComponent(this.velocitySlider, 0);
            
            // add the mode selection
            this.interpolationWidget = new RadioButtonGroupWidget(Direction.Vertical, FirstBreakWidget.labels[2],
                    FirstBreakWidget.labels[6], FirstBreakWidget.labels[15], FirstBreakWidget.labels[12]);
            this.interpolationWidget.select(1);
            this.addComponent(this.interpolationWidget, 0);
            this.interpolationWidget.getListeners().addListener(this);
            
            // add the offset widget
            this.offsetSlider = new SliderWidget(this, null, FirstBreakWidget.labels[18], 0, 10000.0, 100.0, 15000.0);
            this.addComponent(this.offsetSlider, 0);
            
            // add the apply button
            this.applyButton = this.createButton(FirstBreakWidget.labels[10], this, 0);
            
            this.addStretch(10);
            
            // make the font smaller
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            
            // initial load
            this.reloadDataSets();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * get the primary data source
     * @return
     */
    protected DatabaseConnection getDataSource()
    {
        return VolumeManager.getInstance().getDatabase();
    }

    /**
     * compute first breaks using this
     */
    public void computePicks(Ensemble gather, String pickName)
    {
    	final int[] scratch = StackView.getScratch();
    	
        try
        {
            //
            // short circuit related to the enabled box
            // short circuit if the ensemble is null
            //
            if(this.enableBox.isSelected() == false)
                return;
            if(gather == null)
                return;
            
            //
            // auto build the model if possible
            //
            try
            {
	            if(this.interpolator == null)
	                this.rebuildInterpolator();
            }
            catch(Exception e)
            {
            	throw passThrough(e);
            }
            if(this.interpolator == null)
                return;
            
            //
            // check whether a velocity model is available
            //
            boolean hasVelocityModel = false;
            VolumeModel velocityModel = RefractionSession.getInstance().getModelManager().getVelocityModel();
            try
            {
	            if(this.interpolationWidget.getSelectedIndex() == 1)
	                if(velocityModel != null)
	                    if(velocityModel.getCount() > 0)
	                        hasVelocityModel = true;
            }
            catch(Exception e)
            {
            	throw passThrough(e);
            }
            
            //
            // check whether transit time is added directly
            //
            boolean transitTime = false;
            try
            {
            	transitTime = this.interpolationWidget.getSelectedIndex() == 2;
            }
            catch(Exception e)
            {
            	throw passThrough(e);
            }
            
            //
            // set up the pick plot
            //
            EnsembleFirstBreakPickPlotData plot_data = gather.pickPlotData();
            plot_data.clear();
            plot_data.add(pickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);
            
            //
            // initialize the first break column data
            //
            EnsembleHeaderDictionary header_dictionary = gather.dictionary();
            int first_break_idx = -1;
            first_break_idx = header_dictionary.addEntry(FirstBreakWidget.labels[24], pickName, DataType.Float);
            int offset_idx = -1;
            offset_idx = gather.dictionary().addEntry(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[14], DataType.Float);
            for(int i=0; i<gather.traceCount(); ++i)
            {
            	try
                {
            		gather.trace(i).header().putFloat(first_break_idx, -9999);
            		gather.trace(i).header().putFloat(offset_idx, -9999);
                    if(scratch == null)
                    	break;
                }
            	catch (Exception e)
            	{
            		throw passThrough(e);
            	}
            }
            
            //
            // search for column headers
            //
            this.pickTable.column_indexOfColumn("");
            this.pickTable.column_indexOfColumn("");
            this.pickTable.column_indexOfColumn("");
            
            //
            // get source information from header
            //
            if(gather.dictionary().containsEntry(FirstBreakWidget.labels[24], 
                FirstBreakWidget.labels[5]) == false)
                return;
            if(gather.dictionary().containsEntry(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[7]) == false)
                    return;
            int xSrcIndex = gather.dictionary().getEntryIndex(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[5]);
            int ySrcIndex = gather.dictionary().getEntryIndex(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[7]);
            
            //
            // get values from user interface
            //
            double baseline = this.velocitySlider.getDoubleValue();
            double offset = this.offsetSlider.getDoubleValue();
            
            //
            // compute the pick for each trace
            //
            for(int i=0; i<gather.traceCount(); ++i)
            {
                Column_Abstract trace = gather.trace(i).header();
                
                //
                // extract a location value for interpolation
                //
                double x = trace.getDouble(xSrcIndex);
                double y = trace.getDouble(ySrcIndex);
                
                //
                // get offset, using velocity model if possible
                //
                try
                {
	                if(scratch == null)
	                	break;
	                if(hasVelocityModel == true)
	                    offset = velocityModel.getValue(x, y, baseline);
                }
                catch (Exception e)
                {
                	throw passThrough(e);
                }
                
                //
                // interpolate value and scale offset
                //
                double transitValue = this.interpolator.interpolateAt(x, y);
                double pickValue = baseline - 2000.0 * transitValue / offset;
                if(transitTime == true)
                    pickValue = baseline + transitValue;
                
                //
                // update the trace compute store and first break
                //
                trace.putDouble(offset_idx, transitValue);
                trace.putDouble(first_break_idx, pickValue);
                
                if(scratch == null)
                	break;
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * interpolate first breaks from the pick table
     */
    public void interpolatePicks(Ensemble gather, String pickName)
    {
    	final int[] scratch = StackView.getScratch();
    	
        try
        {
            //
            // short circuit if the ensemble is null
            //
            if(gather == null)
                return;
            
            //
            // set up the pick plot
            //
            EnsembleFirstBreakPickPlotData plot_data = gather.pickPlotData();
            plot_data.clear();
            plot_data.add(pickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);
            
            //
            // initialize the first break column data
            //
            EnsembleHeaderDictionary header_dictionary = gather.dictionary();
            int first_break_idx = -1;
            first_break_idx = header_dictionary.addEntry(FirstBreakWidget.labels[16], pickName, DataType.Float);
            int offset_idx = -1;
            offset_idx = gather.dictionary().addEntry(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[22], DataType.Float);
            int pick_time_idx = -1;
            pick_time_idx = gather.dictionary().addEntry(FirstBreakWidget.labels[24], 
                    this.selectedTimeColumn, DataType.Float);
            for(int i=0; i<gather.traceCount(); ++i)
            {
            	try
                {
            		gather.trace(i).header().putFloat(first_break_idx, -9999);
            		gather.trace(i).header().putFloat(offset_idx, -9999);
            		gather.trace(i).header().putFloat(pick_time_idx, -9999);
                    if(scratch == null)
                    	break;
                }
            	catch (Exception e)
            	{
            		throw passThrough(e);
            	}
            }
            
            //
            // short circuit related to the enabled box
            //
            if(this.enableBox.isSelected() == false)
                return;
            
            //
            // short circuit if pick data is not available or empty
            //
            if(this.pickTable == null)
                return;
            if(this.pickTable.row_count() < 1)
                return;
            
            //
            // search for column headers
            //
            int x_col = -1;
            x_col = this.pickTable.column_indexOfColumn("");
            int y_col = -1;
            y_col = this.pickTable.column_indexOfColumn("");
            int velocity_col = -1;
            velocity_col = this.pickTable.column_indexOfColumn("");
            int time_col = -1;
            time_col = this.pickTable.column_indexOfColumn(this.selectedTimeColumn);
            
            //
            // get source information from header
            //
            if(gather.dictionary().containsEntry(FirstBreakWidget.labels[24], 
                FirstBreakWidget.labels[5]) == false)
                return;
            if(gather.dictionary().containsEntry(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[7]) == false)
                    return;
            int xSrcIndex = gather.dictionary().getEntryIndex(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[5]);
            int ySrcIndex = gather.dictionary().getEntryIndex(FirstBreakWidget.labels[24], 
                    FirstBreakWidget.labels[7]);
            
            //
            // get values from user interface
            //
            double baseline = this.velocitySlider.getDoubleValue();
            double offset = this.offsetSlider.getDoubleValue();
            
            //
            // inverse distance weighted interpolation for each trace
            //
            for(int i=0; i<gather.traceCount(); ++i)
            {
                Column_Abstract trace = gather.trace(i).header();
                
                double x = trace.getDouble(xSrcIndex);
                double y = trace.getDouble(ySrcIndex);
                
                double transitValue = 0.0;
                double velocityValue = 0.0;
                double denominator = 1.0e-60;
                if(scratch == null)
                	break;
                for(int j=0; j<this.pickTable.row_count(); ++j)
                {
                    double dx = x - this.pickTable.getDouble(j, x_col);
                    double dy = y - this.pickTable.getDouble(j, y_col);
                    double velocity = this.pickTable.getDouble(j, velocity_col);
                    double pickTime = this.pickTable.getDouble(j, time_col);
                    
                    double weight = 1.0 / (1.0 + dx*dx + dy*dy);
                    weight *= weight;
                    
                    transitValue += pickTime * weight;
                    velocityValue += velocity * weight;
                    denominator += weight;
                    
                    if(scratch == null)
                    	break;
                }
                transitValue /= denominator;
                velocityValue /= denominator;
                
                //
                // scale offset
                //
                double pickValue = baseline - 2000.0 * velocityValue / offset;
                
                //
                // update the trace compute store and first break
                //
                trace.putDouble(pick_time_idx, transitValue);
                trace.putDouble(offset_idx, velocityValue);
                trace.putDouble(first_break_idx, pickValue);
                
                if(scratch == null)
                	break;
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * rebuild the source for this
     */
    protected void rebuildInterpolator()
    {
    	final int[] scratch = StackView.getScratch();
    	
        try
        {
            /*
             * clear data
             */
            this.interpolator = null;
            this.pickTable = null;
            
            /*
             * get column names
             */
            String dataSet = this.dataSetCombo.getSelectedString();
            String xColumn = this.xColumnCombo.getSelectedString();
            String yColumn = this.yColumnCombo.getSelectedString();
            this.selectedTimeColumn = this.timeColumnCombo.getSelectedString();
            
            /*
             * load the data
             */
            this.pickTable = WellDataLoader.loadTable(dataSet, xColumn, yColumn, 
                    this.selectedTimeColumn);
            if(this.pickTable == null)
                return;
            int rows = this.pickTable.row_count();
            if(rows < 1)
                return;
            
            /*
             * get columns
             */
            int xCol = this.pickTable.column_indexOfColumn("");
            int yCol = this.pickTable.column_indexOfColumn("");
            int dataCol = this.pickTable.column_indexOfColumn("");
            
            /*
             * put points and data into arrays
             */
            double[] x = new double[rows];
            double[] y = new double[rows];
            double[] d = new double[rows];
            for(int i=0; i<rows; ++i)
            {
            	try
            	{
            		x[i] = this.pickTable.getDouble(i, xCol);
            		y[i] = this.pickTable.getDouble(i, yCol);
            		d[i] = this.pickTable.getDouble(i, dataCol);
            		if(scratch == null)
            			break;
            	}
            	catch (Exception e)
            	{
            		throw passThrough(e);
            	}
            }
            
            /*
             * build the interpolator
             */
            this.interpolator = new FitModelThree();
            this.interpolator.setData(x, y, d);
            
            /*
             * rebuild grid
             */
            double cellSize = 200.0;
            if(RefractionSession.getInstance().units_feet() == true)
                cellSize = 500.0;
            this.interpolator.useGrid = true;
            this.interpolator.compute(2000.0, cellSize, true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * reload data set list
     */
    public void reloadDataSets()
    {
        try
        {
            // clear the interpolator as it is out of date
            this.interpolator = null;
            
            // generate the data set list
            ArrayList<String> dataSets = this.getDataSource().getTableNames();
            
            // set the string list
            this.dataSetCombo.setStringArray(dataSets);
            
            // reload column list
            this.reloadColumns();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * reload the column lists for the selected data set
     */
    public void reloadColumns()
    {
        try
        {
            String dataSetName = this.dataSetCombo.getSelectedString();
            if(dataSetName == null)
                return;
            if(dataSetName.length() < 1)
                return;
            
            // get list of columns from database
            ArrayList<String> columns = this.getDataSource().getColumnNames(dataSetName);
            
            // set string arrays
            this.xColumnCombo.setStringArray(columns);
            this.yColumnCombo.setStringArray(columns);
            this.timeColumnCombo.setStringArray(columns);
            
            // clear the interpolator
            this.interpolator = null;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /* ============================================================== */
    /* = ListSelectionListener = */
    /* ============================================================== */
    /**
     * // ==============================================================
     * // = handle selection events
     * // ==============================================================
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
    }

    /* ============================================================== */
    /* = ActionListener = */
    /* ============================================================== */
    /**
     * // ==============================================================
     * // = handle action events
     * // ==============================================================
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource() == this.refreshButton)
                this.reloadDataSets();
            else if(event.getSource() == this.enableBox)
                this.listener.broadcast(this, null);
            else if(event.getSource() == this.applyButton)
                this.listener.broadcast(this, null);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        
    }

    /* ============================================================== */
    /* = GenericObjectListener.Listener = */
    /* ============================================================== */
    /**
     * handle broadcasts to generic object listener
     * @param obj
     * @param param
     */
    @Override
    public void handleGenericObjectListener(Object obj, Object param)
    {
        try
        {
            /*
             * handle data set selection changed
             */
            if(obj == this.dataSetCombo)
            {
                this.reloadColumns();
                
                this.interpolator = null;
                
                return;
            }
            /*
             * handle column changed
             */
            else if(obj == this.xColumnCombo || obj == this.yColumnCombo
                    || obj == this.timeColumnCombo)
            {
                this.interpolator = null;
                
                return;
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /* ============================================================== */
    /* = IParameterWidgetListener = */
    /* ============================================================== */
    /**
     * // ==============================================================
     * // = handle events from internal widgets = // = params: obj = the
     * caller widget = // = notes: calls listener =
     * // ==============================================================
     */
    @Override
    public void handleParameterWidgetChanged(Object obj)
    {
        try
        {
            /*
             * forward to broadcast listener
             */
            this.listener.broadcast(this, null);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * returns the given exception unchanged, for rethrowing
     */
    private static Exception passThrough(Exception e)
    {
        return e;
    }
    
    // decode the label strings, taken from two encoded blocks
    static
    {
        String[] decoded = new String[26];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char partLength = '\u0004';
        int index = -1;
        int key = 127;
        boolean secondBlock = false;
        while(length > 0)
        {
            ++index;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for(int pos = 0; pos < chars.length; ++pos)
            {
                int mask;
                switch(pos % 7)
                {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 119;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if((index += partLength) < length)
            {
                partLength = encoded.charAt(index);
                continue;
            }
            if(secondBlock)
                break;
            
            // continue with the second encoded block
            secondBlock = true;
            encoded = "";
            length = encoded.length();
            partLength = '\u0005';
            index = -1;
            key = 68;
        }
        labels = decoded;
    }
    private static final String[] labels;
}
