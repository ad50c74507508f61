package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ColumnAddDialog
	extends JDialog
	implements
		ActionListener,
		ItemListener
{
	
	protected LinearLayoutWidget buttonBar =
		new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
	
	protected GridLayoutWidget formPanel =
		new GridLayoutWidget( 3, null );
	
	
	protected JButton okButton     = new JButton( strings[8] );
	protected JButton cancelButton = new JButton( strings[4] );
	
	
	protected JCheckBox addToFirstTable  = new JCheckBox( strings[12] );
	protected JCheckBox addToSecondTable = new JCheckBox( strings[5] );
	
	protected JTextField nameField = new JTextField( "" );
	
	protected JComboBox<String> typeComboBox = new JComboBox<String>();
	
	
	protected DatabaseConnection database;
	
	protected String tableName;
	
	protected boolean multiTableMode = false;
	
	protected Table_Abstract firstTable  = null;
	protected Table_Abstract secondTable = null;
	
	private static final String[] strings;
	
	
	
	//**************************************************
	//** strings
	//**************************************************
	
	// Encoded string table, decoded once when the class is loaded.
	static {
		
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0005';
		int position = -1;
		
		if( packedLength == 0 ) strings = decoded; else
		chunks:
		while( true ) {
			
			int key = 127;
			position++;
			String chunk = packed.substring( position, position + chunkLength );
			int pass = -1;
			
			while( true ) {
				
				char[] chars = chunk.toCharArray();
				
				for( int index = 0; index < chars.length; index++ ) {
					
					int mask;
					
					switch( index % 7 ) {
						case 0:
							mask = 21;
							break;
						case 1:
							mask = 108;
							break;
						case 2:
							mask = 76;
							break;
						case 3:
							mask = 115;
							break;
						case 4:
							mask = 8;
							break;
						case 5:
							mask = 112;
							break;
						default:
							mask = 71;
							break;
					}
					
					chars[index] = (char)(chars[index] ^ (key ^ mask));
				}
				
				String value = new String( chars ).intern();
				
				switch( pass ) {
					case 0:
						decoded[count++] = value;
						if( (position += chunkLength) < packedLength ) {
							chunkLength = packed.charAt( position );
							break;
						}
						strings = decoded;
						break chunks;
					default:
						decoded[count++] = value;
						if( (position += chunkLength) < packedLength ) {
							chunkLength = packed.charAt( position );
							continue chunks;
						}
						packed = "";
						packedLength = packed.length();
						chunkLength = '\u0018';
						position = -1;
						break;
				}
				
				key = 96;
				position++;
				chunk = packed.substring( position, position + chunkLength );
				pass = 0;
			}
		}
	}
	
	
	
	//**************************************************
	//** Constructor
	//**************************************************
	
	public ColumnAddDialog(
		String tableName, Frame owner, String title, DatabaseConnection database,
		Table_Abstract firstTable, Table_Abstract secondTable
	)
	{
		super( owner, title, true );
		
		try {
			
			// Store the arguments.
			this.firstTable  = firstTable;
			this.secondTable = secondTable;
			this.database    = database;
			this.tableName   = tableName;
			
			
			multiTableMode =
				(tableName.equalsIgnoreCase( strings[3] ) ||
				 tableName.equalsIgnoreCase( strings[1] ));
			
			getContentPane().setLayout( new BorderLayout() );
			getContentPane().add( formPanel, strings[7] );
			
			// formPanel.
			
			int row = 0;
			
			
			if( multiTableMode == true ) {
				
				formPanel.addComponent( addToFirstTable, row, 1, 1., 5. );
				addToFirstTable.setSelected( true );
				row++;
				
				formPanel.addComponent( addToSecondTable, row, 1, 1., 5. );
				addToSecondTable.setSelected( true );
				row++;
			}
			
			
			formPanel.addComponent( new JLabel( strings[2] ), row, 0, 1., 1. );
			formPanel.addComponent( nameField, row, 1, 1., 5. );
			row++;
			
			
			formPanel.addComponent( new JLabel( strings[11] ), row, 0, 1., 1. );
			formPanel.addComponent( typeComboBox, row, 1, 1., 5. );
			
			typeComboBox.setEditable( false );
			typeComboBox.addItem( strings[10] );
			typeComboBox.addItem( strings[13] );
			
			typeComboBox.setSelectedIndex( 1 );
			
			
			// buttonBar.
			
			buttonBar.addComponent( okButton, 0 );
			buttonBar.addComponent( cancelButton, 0 );
			
			buttonBar.addStretch( 12 );
			
			okButton.addActionListener( this );
			cancelButton.addActionListener( this );
			
			
			// this.
			
			getContentPane().add( buttonBar, strings[0] );
			
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );
			
			pack();
			setLocationRelativeTo( null );
			
			setVisible( true );
		}
		catch( Exception e ) {
			
			ExceptionMonitor.add( e );
		}
	}
	
	
	
	//**************************************************
	//** itemStateChanged
	//**************************************************
	
	@Override
	public void itemStateChanged( ItemEvent e ) {
		
	}
	
	
	
	//**************************************************
	//** addColumn
	//**************************************************
	
	protected boolean addColumn() {
		
		boolean alsoAddToTable = ColumnOptions.isAddToNamedTable();
		
		try {
			
			DataType dataType = DataType.Double;
			
			if( typeComboBox.getSelectedIndex() == 0 ) {
				
				dataType = DataType.Int;
			}
			
			String columnName = nameField.getText();
			
			columnName = RefractionUtils.normalize( columnName, true, false );
			
			if( columnName.length() < 1 ) {
				
				nameField.setText( "" );
				return false;
			}
			
			
			if( multiTableMode == true ) {
				
				if( addToSecondTable.isSelected() == true ) {
					
					// Add to the source table (maybe).
					if( secondTable != null ) {
						
						secondTable.column_append( columnName, dataType );
					}
					
					// Add to the table in the database.
					database.addColumn(
						strings[6],
						columnName, dataType );
				}
				
				if( addToFirstTable.isSelected() == true ) {
					
					if( firstTable != null ) {
						
						firstTable.column_append( columnName, dataType );
					}
					
					database.addColumn(
						strings[9],
						columnName, dataType );
					
					if( alsoAddToTable ) {
						
						database.addColumn(
							tableName,
							columnName, dataType );
					}
				}
			}
			else {
				
				// Add to the table in the database.
				database.addColumn(
					tableName,
					columnName, dataType );
			}
			
			
			// Messages.
			Messenger.broadcast( Messenger.Message.ColumnsModified, null, null );
			
			
			// Done!
			return true;
		}
		catch( Exception e ) {
			
			ExceptionMonitor.add( e );
		}
		
		return false;
	}
	
	
	
	//**************************************************
	//** actionPerformed
	//**************************************************
	
	@Override
	public void actionPerformed( ActionEvent e ) {
		
		try {
			
			if( e.getSource() == okButton ) {
				
				if( addColumn() == false ) {
					
					return;
				}
				
				dispose();
			}
			else
			if( e.getSource() == cancelButton ) {
				
				dispose();
			}
		}
		catch( Exception ex ) {
			
			ExceptionMonitor.add( ex );
		}
	}
}
