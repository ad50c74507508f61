package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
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
import javax.swing.WindowConstants;

public class NearestShotDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected String tableName;
	
	protected RefractionSession refractionModel;	
	
	protected JButton cancelButton=new JButton(lookupStrings[4]);
	protected JButton okButton=new JButton(lookupStrings[0]);
		
	protected ComboStringListWrapper valueColumnCombo	=new ComboStringListWrapper();
	protected ComboStringListWrapper outputColumnCombo	=new ComboStringListWrapper();
	protected ComboStringListWrapper xColumnCombo		=new ComboStringListWrapper();
	protected ComboStringListWrapper yColumnCombo		=new ComboStringListWrapper();

	private static final String[] lookupStrings;

	// Decodes the lookup strings
	static
	{
		String[]	decoded			=new String[18];
		int			count			=0;
		String		blob			="";
		int			blobLength		="".length();
		int			segmentLength	='\u0006';
		int			position		=-1;
		int			key				=51;
		boolean		secondBlob		=false;

		while(blobLength > 0)
		{
			position++;
			char[]	chars	=blob.substring(position,position+segmentLength).toCharArray();

			for(int n=0;n<chars.length;n++)
			{
				int		mask;
				switch(n%7)
				{
					case 0:
						mask=55;
						break;
					case 1:
						mask=39;
						break;
					case 2:
						mask=79;
						break;
					case 3:
						mask=88;
						break;
					case 4:
						mask=105;
						break;
					case 5:
						mask=67;
						break;
					default:
						mask=52;
						break;
				}
				chars[n]=(char)(chars[n]^(key^mask));
			}

			decoded[count++]=new String(chars).intern();

			position+=segmentLength;
			if(position<blobLength)
			{
				segmentLength=blob.charAt(position);
				continue;
			}

			if(secondBlob)
			{
				break;
			}

			blob			="";
			blobLength		="".length();
			segmentLength	='\'';
			position		=-1;
			key				=47;
			secondBlob		=true;
		}

		lookupStrings=decoded;
	}

// Coming in as string name of the table
	public NearestShotDialog(String tableName)
	{
		try
		{
			this.tableName		=tableName;
			refractionModel			=RefractionSession.getInstance();
			
			getContentPane().setLayout(new BorderLayout());
					
			LinearLayoutWidget			mainLayoutWidget			
						   				=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			GridLayoutWidget			valueGridWidget	
						   				=mainLayoutWidget.createGridLayoutWidget(3,lookupStrings[8],0);
            
			int							nRow		=0;

			valueGridWidget.addSimple(nRow++,new JLabel(lookupStrings[11]),xColumnCombo);
			valueGridWidget.addSimple(nRow++,new JLabel(lookupStrings[17]),yColumnCombo);
			
			valueGridWidget.addSimple(nRow++,new JLabel(lookupStrings[15]),outputColumnCombo);

			LinearLayoutWidget			atPanel	
						   				=mainLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,lookupStrings[16],0);
			atPanel.addComponent(valueColumnCombo,0);

			LinearLayoutWidget			buttonLayoutWidget	=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);

			buttonLayoutWidget.addStretch(10);
			buttonLayoutWidget.addComponent(okButton,0);
			buttonLayoutWidget.addComponent(cancelButton,0);
			buttonLayoutWidget.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			getContentPane().add(mainLayoutWidget,lookupStrings[12]);
			getContentPane().add(buttonLayoutWidget,lookupStrings[5]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			
			populateCombos();
			
			setSize(getSize().width+200,getSize().height);
			setTitle(lookupStrings[13]);
			setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog()
	{
		try
		{
			try { populateCombos(); } catch(Exception ex) {}
			
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void populateCombos()
	{
		try
		{
			String					originatingTn	=refractionModel.getOriginatingTableName();

			ArrayList<String>		stringArray		=refractionModel.getColumnNames(originatingTn,true);
			
			valueColumnCombo.setStringArray(stringArray);
						
			stringArray=refractionModel.getDatabase().getColumnNames(tableName);
			
			outputColumnCombo	.setStringArray(stringArray);
			xColumnCombo		.setStringArray(stringArray);
			yColumnCombo		.setStringArray(stringArray);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}

	protected DatabaseConnection getConnection()
	{
		try
		{
			return RefractionSession.getInstance().getDatabase();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender,Object object)
	{
	}
	

	
	protected boolean assignNearestValues()
	{
		boolean					performCleanup	=BypassFlag.isSet();
		try
		{
			String				valueColumnName	=valueColumnCombo.getSelectedString();
			String				outputColumnName=outputColumnCombo.getSelectedString();
			String				xColumnName		=xColumnCombo.getSelectedString();
			String				yColumnName		=yColumnCombo.getSelectedString();

			String				sql				=String.format(
																lookupStrings[3],
																xColumnName,
																yColumnName,
																outputColumnName,
																tableName+lookupStrings[14],
																tableName
															);
			Table_Abstract	tableAbstract	=refractionModel.getDatabase()
															.queryTable(
																 tableName
																,sql
																,Pecos.ALL_ROWS
															);
			int					nXc				=tableAbstract.column_indexOfColumn(xColumnName);
			int					nYc				=tableAbstract.column_indexOfColumn(yColumnName);
			int					nOutputC		=tableAbstract.column_indexOfColumn(outputColumnName);

			Table_Abstract	shotTableAbstract=refractionModel.shotTable();
			int					nShotXc			=shotTableAbstract.column_indexOfColumn(lookupStrings[10]);
			int					nShotYc			=shotTableAbstract.column_indexOfColumn(lookupStrings[6]);
			int					nShotValueC		=shotTableAbstract.column_indexOfColumn(valueColumnName);
			int					nShotElevationC	=shotTableAbstract.column_indexOfColumn(lookupStrings[2]);
			
			Table_Abstract	receiverTableAbstract
													=refractionModel.receiverTable();
			
			int					nReceiverXc		=receiverTableAbstract.column_indexOfColumn(lookupStrings[7]);
			int					nReceiverYc		=receiverTableAbstract.column_indexOfColumn(lookupStrings[1]);
			int					nReceiverValueC	=receiverTableAbstract.column_indexOfColumn(valueColumnName);
			int					nReceiverElevationC	
													=receiverTableAbstract.column_indexOfColumn(lookupStrings[9]);
						
			for(int n=0;n<tableAbstract.row_count();n++)
			{
				double				dValue								=0.0;
				double				dMinimumDistance					=1.0e+50;
				double				dX									=tableAbstract.getDouble(n,nXc);
				double				dY									=tableAbstract.getDouble(n,nYc);

				if(performCleanup)
				{
					return false;
				}

				for(int i=0;i<shotTableAbstract.row_count();i++)
				{
					double				dXDelta						=dX	-shotTableAbstract.getDouble(i,nShotXc)	;
					double				dYDelta						=dY	-shotTableAbstract.getDouble(i,nShotYc)	;

					double				dDistance					=dXDelta*dXDelta
																		+dYDelta*dYDelta;
							
					if(dDistance<dMinimumDistance)
					{
						dMinimumDistance	=dDistance;
											dValue				=shotTableAbstract.getDouble(i,nShotValueC);
					}
				}
							
				for(int i=0;i<receiverTableAbstract.row_count();i++)
				{
					double				dXDelta						=dX-receiverTableAbstract.getDouble(i,nReceiverXc);
					double				dYDelta						=dY-receiverTableAbstract.getDouble(i,nReceiverYc);

					double				dDistance					=dXDelta*dXDelta
																		+dYDelta*dYDelta;
							
					if(dDistance<dMinimumDistance)
					{
						dMinimumDistance	=dDistance;
											dValue				=receiverTableAbstract.getDouble(i,nReceiverValueC);
					}
				}
							
				tableAbstract.putDouble(n,nOutputC,dValue);
			}

			refractionModel.getDatabase()
						.updateTable(
							 tableAbstract
							,outputColumnName
						);

			return true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

    @Override
	public void actionPerformed(ActionEvent ae)
	{
        try
        {
            if(ae.getSource()==okButton)
            {
                if(assignNearestValues()==false)
                {
                	return;
                }

                dispose();
            }
			else if(ae.getSource()==cancelButton)
			{
				dispose();
			}
        }
        catch(Exception ex)
        {
        	ExceptionMonitor.add(ex);
        }
	}	

}
