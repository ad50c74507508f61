/*
 * Shows the projects found under the application's project directory as rows of a Swing table, and
 * reports which of them the user has selected. The constructor builds an in-memory table with
 * fifteen text columns and wraps it in a TableModelAdapter for the TableWidget's JTable. It then
 * sets minimum column widths and calls loadProjects, which reads one parameter file per project
 * subdirectory. The selection methods take the JTable's selected row indices and read the names
 * from the same in-memory table, so row positions in dataTable and in the displayed table must
 * match.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ProjectListPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{

	protected TableWidget					tableWidget;
	
	protected String						title, subtitle, description, heading;
	
	/**
	 * In-memory backing store holding one row per project directory that exists; it is cleared and
	 * refilled on each loadProjects call.
	 */
	protected Table_Abstract				dataTable;
	
	/**
	 * Adapter that exposes dataTable to the JTable; loadProjects notifies the JTable through it
	 * after rows change.
	 */
	protected TableModelAdapter				tableModel;
	
	/**
	 * Column indices returned by column_append. The constructor uses them to set column widths,
	 * and loadProjects and the getters use them to address cells.
	 */
	protected int							nameColumn, descriptionColumn, authorColumn,
											createdColumn, modelColumn, sourceColumn,
											sizeColumn, typeColumn, statusColumn, dateColumn,
											ownerColumn, resultColumn,
											countColumn, rangeColumn, lengthColumn;
	
	public ProjectListPanel()
	{
		// Vertical layout with a spacing argument of 3; the table widget is its only child.
		super(Direction.Vertical,3,null);
		
		title = lookup(18);
		subtitle = lookup(12);
		description = lookup(22);
		heading = lookup(17);
		
		// The table is created outside the try block, so dataTable is non-null even if widget
		// setup fails.
		dataTable = new Table_Memory();		
		
		// If any step throws, the remaining steps are skipped and the exception goes to
		// ExceptionMonitor. Fields assigned later, such as tableModel, then stay null.
		try {
		
			tableWidget = new TableWidget();
			addComponent(tableWidget,10);
			
			dataTable.setName(lookup(19));
			
			// Columns are appended in this order, which fixes their display order. Description is
			// the second column appended, though its field is declared elsewhere.
			nameColumn = dataTable.column_append(lookup(32),DataType.Text);
			descriptionColumn = dataTable.column_append(lookup(26),DataType.Text);
			
			createdColumn = dataTable.column_append(lookup(33),DataType.Text);
			lengthColumn = dataTable.column_append(lookup(31),DataType.Text);
			modelColumn = dataTable.column_append(lookup(27),DataType.Text);
			sourceColumn = dataTable.column_append(lookup(42),DataType.Text);
			sizeColumn = dataTable.column_append(lookup(5),DataType.Text);
			typeColumn = dataTable.column_append(lookup(13),DataType.Text);
			statusColumn = dataTable.column_append(lookup(3),DataType.Text);
			dateColumn = dataTable.column_append(lookup(7),DataType.Text);
			ownerColumn = dataTable.column_append(lookup(1),DataType.Text);
			resultColumn = dataTable.column_append(lookup(40),DataType.Text);
			rangeColumn = dataTable.column_append(lookup(34),DataType.Text);
			countColumn = dataTable.column_append(lookup(14),DataType.Text);
			authorColumn = dataTable.column_append(lookup(37),DataType.Text);
			
			// The adapter is built only after every column exists, so the JTable receives the full
			// column set when setModel is called.
			tableModel = new TableModelAdapter(dataTable);
			
			tableWidget.getTable().setModel(tableModel);
			
			// Widths are set through the JTable's column model using the dataTable indices, so the
			// two must line up. Every column except the description column gets a minimum width.
			tableWidget.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			tableWidget.getTable().getColumnModel().getColumn(createdColumn).setMinWidth(70);
			
			tableWidget.getTable().getColumnModel().getColumn(lengthColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(modelColumn).setMinWidth(210);
			tableWidget.getTable().getColumnModel().getColumn(sourceColumn).setMinWidth(210);
			tableWidget.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(typeColumn).setMinWidth(80);
			tableWidget.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(80);
			tableWidget.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(resultColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(rangeColumn).setMinWidth(100);
			tableWidget.getTable().getColumnModel().getColumn(countColumn).setMinWidth(90);
			tableWidget.getTable().getColumnModel().getColumn(authorColumn).setMinWidth(90);

			// Rows are loaded only after the model is attached, so fireTableDataChanged in
			// loadProjects reaches the visible table.
			loadProjects();
		}		
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void loadProjects()
	{
		try {
		
			ParameterTree						tree;
			String								path;
			ArrayList<String>					subDirs;
			int									rowNumber;
			
			// Clearing first means a repeated call replaces rows instead of appending duplicates.
			dataTable.row_clear(true);
			
			path = SharedApplicationData.staticsProjectPath();
			
			// Only the subdirectory names are listed, and each one becomes a candidate project.
			subDirs = Tools_FileSystem.subdirectories(path,false);
			
			for (String subDir : subDirs) {
				String projectName, projectPath;
				
				// No separator is inserted between the base path and the subdirectory name.
				projectPath = path+""+subDir;
				
				// Directories that do not exist are skipped and get no row.
				if (Tools_FileSystem.exists_path(projectPath)) {
											
					// When the directory name ends with the marker string, the displayed name is
					// cut from the end by the length of a table string. Otherwise the whole
					// directory name is used.
					if (subDir.endsWith(lookup(15))) {
											
						projectName = subDir.substring(0,subDir.length()-lookup(41).length());
					}
					else
						projectName = subDir;	
					
					// A fresh tree per project keeps values from one project's file out of the
					// next row.
					tree = new ParameterTree();						
					// Reads the parameter file whose name is appended to the project path.
					tree.read(projectPath+lookup(0));
					
					// row_increment adds an empty row and returns its index; every column of that
					// row is then filled.
					rowNumber = dataTable.row_increment();
					dataTable.putString(rowNumber,nameColumn,projectName);
					// Each cell takes string_get with a key and a second table string. Many
					// columns share the same second argument, index 36.
					dataTable.putString(rowNumber,createdColumn,tree.string_get(lookup(16),lookup(28)));
					dataTable.putString(rowNumber,lengthColumn,tree.string_get(lookup(10),lookup(36)));
					dataTable.putString(rowNumber,modelColumn,tree.string_get(lookup(38),lookup(36)));
					dataTable.putString(rowNumber,sourceColumn,tree.string_get(lookup(21),lookup(24)));
					dataTable.putString(rowNumber,sizeColumn,tree.string_get(lookup(20),lookup(29)));
					dataTable.putString(rowNumber,typeColumn,tree.string_get(lookup(4),lookup(36)));
					dataTable.putString(rowNumber,statusColumn,tree.string_get(lookup(30),lookup(36)));
					dataTable.putString(rowNumber,dateColumn,tree.string_get(lookup(39),lookup(36)));
					dataTable.putString(rowNumber,ownerColumn,tree.string_get(lookup(8),lookup(36)));
					dataTable.putString(rowNumber,descriptionColumn,tree.string_get(lookup(23),lookup(36)));
					dataTable.putString(rowNumber,resultColumn,tree.string_get(lookup(25),lookup(36)));
					dataTable.putString(rowNumber,rangeColumn,tree.string_get(lookup(2),lookup(35)));
					dataTable.putString(rowNumber,countColumn,tree.string_get(lookup(11),lookup(6)));
					dataTable.putString(rowNumber,authorColumn,tree.string_get(lookup(43),lookup(6)));
					
				}
			}
			
			// Fired once after the loop, so the JTable refreshes a single time for the whole
			// reload.
			tableModel.fireTableDataChanged();
		}		
		catch(Exception ex) {
			// An exception part way through leaves the rows added so far in the table, and no
			// change event is fired.
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean hasSelection()
	{
		try {
		
			int			row;
			
			row = tableWidget.getTable().getSelectedRow();
			
			// JTable reports -1 when nothing is selected. The upper bound also rejects an index
			// past the current row count.
			return (row >= 0 && row < dataTable.row_count());

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Also the result when the check throws.
		return false;			
	}
	
	public ArrayList<String> getSelectedNames()
	{
		try {
		
			ArrayList<String>			nameList;
			int[]						selectedRows;
			String						name;
			
			nameList = new ArrayList<String>();
			
			// Indices come from the JTable and are used directly as dataTable rows.
			selectedRows = tableWidget.getTable().getSelectedRows();
			
			if (selectedRows != null) {
			
				for (int i=0;i < selectedRows.length;++i) {
				
					name = dataTable.getString(selectedRows[i],nameColumn);
					
					nameList.add(name);
					
					// Each selected name is also printed to standard output after a fixed prefix
					// string.
					System.out.println(lookup(9)+name);
				}
			}
			
			return nameList;
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// If reading any row throws, the names already collected are dropped and an empty list is
		// returned.
		return new ArrayList<String>();
	}
	
	public String getSelectedName()
	{
		try {
		
			int					row;
			String				name;
		
			// Returns an empty string rather than null when no valid row is selected.
			if (!hasSelection())
				return "";
			
			// When several rows are selected, getSelectedRow gives only the first, so just one
			// name is returned.
			row = tableWidget.getTable().getSelectedRow();
			
			name = dataTable.getString(row,nameColumn);
			
			return name;
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return "";
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
	
	public void handleGenericObjectListener(Object source, Object value)
	{
	}



	/**
	 * Strings used by lookup, addressed only by array position.
	 */
	private static final String[]	LOOKUP = new String[]{	
		"~a?x",
		"tf+gih;cl",
		"KZL~i+VH[HXc>&[mIKe2M9\"0>$77q+p.84m|C",
		"KZL~d2p`F",
		"KZL~id6f?,",
		"KZL~h H!H8ka9`0&{)4#7",
		"KZL~h!J177d$7b>7'u/91l",
		"KZL~i+AdF",
		"IvIuf0T",
		"KZL~\"luXRcAtg&pq*[6Whv8na*=",
		"tb~xef+-]L",
		"KZL~}S8n\\>6Wq",
		"KZL~id6nT8k{{#53U>m;",
		"KZL~ci-^Qh^r=4h[aq!)5g`/r77]",
		"KZL~c31&nGM;5",
		"tb~yih",
		"KZL~\"luXRkbWn,q?sf*/=2k\"xF)$?m",
		"tb~|id",
		"KZL~lz0k/Mv{ds2r",
		"tb~vf!&RQ[",
		"\"fih\"Qw{gjL1",
		"tb~vi)-Goe",
		"KZL~c0S\":Xy8^`gO",
		"tb~zC0~",
		"KZL~h:__ap!V)",
		"KZL~i+VH[HXc>K",
		"tb~xfW.qwtmq_jVTI]'X5",
		"\\tb`0h,d",
		"IvK,g>tFS>`oaVS65%7_",
		"tb~|hq6b%YL",
		"KZL~d!ZooX)z6,]`TY",
		"tb~yC0qZ[",
		"tb~vdp;_WL",
		"tb~}h#w",
		"KZL~h4:o7jkn\"TB?v5h&~G",
		"tb~}w!])",
		"KZL~ktk]f]{q!",
		"KZL~h4$-4.>",
		"KZL~alV*Og;Q#\\d}Fs$)M5S*4Ebk?]~aC9>z>-M|b%nZgkc>9en",
		"IvK1m.zF*\".o(d\"'s",
		"\\tbWr$:,sZrf+pG!HN/gL(\\t\\",
		"IvK-k='F/9+g9!Gsi);R|mQ$3>$(pW(,",
		"tb~yFX*cG8/{5>bT3)5",
		"IvKXazcD4Gx+Et;OVi?GYneUV>1 nzF$c1>&>vl;{0-p\"*;9$9nG>8<8L%$\":",
	};
	/**
	 * Returns the interned entry at the given index; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String lookup(int i) { return LOOKUP[i].intern(); }
}
