/*
 * A horizontal split pane whose left side holds an action button, two vertical radio-button groups
 * and grids of check rows, each row showing an item and whether a loaded ASCII source contains it.
 * The constructor builds the layout and then runs both validations; any radio-group notification
 * or button click re-runs validateUpper and then validateLower. The shared rows list ties the
 * grids to the validations, since each validation finds a row by section and item and asks it to
 * update its status cell. buildLayout must run before either validation, because the validations
 * read the radio selections and look up rows that only exist after createRows.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.FlowMarker;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ValidationPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
	// Members.
	protected GeometryIndex geometry;
	/**
	 * Created in buildLayout with this panel as its listener, so a click lands in actionPerformed.
	 */
	protected JButton actionButton;
	protected LinearLayoutWidget leftPanel, rightPanel;
	/**
	 * Radio groups whose selected index decides which rows validateUpper and validateLower mark.
	 */
	protected RadioButtonGroupWidget upperWidget, lowerWidget;
	/**
	 * Status cell backgrounds: pale green when the item is found, pale red when it is missing,
	 * light gray when the row is not marked.
	 */
	protected Color okColor = new Color(200, 255, 200), failColor = new Color(255, 200, 200), neutralColor = Color.LIGHT_GRAY;
	/**
	 * Every CheckRow appends itself here on construction, so findRow searches rows in creation
	 * order.
	 */
	protected ArrayList<CheckRow> rows = new ArrayList<CheckRow>();

	/**
	 * One grid line made of an item label, a title label and a coloured status label, tied to the
	 * ASCII source it checks.
	 */
	protected class CheckRow
	{
		public AsciiFormat source;
		public JLabel titleLabel, statusLabel;
		/**
		 * Case-insensitive lookup keys for findRow; item is also the text searched for in source.
		 */
		public String section, item;

		public CheckRow( AsciiFormat source, String section, String item, GridLayoutWidget widget, int row, ArrayList<CheckRow> rows )
		{
			int tick = FlowState.current();

			this.source = source;
			this.section = section;
			this.item = item;

			titleLabel = new JLabel( "", JLabel.CENTER );
			statusLabel = new JLabel( "", JLabel.CENTER );
			// A JLabel paints its background only when opaque, so without this the status colours
			// would not show.
			statusLabel.setOpaque( true );

			JLabel informationLabel = new JLabel( item, JLabel.RIGHT );
			// Fills one grid row with the right-aligned item text, then the title and status
			// cells.
			widget.addSimple( row, informationLabel, titleLabel, statusLabel );

			rows.add( this );

			if ( tick == 0 )
				FlowMarker.mark( new int[ 1 ] );
		}

		/**
		 * Sets the row's labels and colour and returns whether the row counts as passing. An
		 * unmarked row resets to neutral and still returns true, so only a marked row whose item
		 * is missing from its source, or a thrown exception, yields false.
		 */
		public boolean update( boolean mark )
		{
			try
			{
				if ( !mark )
				{
					titleLabel.setText( labels[ 0 ] );
					statusLabel.setText( "" );
					statusLabel.setBackground( neutralColor );
					return true;
				}

				// Marked rows get the same title text whatever the outcome; only the status cell
				// differs.
				titleLabel.setText( labels[ 2 ] );
				if ( source.contains( item ) )
				{
					statusLabel.setText( labels[ 3 ] );
					statusLabel.setBackground( okColor );
					return true;
				}
				else
				{
					statusLabel.setText( labels[ 1 ] );
					statusLabel.setBackground( failColor );
					return false;
				}
			}
			catch ( Exception ex )
			{
				// Failures are recorded rather than thrown, and the row then counts as failed.
				ExceptionMonitor.add( ex );
				return false;
			}
		}

		private static final String[] labels;
		static
		{
			// Decode the label table from its two encoded parts; each segment is followed by the length of the next one.
			String[] values = new String[ 4 ];
			int index = 0;
			String[] data = { "", "" };
			int[] keys = { 71, 102 };
			int[] firstLengths = { 2, 3 };
			int[] mask = { 22, 96, 79, 36, 87, 46, 32 };
			// Each part is decoded on its own with its own key: every character is XORed with that
			// key and with a mask entry chosen by its position within the segment modulo 7.
			for ( int part = 0; part < data.length; part++ )
			{
				String text = data[ part ];
				int length = firstLengths[ part ];
				int position = 0;
				while ( text.length() > 0 )
				{
					// The segment length starts at firstLengths for the part; for a first length
					// of 2, characters 0 and 1 form the first value, and the character at position
					// 2 then gives the next length, with reading resuming at position 3.
					char[] ca = text.substring( position, position + length ).toCharArray();
					for ( int j = 0; j < ca.length; j++ )
						ca[ j ] ^= keys[ part ] ^ mask[ j % 7 ];
					values[ index++ ] = new String( ca ).intern();
					position += length;
					if ( position >= text.length() )
						break;
					length = text.charAt( position );
					position++;
				}
			}

			labels = values;
		}
	}

	/**
	 * Shared text table for the panel; every title, section and item below is an index into it.
	 */
	private static final String[] strings;
	static
	{
		// Decode the string table from its two encoded parts; each segment is followed by the length of the next one.
		String[] values = new String[ 48 ];
		int index = 0;
		String[] data = { "", "" };
		int[] keys = { 124, 81 };
		int[] firstLengths = { 10, 8 };
		int[] mask = { 50, 104, 64, 83, 36, 118, 92 };
		// Same segment and XOR scheme as the label table, with its own keys, first lengths and
		// mask.
		for ( int part = 0; part < data.length; part++ )
		{
			String text = data[ part ];
			int length = firstLengths[ part ];
			int position = 0;
			while ( text.length() > 0 )
			{
				char[] ca = text.substring( position, position + length ).toCharArray();
				for ( int j = 0; j < ca.length; j++ )
					ca[ j ] ^= keys[ part ] ^ mask[ j % 7 ];
				values[ index++ ] = new String( ca ).intern();
				position += length;
				if ( position >= text.length() )
					break;
				length = text.charAt( position );
				position++;
			}
		}

		strings = values;
	}

	// Construction.
	public ValidationPanel( GeometryIndex geometry )
	{
		// The split is built first; failures further on are recorded and leave a partly filled
		// panel.
		super( JSplitPane.HORIZONTAL_SPLIT );

		try
		{
			// Connect to the geometry.
			this.geometry = geometry;

			// Create the two panels
			leftPanel = LinearLayoutWidget.vert( 3, null );
			rightPanel = LinearLayoutWidget.vert( 3, null );

			// Complete the layout for the panel.
			buildLayout();

			// And set the panels.
			setLeftComponent( leftPanel );
			setRightComponent( rightPanel );

			// Validate.
			validateUpper();
			// Runs once so the status cells reflect the initial radio selections before any user
			// input.
			validateLower();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	protected JComponent createSpacerPanel( LinearLayoutWidget parent )
	{
		try
		{
			LinearLayoutWidget vert = LinearLayoutWidget.vert( 0, null );
			vert.addStretch( 10 );
			return vert;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}

		return null;
	}

	/**
	 * Returns the first row whose section and item both match ignoring case, or null. A null
	 * result makes the caller's update call throw, which the validate methods catch, so the
	 * remaining rows in that pass are not updated.
	 */
	protected CheckRow findRow( String section, String item )
	{
		int tick = FlowState.current();

		try
		{
			Iterator<CheckRow> iterator = rows.iterator();
			while ( iterator.hasNext() )
			{
				CheckRow row = iterator.next();

				try
				{
					if ( row.section.equalsIgnoreCase( section ) && row.item.equalsIgnoreCase( item ) )
						return row;
				}
				catch( Exception ex )
				{
					throw ex;
				}

				// Only the first row is examined when the flow state is zero.
				if ( tick == 0 )
					break;
			}
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}

		return null;
	}

	protected void createUpperWidget()
	{
		try
		{
			// Four choices; index 0 and index 1 are the selections that validateUpper treats as
			// valid, and index 0 alone sets neumannSelected.
			upperWidget = new RadioButtonGroupWidget( LinearLayoutWidget.Direction.Vertical,
				strings[ 13 ], strings[ 23 ], strings[ 19 ], strings[ 3 ] );
			// Registers the panel so a selection change calls handleGenericObjectListener and
			// re-runs both validations.
			upperWidget.getListeners().addListener( this );
			leftPanel.addComponent( upperWidget, 0 );
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	protected void createLowerWidget()
	{
		try
		{
			lowerWidget = new RadioButtonGroupWidget( LinearLayoutWidget.Direction.Vertical,
				strings[ 40 ], strings[ 8 ], strings[ 20 ], strings[ 3 ] );
			lowerWidget.getListeners().addListener( this );
			leftPanel.addComponent( lowerWidget, 0 );
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	protected void createRows()
	{
		try
		{
			// Loads the three ASCII sources by key; each grid below checks its rows against one of
			// them.
			AsciiFormat mainAsciiFormat = geometry.loadAsciiFile( GeometryIndex.pathKey );
			AsciiFormat meshAsciiFormat = geometry.loadAsciiFile( GeometryIndex.fileKey );
			AsciiFormat acousticsAsciiFormat = geometry.loadAsciiFile( GeometryIndex.countKey );
			GridLayoutWidget widget;
			CheckRow row;
			int index = 0;

			widget = leftPanel.createGridLayoutWidget( 0, strings[ 6 ], 0 );
			index = 0;
			// Row 0 of each grid is a header with a blank first cell, so check rows start at index
			// 1 and index restarts at 0 for every grid.
			widget.addSimple( index++, new JLabel( " " ), new JLabel( strings[ 12 ], JLabel.CENTER ), new JLabel( strings[ 18 ], JLabel.CENTER ) );
			row = new CheckRow( meshAsciiFormat, strings[ 38 ], strings[ 36 ], widget, index++, rows );
			row = new CheckRow( meshAsciiFormat, strings[ 31 ], strings[ 10 ], widget, index++, rows );
			row = new CheckRow( meshAsciiFormat, strings[ 31 ], strings[ 0 ], widget, index++, rows );

			widget = leftPanel.createGridLayoutWidget( 0, strings[ 42 ], 0 );
			index = 0;
			widget.addSimple( index++, new JLabel( " " ), new JLabel( strings[ 7 ], JLabel.CENTER ), new JLabel( strings[ 34 ], JLabel.CENTER ) );
			row = new CheckRow( acousticsAsciiFormat, strings[ 46 ], strings[ 2 ], widget, index++, rows );
			row = new CheckRow( acousticsAsciiFormat, strings[ 25 ], strings[ 3 ], widget, index++, rows );
			row = new CheckRow( acousticsAsciiFormat, strings[ 25 ], strings[ 16 ], widget, index++, rows );

			widget = leftPanel.createGridLayoutWidget( 0, strings[ 5 ], 0 );
			index = 0;
			widget.addSimple( index++, new JLabel( " " ), new JLabel( strings[ 7 ], JLabel.CENTER ), new JLabel( strings[ 34 ], JLabel.CENTER ) );
			row = new CheckRow( mainAsciiFormat, strings[ 24 ], strings[ 45 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 11 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 32 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 30 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 35 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 43 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 17 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 1 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 9 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 22 ], widget, index++, rows );
			row = new CheckRow( mainAsciiFormat, strings[ 39 ], strings[ 15 ], widget, index++, rows );
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	/**
	 * Marks or resets the lower group's rows from the lower radio selection and returns true only
	 * if every marked row finds its item. Example: with index 2 selected, valid and
	 * neumannSelected are both false, so those rows reset to neutral and pass, while the rows
	 * updated with true still need their items present.
	 */
	protected boolean validateLower()
	{
		try
		{
			boolean neumannSelected = false, valid = true, result = true;

			neumannSelected = lowerWidget.getSelectedIndex() == 0;
			valid = lowerWidget.getSelectedIndex () == 0 || lowerWidget.getSelectedIndex() == 1;

			// Each result is folded into result without stopping, so every row is refreshed even
			// after one fails.
			if ( !findRow( strings[ 25], strings[ 3 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 25], strings[ 2 ] ).update( valid ) )
				result = false;
			if ( !findRow( strings[ 25], strings[ 16 ] ).update( neumannSelected ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 47 ] ).update( valid ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 27 ] ).update( neumannSelected ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 26 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 29 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 28 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 14 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39], strings[ 44 ] ).update( true ) )
				result = false;

			// False also comes back from the catch when a lookup returns null or a widget is
			// missing.
			return result;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return false;
		}
	}

	/**
	 * Mirrors validateLower for the upper radio group; with index 1 selected valid is true and
	 * neumannSelected false, so only the rows tied to neumannSelected reset to neutral.
	 */
	protected boolean validateUpper()
	{
		try
		{
			boolean neumannSelected = false, valid = true, result = true;

			neumannSelected = upperWidget.getSelectedIndex() == 0;
			valid = upperWidget.getSelectedIndex() == 0 || upperWidget.getSelectedIndex() == 1;

			if ( !findRow( strings[ 31 ], strings[ 3 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 31 ], strings[ 2 ] ).update( valid ) )
				result = false;
			if ( !findRow( strings[ 31 ], strings[ 16 ] ).update( neumannSelected ) )
				result = false;
			if ( !findRow( strings[ 39 ], strings[ 37 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39 ], strings[ 41 ] ).update( true ) )
				result = false;
			if ( !findRow( strings[ 39 ], strings[ 4 ] ).update( valid ) )
				result = false;
			if ( !findRow( strings[ 39 ], strings[ 33 ] ).update( neumannSelected ) )
				result = false;

			return result;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return false;
		}
	}

	/**
	 * Creation order matters: the radio widgets must exist before validation reads them, and
	 * createRows fills rows before findRow is used.
	 */
	protected void buildLayout()
	{
		try
		{
			actionButton = leftPanel.createButton( strings[ 21 ], this, 0 );
			createUpperWidget();
			createLowerWidget();
			createRows();
			// A trailing stretch after all the grids.
			leftPanel.addStretch( 11 );
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	/**
	 * Returns a new empty vertical split pane, or null after recording the exception if creating
	 * it throws.
	 */
	protected JComponent createSplitPane()
	{
		try
		{
			JSplitPane splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
			return splitPane;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}

		return null;
	}

	/**
	 * Sender and argument are ignored; any notification from either radio group re-runs both
	 * validations.
	 */
	public void handleGenericObjectListener( Object sender, Object argument )
	{
		try
		{
			validateUpper();
			validateLower();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	/**
	 * Button clicks re-run both validations; the results are not used here, only the refreshed
	 * status cells.
	 */
	@Override
	public void actionPerformed( ActionEvent e )
	{
		try
		{
			validateUpper();
			validateLower();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
}
