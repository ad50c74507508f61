/*
 * Scroll pane showing a JTable backed by a TraceTableModel, with Color columns drawn and edited
 * through color-specific renderer and editor classes. Change broadcasts from the model are relayed
 * through the widget's own listener, and setEnsemble hands the ensemble to the model.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ColorCellRenderer;
import com.BrasaLin.Windows.Shared.ColorEditor;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TraceTableWidget extends JScrollPane implements GenericObjectListener.Listener {
	
	/**
	 * Filled with the name of each Java2D_PointSymbol value in the constructor.
	 */
	protected JComboBox<String> symbolCombo;
	protected JTable table;
	protected TraceTableModel model;
	protected GenericObjectListener listener;
	
	public GenericObjectListener getListener() {
		return this.listener;
	}
	
	public TraceTableWidget() {
		this.model = TraceTableModel.create();
		RefractionSession[] sessions = RefractionContext.getSessions();
		this.table = new JTable();
		this.listener = new GenericObjectListener();
		this.symbolCombo = new JComboBox<String>();
		try{
			this.setViewportView(this.table);
			// The widget subscribes to the model, so model broadcasts reach
			// handleGenericObjectListener.
			this.model.getListener().addListener(this);
			this.table.setModel(this.model);
			this.table.setGridColor(Color.LIGHT_GRAY);
			this.table.setShowGrid(true);
			this.table.setDefaultRenderer(Color.class,new ColorCellRenderer(true));
			this.table.setDefaultEditor(Color.class,new ColorEditor());
			for(Java2D_PointSymbol symbol:Java2D_PointSymbol.values())
				try{this.symbolCombo.addItem(symbol.toString());
					if(sessions==null)return;
				}catch(Exception e){throw(e);}
			// Column 0 gets a 90-pixel minimum and columns 1 to 3 a 30-pixel maximum; a model with
			// fewer than four columns throws here, and the error is caught below.
			this.table.getColumnModel().getColumn(0).setMinWidth(90);
			this.table.getColumnModel().getColumn(1).setMaxWidth(30);
			this.table.getColumnModel().getColumn(2).setMaxWidth(30);
			this.table.getColumnModel().getColumn(3).setMaxWidth(30);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void handleGenericObjectListener(Object o, Object v) {
		try{
			// Events from any source other than this model are ignored; relayed ones name the
			// widget, not the model, as source.
			if(o==this.model)
					this.listener.broadcast(this,null);
		}catch(Exception x){ExceptionMonitor.add(x);}
	}
	
	public void setEnsemble(Ensemble e) {
		try{
			// Delegates to the model; the table's refresh depends on what the model broadcasts.
			this.model.setEnsemble(e);
		}catch(Exception x){ExceptionMonitor.add(x);}
	}
}
