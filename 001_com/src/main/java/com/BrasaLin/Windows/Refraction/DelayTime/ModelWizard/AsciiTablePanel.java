package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Guard;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AsciiTablePanel extends JPanel implements ItemListener, ActionListener
{
	ArrayList <String> tableNames;
	LinearLayoutWidget layout;
	JComboBox tableCombo;
	JComboBox xCombo;
	JComboBox yCombo;
	JComboBox zCombo;
	JButton button;
	DelayAnchor collection;
	NodeType kind;
	JLabel statusLabel;
	Boolean valid;
	
	public AsciiTablePanel (DelayAnchor coll,NodeType k)
	{
		valid = false;
		try
		{
			final Dimension spaceDim = new Dimension(20,80);
			
			setLayout(new BorderLayout());
			collection = coll;
			kind = k;
			
			DatabaseConnection connection = RefractionSession.getInstance().getDatabase();
			tableNames = connection.getTableNames();
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			
			tableCombo = layout.createSubComboBox(labels[8],this);
			xCombo = layout.createSubComboBox("",this);
			yCombo = layout.createSubComboBox("",this);
			zCombo = layout.createSubComboBox(k.toString(),this);
			statusLabel = layout.createLabel(labels[1], SwingConstants.CENTER, 1);
			
			final Font font = new Font(labels[7], Font.BOLD, 14);
			statusLabel.setFont(font);
			setValid(false);
			
        	button = layout.createButton(labels[0], this, 2);
			
        	for (int i=0;i<tableNames.size();i++)
			{
				String mName = tableNames.get(i);
				tableCombo.addItem(mName);
			}
			
			if (tableCombo.getItemCount()>0)
				tableCombo.setSelectedIndex(0);
			
			add(layout,labels[4]);
        	
			
			TraceDataModel mdata = collection.getDataFor(k);
			TraceData settings = mdata.getTraceData();
			
			String xName = TraceData.getDefaults().getXName();
			String yName = TraceData.getDefaults().getYName();
			String tableName = TraceData.getDefaults().getTableName();
			
			selectItem(tableCombo,tableName);
			selectItem(xCombo,xName);
			selectItem(yCombo,yName);
			applySettings(settings);
			
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	void setValid (Boolean b)
	{
		try
		{
			valid = b;
			if (b)
			{
				statusLabel.setText(labels[5]);
				statusLabel.setForeground(Color.BLUE);
			}
			else
			{
				statusLabel.setText(labels[6]);
				statusLabel.setForeground(Color.RED);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
			
			
	
	void selectItem (JComboBox combo,String name)
	{
		try
		{
			int index = -1;
			for (int i=0;i<combo.getItemCount();i++)
			{
				final String text = combo.getItemAt(i).toString();
				if (text.equals(name))
					index = i;
			}
			if (index >= 0)
				combo.setSelectedIndex(index);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public TraceData getSettings()
	{
		TraceData settings = null;
		try
		{
			settings = new TraceData();
			
			settings.enabled = valid;
			settings.panelType = PanelType.AsciiTable;
			if (tableCombo.getSelectedItem() != null)
				settings.tableName = tableCombo.getSelectedItem().toString();
			if (xCombo.getSelectedItem() != null)
				settings.xName = xCombo.getSelectedItem().toString();
			if (yCombo.getSelectedItem() != null)
				settings.yName = yCombo.getSelectedItem().toString();
			if (zCombo.getSelectedItem() != null)
				settings.zName = zCombo.getSelectedItem().toString();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		return settings;
	}
	
	public void applySettings (TraceData settings)
	{
		try
		{
			DatabaseConnection connection = RefractionSession.getInstance().getDatabase();
			if (settings.tableName.length()>0)
			{
				if (connection.hasTable(settings.tableName))
				{
					loadColumns(settings.tableName);
					selectItem(xCombo,settings.xName);
					selectItem(yCombo,settings.yName);
					selectItem(zCombo,settings.zName);
				}
			}
			
			TraceDataModel mdata = collection.getDataFor(kind);
			setValid(mdata.isEnabled());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	void loadColumns (String tableName)
	{
		try
		{
			xCombo.removeAllItems();
			yCombo.removeAllItems();
			zCombo.removeAllItems();
			
			DatabaseConnection connection = RefractionSession.getInstance().getDatabase();
			if (connection.hasTable(tableName))
			{
				ArrayList <String> columnNames = connection.getColumnNames(tableName);
				for (int i=0;i<columnNames.size();i++)
				{
					String name = columnNames.get(i);
					xCombo.addItem(name);
					yCombo.addItem(name);
					zCombo.addItem(name);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	Boolean computeValues (Boolean isShot,TraceDataModel mData)
	{
		try
		{
			final int maxRowCount = 50000000;
			
			String xName = xCombo.getSelectedItem().toString();
    		String yName = yCombo.getSelectedItem().toString();
    		String zName = zCombo.getSelectedItem().toString();
    		String tableName = tableCombo.getSelectedItem().toString();
			
    		DatabaseConnection connection = RefractionSession.getInstance().getDatabase();
    		String key = labels[2] + tableName;
    		Table_Abstract table = connection.queryTable(tableName,key,maxRowCount);
    		
    		final int count = table.row_count();
    		
    		int x_ind = table.column_indexOfColumn(xName);
    		int y_ind = table.column_indexOfColumn(yName);
    		int z_ind = table.column_indexOfColumn(zName);
    		
    		float maxDim = 100;
    		float gridSpacing = 200;
    		float wgt = 600;
			Guard guard;
			if (RefractionSession.getInstance().units_feet())
			{
				maxDim = 300;
				gridSpacing = 600;
				wgt = 600;
				guard = RefractionSession.getInstance().createGuard(maxDim,gridSpacing,wgt);
			}
			else
			{
				guard = RefractionSession.getInstance().createGuard(maxDim,gridSpacing,wgt);
			}
			guard.clear();
    		guard.prepare();
    		for (int i=0;i<count;i++)
    		{
    			double x = table.getDouble(i, x_ind);
    			double y = table.getDouble(i, y_ind);
    			double z = table.getDouble(i, z_ind);
    			guard.addPoint(x,y,(float)z,1.0F);
    		}
    		
    		guard.apply(3);
    		
			Table_Abstract destTable;
			double [] values;
			int dnum;
			if (isShot)
			{
				destTable = RefractionSession.getInstance().shotTable();
				values = mData.getShotValues();
				dnum = destTable.row_count();
			}
			else
			{
				destTable = RefractionSession.getInstance().receiverTable();
				values = mData.getReceiverValues();
				dnum = destTable.row_count();
			}
			int easting_ind = destTable.column_indexOfColumn(labels[3]);
			int northing_ind = destTable.column_indexOfColumn(labels[9]);
			for (int i=0;i<dnum;i++)
    		{
    			double x = destTable.getDouble(i,easting_ind);
    			double y = destTable.getDouble(i,northing_ind);
    			double z = guard.interpolate(x,y);
    			values[i] = z;
    		}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	void applyModel()
	{
		try
		{
			String xName = xCombo.getSelectedItem().toString();
    		String yName = yCombo.getSelectedItem().toString();
    		String zName = zCombo.getSelectedItem().toString();
    		String tableName = tableCombo.getSelectedItem().toString();
    		
    		TraceData.getDefaults().setXName(xName);
			TraceData.getDefaults().setYName(yName);
			TraceData.getDefaults().setTableName(tableName);
			
			
			final RefractionSession session = RefractionSession.getInstance();
			session.reloadSession();
			
			TraceDataModel mData = collection.getDataFor(kind); 
			Boolean shotResult = computeValues(true,mData);
			Boolean recvResult = computeValues(false,mData);
			if (shotResult && recvResult)
			{
				mData.setEnabled(true);
			}
			else
			{
				mData.setEnabled(false);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
		
	@Override
	public void actionPerformed (ActionEvent evt)
	{
		try
		{
			if (evt.getSource() == button)
			{
				applyModel();
    			TraceDataModel mData = collection.getDataFor(kind);
    			Boolean valid = mData.isEnabled();
    			setValid(valid);
				TraceData settings = getSettings();
    			collection.getDataFor(kind).setTraceData(settings);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void itemStateChanged (ItemEvent evt)
	{
		try
		{
			if (evt.getSource() == tableCombo)
    		{
   				String tableName = tableCombo.getSelectedItem().toString();
   				loadColumns(tableName);
    		}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	private static final String [] labels;
	
	// decodes the label table from its encoded, length-prefixed chunks
	static
	{
		final String[] sources = {"", ""};
		final char[] firstLengths = {'\u0006', '\u0005'};
		final int[] keys = {88, 107};
		final int[] mask = {39, 115, 13, 48, 102, 35, 76};
		String[] decoded = new String[10];
		int count = 0;
		for (int pass=0;pass<sources.length;pass++)
		{
			String source = sources[pass];
			int length = source.length();
			int chunkLength = firstLengths[pass];
			int pos = 0;
			while (length > 0)
			{
				char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
				for (int i=0;i<chars.length;i++)
					chars[i] = (char) (chars[i] ^ (keys[pass] ^ mask[i % 7]));
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length)
					break;
				chunkLength = source.charAt(pos);
				pos++;
			}
		}
		labels = decoded;
	}
}
