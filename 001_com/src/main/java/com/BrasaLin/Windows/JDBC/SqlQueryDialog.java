package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for composing, saving and executing SQL statements.
 */
public class SqlQueryDialog extends JDialog
        implements ActionListener, ListSelectionListener, ItemListener, DocumentListener,
        	TableListButton.TableSelectionListener
{
	// Dialog buttons
	protected LinearLayoutWidget buttonRow = new LinearLayoutWidget( 
		LinearLayoutWidget.Direction.Horizontal,
		3,
		null
		);
	protected JButton closeButton = new JButton( strings[6] );
	
	// Tables
	protected JList tableList = new JList();
	protected ArrayList<String> tableNames = new ArrayList<String>();
	
	// SQL
	protected JList sqlList = new JList();
	protected ArrayList<String> sqlItems = new ArrayList<String>();
	
	// Input
	protected JTextField inputField = new JTextField( "" );
	protected JTextField primarySqlField = new JTextField( "" );
	protected JTextField secondarySqlField = new JTextField( "" );
	protected JTextField directSqlField = new JTextField( "" );
	protected JButton executePrimaryButton = new JButton( strings[21] );
	protected JButton executeSecondaryButton = new JButton( strings[31] );
	protected JCheckBox confirmCheckBox = new JCheckBox( strings[10] );
	protected JButton executeDirectButton = new JButton( strings[30] );
	protected JLabel statusLabel = new JLabel( " ", JLabel.CENTER );
	
	// Layout
	protected GridLayoutWidget actionGrid = new GridLayoutWidget( 3, null );
	protected LinearLayoutWidget mainLayout = new LinearLayoutWidget( 
		LinearLayoutWidget.Direction.Vertical,
		3,
		null
		);
	
	// Executor
	protected DatabaseConnection jdbcExecutor = null;
	
	// Mode
	protected String mode;  // mode name passed to the constructor
	protected boolean refractionMode = false;
	protected JButton saveButton = null;  // save user-specified SQL
	
	/**
	 * Internal use.
	 */
	protected boolean matchesModeOne = false;
	protected boolean matchesModeTwo = false;
	protected boolean updatingSelection = false;  // avoiding recursive updates
	
	// Output when used as a dialog.
	public boolean accepted = false;
	public String result = "";

	
	/**
	 * Constructor
	 *
	 * @param modeP  Mode name that selects which statements the dialog builds.
	 * 
	 * @param dialogParent  Parent frame.
	 * 
	 * @param title  Dialog title.
	 * 
	 * @param jdbcExecutorP  Executor to be used when commands are run.
	 */
	public SqlQueryDialog(
			String modeP,
			Frame dialogParent,
			String title,
			DatabaseConnection jdbcExecutorP )
	{
		// Modal dialog with the given parent and title
		super( dialogParent, title, true );
		boolean testOnly = RunFlags.isSet();
		
		// Check for refraction or velocity mode.
		try
		{
			if ( AppType.isRefraction() )
			{
				RefractionSession session =
					RefractionSession.getInstance();
				if ( jdbcExecutorP == session.getDatabase() )
				{
					matchesModeOne = modeP.equalsIgnoreCase(
						strings[9] );
					matchesModeTwo = modeP.equalsIgnoreCase(
						strings[33] );
					refractionMode = ( matchesModeOne || matchesModeTwo );
				}
			}
			if ( AppType.isVelocity() )
			{
				matchesModeOne = modeP.equalsIgnoreCase(
					strings[23] );
				matchesModeTwo = modeP.equalsIgnoreCase(
					strings[35] );
				refractionMode = ( matchesModeOne || matchesModeTwo );
			}
			
			jdbcExecutor = jdbcExecutorP;
			mode = modeP;
	
			// Layout and sizing
			this.getContentPane().setLayout( new BorderLayout() );
			
			// Compose the interface
			this.getContentPane().add( this.mainLayout, strings[15] );
			
			// Build the table list
			tableNames.add( strings[1] );
			tableNames.add( strings[25] );
			tableNames.add( strings[11] );
			tableNames.add( strings[7] );
			this.mainLayout.createLabel( strings[16],
				2, 0 );
			this.mainLayout.addComponent(
				new JScrollPane( this.tableList ),
				10 );
			tableList.setListData( tableNames.toArray() );
			tableList.addListSelectionListener( this );
			tableList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			// Build the SQL list
			this.mainLayout.createLabel( strings[19],
				2, 0 );
			this.mainLayout.addComponent(
				new JScrollPane( this.sqlList ),
				20 );
			sqlList.setListData( sqlItems.toArray() );
			sqlList.addListSelectionListener( this );
			sqlList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			this.mainLayout.createLabel( strings[3],
				2, 0 );
			this.mainLayout.addComponent(
				this.inputField, 0 );
			inputField.getDocument().addDocumentListener( this );

			this.mainLayout.addComponent(
				this.actionGrid, 0 );
			
			if ( refractionMode )
			{
				this.actionGrid.addComponent( this.primarySqlField, 0, 0, 1.0, 10.0 );
				this.actionGrid.addComponent( this.executePrimaryButton, 0, 1, 1.0, 0.0 );
				
				this.actionGrid.addComponent( this.secondarySqlField, 1, 0, 1.0, 10.0 );
				this.actionGrid.addComponent( this.executeSecondaryButton, 1, 1, 1.0, 0.0 );

				this.actionGrid.addComponent( this.confirmCheckBox, 2, 1, 1.0, 0.0 );
				confirmCheckBox.setSelected( true );
				
				this.actionGrid.addComponent( this.statusLabel, 2, 0, 1.0, 10.0 );
				
				executePrimaryButton.addActionListener( this );
				executeSecondaryButton.addActionListener( this );

				primarySqlField.setEditable( false );
				secondarySqlField.setEditable( false );
			}
			if ( ! refractionMode || testOnly )
			{
				this.actionGrid.addComponent( this.directSqlField, 0, 0, 1.0, 10.0 );
				this.actionGrid.addComponent( this.executeDirectButton, 0, 1, 1.0, 0.0 );

				this.actionGrid.addComponent( this.statusLabel, 1, 0, 1.0, 10.0 );
				
				executeDirectButton.addActionListener( this );
				directSqlField.setEditable( false );
			}
			
			// Dialog buttons
			this.buttonRow.addComponent( this.closeButton,
				0 );
			this.buttonRow.addStretch( 12 );
			this.saveButton = this.buttonRow.createButton(
				strings[14] /* label */,
				this /* EventListener */,
				0 );
			closeButton.addActionListener( this );
			
			// Load the saved SQL statements.
			this.reloadSqlList();
			
			// Build overall layout
			this.getContentPane().add( this.buttonRow, strings[17] );

			this.setDefaultCloseOperation( javax.swing.JDialog.DISPOSE_ON_CLOSE );
			
			// Bring the dialog up
			this.setSize( 950, 780 );
			this.setLocationRelativeTo( null );
			this.setVisible( true );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}

	
	/**
	 * Loads the saved SQL statements into the SQL list.
	 */
	public void reloadSqlList()
	{
		try
		{
			sqlItems = SharedApplicationData.singleton().getListSQL( strings[37] );
			sqlList.setListData( sqlItems.toArray() );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	
	/**
	 * Item events are not used.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		
	}

	
	/**
	 * Handles list selection events. A flag prevents re-entrant handling.
	 */
	@Override
	public void valueChanged( ListSelectionEvent e )
	{
		try
		{
			// Check for reentrancy
			if ( updatingSelection )
				return;
			updatingSelection = true;
			
			// Handle the selection and clear the other lists
			if ( e.getSource() == tableList )
			{
				int index = tableList.getSelectedIndex();
				if ( index >= 0 )
					inputField.setText( tableNames.get( index ) );
				this.sqlList.clearSelection();
			}

			if ( e.getSource() == this.sqlList )
			{
				int sqlIndex = this.sqlList.getSelectedIndex();
				if ( sqlIndex >= 0 )
					inputField.setText( sqlItems.get( sqlIndex ) );
				tableList.clearSelection();
			}

		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
		
		// Ensure the re-entrance prevention flag is reset.
		updatingSelection = false;
	}
	
	
	/**
	 * Executes the statement in the primary field.
	 */
	protected void executePrimary()
	{
		// Execute SQL with confirmation
		String exceptionMessage = "";
		try
		{
			// Get user confirmation if it's enabled.
			if ( this.confirmCheckBox.isSelected() )
			{
				int answer = JOptionPane.showConfirmDialog(
					this,
					strings[28],
					strings[20],
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null );
				if ( answer != javax.swing.JOptionPane.OK_OPTION )
					return;
			}
			
			// Run the SQL
			String procedure = this.primarySqlField.getText();
			this.jdbcExecutor.executeUpdate( procedure );
			
			// Notify the refraction session.
			if ( AppType.isRefraction() )
			{
				RefractionSession session = RefractionSession.getInstance();
				session.refresh();
			}
	
		}
		catch ( Exception e )
		{

			exceptionMessage = e.getMessage();
			ExceptionMonitor.add( e );

			// Report on results
			try
			{
				javax.swing.JOptionPane.showMessageDialog(
					null,
					strings[5],
					strings[36],
					javax.swing.JOptionPane.ERROR_MESSAGE );
			}
			catch ( Exception msgException )
			{
				ExceptionMonitor.add( msgException );
			}
		}
	}
	
	
	/**
	 * Executes the statement in the secondary field.
	 */
	protected void executeSecondary()
	{
		// Execute SQL with confirmation
		String exceptionMessage = "";
		try
		{
			// Get user confirmation if it's enabled.
			if ( this.confirmCheckBox.isSelected() )
			{
				int answer = JOptionPane.showConfirmDialog(
					this,
					strings[32],
					strings[34],
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null );
				if ( answer != javax.swing.JOptionPane.OK_OPTION )
					return;
			}
			
			// Run the SQL
			String procedure = this.secondarySqlField.getText();
			this.jdbcExecutor.executeUpdate( procedure );

			// Notify the refraction session.
			if ( AppType.isRefraction() )
			{
				RefractionSession session = RefractionSession.getInstance();
				session.refresh();
			}
		}
		catch ( Exception e )
		{

			exceptionMessage = e.getMessage();
			ExceptionMonitor.add( e );

			// Report on results
			try
			{
				javax.swing.JOptionPane.showMessageDialog(
					null,
					strings[2],
					strings[24],
					javax.swing.JOptionPane.ERROR_MESSAGE );
			}
			catch ( Exception msgException )
			{
				ExceptionMonitor.add( msgException );
			}
		}
	}

	
	/**
	 * Executes the statement in the direct field.
	 */
	protected void executeDirect()
	{
		// Execute SQL
		String exceptionMessage = "";
		try
		{
			// Run the SQL
			String sql = this.directSqlField.getText();
			this.jdbcExecutor.executeUpdate( sql );
		}
		catch ( Exception e )
		{

			exceptionMessage = e.getMessage();
			ExceptionMonitor.add( e );

			// Report on results
			try
			{
				javax.swing.JOptionPane.showMessageDialog(
					null,
					strings[2],
					strings[0],
					javax.swing.JOptionPane.ERROR_MESSAGE );
			}
			catch ( Exception msgException )
			{
				ExceptionMonitor.add( msgException );
			}
		}
	}

	
	/**
	 * Puts the selection into the input field.
	 */
	@Override
	public void onTableSelected(TableListButton eventSource, String selection)
	{
		try
		{
			inputField.setText( selection );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	
	/**
	 * Called to assign result values to dialog properties and remove
	 * the dialog.
	 */
	public void confirm()
	{
		try
		{
			accepted = true;
			result = inputField.getText();
			this.dispose();
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	
	/**
	 * Processes button click events.
	 *
	 * @param e  An event structure provided by the control that reports the
	 *           event.
	 */
	@Override
	public void actionPerformed( ActionEvent e )
	{
		boolean testOnly = RunFlags.isAlternateSet();
		try
		{
			if ( e.getSource() == executePrimaryButton )
				this.executePrimary();
			else if ( e.getSource() == executeSecondaryButton )
				this.executeSecondary();
			else if ( e.getSource() == this.executeDirectButton )
			{
				if ( this.mode.equalsIgnoreCase( strings[22] ) )
				{
					this.confirm();
					if ( testOnly )
						return;
				}
				this.executeDirect();
			}
			else if ( e.getSource() == this.saveButton )
			{
				// Get the text to be saved.
				String sqlText = this.inputField.getText();
				if ( sqlText == null )
					return;
				if ( sqlText.length() < 1 )
					return;
				
				// Append the text to the saved SQL.
				SharedApplicationData.singleton().appendSQL( strings[27], sqlText );
				
				// Add a reload for the SQL list.
				this.reloadSqlList();
			}
			if ( e.getSource() == closeButton )
				this.dispose();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}
	
	
	/**
	 * Rebuilds the statement fields and updates the button states and status.
	 */
	protected void refreshButtonStates()
	{
		boolean testsOnly = RunFlags.isSet();
		try
		{
			// Build the statements from the input text
			String text = inputField.getText();
			this.primarySqlField.setText( strings[8] + text );
			this.secondarySqlField.setText( strings[4] + text );
			boolean printStatementError =
				( Tools_Strings.startsWithIgnoreCase( text, strings[13] ) ||
					Tools_Strings.startsWithIgnoreCase( text, strings[38] ) );
			
			// Determine whether buttons should be active
			this.executeSecondaryButton.setEnabled( ! printStatementError );
			this.executePrimaryButton.setEnabled( ! printStatementError );
			if ( printStatementError )
			{
				this.statusLabel.setText( strings[12] );
				this.statusLabel.setForeground( Color.red );
				if ( ! testsOnly )
					return;
			}
			this.statusLabel.setText( strings[18] );
			this.statusLabel.setForeground( Color.blue );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	
	/**
	 * Updates the 'Direct SQL' field with new contents as the user types.
	 */
	protected void updateDirectField()
	{
		try
		{
			// Build the direct statement from the mode and the input text.
			String sql = this.inputField.getText();
			this.directSqlField.setText(
				strings[26] +
					mode +
					strings[29] + sql );
			this.executeDirectButton.setEnabled( true );
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}

	
	/**
	 * Update the SQL statements.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		boolean testOnly = RunFlags.isSet();
		try
		{
			if ( this.refractionMode )
			{
				this.refreshButtonStates();
				if ( ! testOnly )
					return;
			}
			updateDirectField();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}
	

	/**
	 * Update the SQL statements.
	 */
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		boolean testOnly = RunFlags.isSet();
		try
		{
			if ( this.refractionMode )
			{
				this.refreshButtonStates();
				if ( ! testOnly )
					return;
			}
			updateDirectField();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}
	

	/**
	 * Update the SQL statements.
	 */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		boolean testOnly = RunFlags.isSet();
		try
		{
			if ( this.refractionMode )
			{
				this.refreshButtonStates();
				if ( ! testOnly )
					return;
			}
			updateDirectField();
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}

	
	private final static String[] strings;
	static {
		final String[] decoded = new String[39];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0013';
		int pos = -1;
		outer:
		while (dataLength > 0) {
			int key = 36;
			String chunk = data.substring(++pos, pos + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
					case 0:
						mask = 72;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 87;
						break;
					case 4:
						mask = 69;
						break;
					case 5:
						mask = 111;
						break;
					default:
						mask = 48;
						break;
					}
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if (phase == 0) {
					if ((pos += chunkLength) >= dataLength) {
						break outer;
					}
					chunkLength = data.charAt(pos);
				} else {
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						continue outer;
					}
					// Switch to the second encoded block
					data = "";
					dataLength = data.length();
					chunkLength = '\u0004';
					pos = -1;
				}
				key = 54;
				chunk = data.substring(++pos, pos + chunkLength);
				phase = 0;
			}
		}
		strings = decoded;
	}

}
