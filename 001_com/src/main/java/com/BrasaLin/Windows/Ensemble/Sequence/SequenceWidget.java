/*
 * Shows an ensemble sequence as a vertical split pane. The top half holds the worker list beside a
 * column of menu and control buttons, and the bottom half holds the selected worker's editor
 * widget or an empty placeholder. Button clicks and menu picks call methods on the shared
 * EnsembleWorker_Sequence. The sequence reports its changes back through
 * handleGenericObjectListener, which reads its change flags to enable buttons by position and swap
 * the bottom component. The label strings come from a static table that is decoded once, when the
 * class is initialized.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as its own listener for four sources: list selection (valueChanged), button clicks
 * (actionPerformed), menu picks (onWorkerSelected) and sequence notifications
 * (handleGenericObjectListener).
 */
public class SequenceWidget extends JSplitPane 
implements ListSelectionListener, ActionListener, WorkerMenuButton.WorkerSelectListener, GenericObjectListener.Listener
{
	/**
	 * The sequence being edited; every button delegates to it, and the widget reads its selected
	 * index and change flags to decide what to show.
	 */
	protected EnsembleWorker_Sequence    sequence;
	/**
	 * Created in buildList and null until then, so disableControls must not run before buildList
	 * has succeeded.
	 */
	protected JButton                    upButton, downButton, toggleButton, deleteButton, deleteAllButton;
	protected WorkerListWidget           listWidget;
	protected WorkerMenuButton           controls;
	protected JPanel                     emptyPanel;
	
    public SequenceWidget(EnsembleWorker_Sequence sequence)
    {
        // The top is the list with its controls, and the bottom is the editor area.
        super(JSplitPane.VERTICAL_SPLIT);

        // Created before the try block so it exists even if the rest of the setup throws.
        emptyPanel = new JPanel();
        
        try
        {
            // Store sequence
            
            this.sequence = sequence;
            // Registering here routes this sequence's notifications to
            // handleGenericObjectListener.
            sequence.addListener(this);

            // Add list
            
            setTopComponent(buildList());
            
            // Add bottom
            
            emptyPanel.setMinimumSize(new Dimension(300, 300));
            setBottomComponent(emptyPanel);
            
            // Runs after buildList because it uses the buttons; it also replaces the emptyPanel
            // just set with a blank JLabel.
            disableControls();
        }
        catch (Exception ex)
        {
            // Errors are logged, not rethrown, so construction always completes, possibly with
            // fields left null.
            ExceptionMonitor.add(ex);
        }
    }
    
    public void toggleUnlocked()
    {
        try
        {
            sequence.toggle_unlocked();
            // The list is refreshed directly after the toggle.
            listWidget.refresh();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void toggleSelection()
    {
        try
        {
            // Toggle selection of current worker
            
            sequence.toggleSelected();
            
            // Update controls
            
            EnsembleWorker_Base worker = sequence.getSelectedWorker();
            // The check is needed because no worker may be selected; it is the same step that
            // actionPerformed runs for the toggle button.
            if (worker != null)
                updateToggleButton(worker);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JComponent buildList()
    {
        try
        {
            LinearLayoutWidget list = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            
            // Add list of selected workers
            
            listWidget = new WorkerListWidget(sequence);
            // The list is added with 10 while the control column is created with 0.
            list.addComponent(listWidget, 10);
            
            // Add vertical layout for controls
            
            LinearLayoutWidget vertical = list.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null, 0);
            
            //   Add menu button for adding workers to the sequence
            
            boolean interactive = sequence.getType() == EnsembleWorker_Sequence.SequenceType.Interactive;
            // Passing this as the listener sends each worker picked from the menu to
            // onWorkerSelected.
            controls = new WorkerMenuButton(sequence, interactive, this);
            vertical.addComponent(controls, 0);
            
            // Add buttons for moving and toggling applets
            
            vertical.addStretch(10);

            // Each button gets this widget, and actionPerformed tells the buttons apart by object
            // identity; the tooltip text comes from the labels table.
            upButton = ToolButtonFactory.createButton(vertical, ButtonDirection.Up, labels[3], this);
            downButton = ToolButtonFactory.createButton(vertical, ButtonDirection.Down, labels[1], this);
            toggleButton = ToolButtonFactory.createButton(vertical, ButtonDirection.Toggle_OnState, labels[6], this);

            // Add buttons for deleting applets
            
            vertical.addStretch(10);
            
            deleteButton = ToolButtonFactory.createButton(vertical, ButtonDirection.Delete, labels[4], this);
            deleteAllButton = ToolButtonFactory.createButton(vertical, ButtonDirection.DeleteAll, labels[0], this);

            // Return panel
            
            return list;        
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            // On failure null is returned and passed straight to setTopComponent.
            return null;
        }
    }
    
	/**
	 * Notifications from any other transmitter are ignored; the list-changed branch runs before
	 * the selection-changed branch, and both branches may run for one message.
	 */
	public void handleGenericObjectListener(Object transmitter, Object msg)
	{
        String[] edlabels = SequenceEditorWidget.getSharedLabels();
        
        try
        {
            if (transmitter != sequence)
                return;
            
            // Starts from a disabled state so that buttons enabled for a worker that has since
            // been removed do not stay enabled.
            if (sequence.changeFlags.listChanged)
            {
                // Disable controls
                
                disableControls();
                
                if (sequence.size() < 1)
                    return;
                
                int index = sequence.getSelectedIndex();

                // An index of -1 or one past the end leaves every control disabled and the blank
                // bottom in place.
                if ((index < 0) || (index >= sequence.size()))
                    return;
                
                // Enable controls
                
                upButton.setEnabled(index >= 1);
                // For example, with size 3, index 0 enables only down, index 2 enables only up,
                // and index 1 enables both.
                downButton.setEnabled(index < (sequence.size() - 1));
                deleteButton.setEnabled(true);
                
                toggleButton.setEnabled(true);
                
                // Get selected worker
                
                EnsembleWorker_Base worker = sequence.worker(index);
                
                // Show selected worker
                
                if (worker.hasEditorWidget())
                {
                    RefractionSession session = RefractionSession.getInstance();
                    // The session is attached to the worker before its editor widget is fetched.
                    worker.setRefractionStaticsProject(session);
                    
                    JComponent widget = worker.editorWidget();
                    
                    // Returning early when the widget is already shown also skips
                    // updateToggleButton and the selection-changed branch.
                    if (getBottomComponent() == widget)
                        return;
                    
                    widget.setMinimumSize(new Dimension(300, 300));
                    setBottomComponent(widget);
                    if (edlabels == null)
                        setBottomComponent(emptyPanel);
                }
                else
                    setBottomComponent(emptyPanel);
                
                // Update toggle button
                
                updateToggleButton(worker);
            }
            
            // Unlike the list branch, this one does not disable the controls first, so earlier
            // enabled states carry over until they are overwritten.
            if (sequence.changeFlags.selectionChanged)
            {
                int index = sequence.getSelectedIndex();

                if ((index < 0) || (index >= sequence.size()))
                    return;
                
                // Enable controls
                
                upButton.setEnabled(index >= 1);
                downButton.setEnabled(index < (sequence.size() - 1));
                deleteButton.setEnabled(true);
                
                toggleButton.setEnabled(true);
                
                // Get selected worker
                
                EnsembleWorker_Base worker = sequence.worker(index);
                
                // Show selected worker
                
                if (worker.hasEditorWidget())
                {
                    RefractionSession session = RefractionSession.getInstance();
                    worker.setRefractionStaticsProject(session);
                    
                    JComponent widget = worker.editorWidget();
                    
                    if (getBottomComponent() == widget)
                        return;
                    
                    widget.setMinimumSize(new Dimension(300, 300));
                    setBottomComponent(widget);
                    if (edlabels == null)
                        setBottomComponent(emptyPanel);
                }
                else
                    setBottomComponent(emptyPanel);
                
                // Update toggle button
                
                updateToggleButton(worker);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
	}

    /**
     * The picked worker is appended to the sequence; the list and buttons are not touched here.
     */
    @Override
    public void onWorkerSelected(EnsembleWorker_Base worker) 
    {
        try
        {
            // Add worker to sequence
            
            sequence.add(worker);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) 
    {
        try
        {
            // Toggle state of current worker
            
            if (evt.getSource() == toggleButton)
            {
                // Toggle selection of current worker
                
                sequence.toggleSelected();
                
                // Update controls
                
                EnsembleWorker_Base worker = sequence.getSelectedWorker();
                if (worker != null)
                    updateToggleButton(worker);
            }
            
            // Move selected applet later
            
            else if (evt.getSource() == downButton)
            {
                // Swaps the selected worker with its next neighbour; handling the reordered list
                // is left to the notification path.
                sequence.moveLater();
            }
            
            // Move selected applet earlier
            
            else if (evt.getSource() == upButton)
            {
                sequence.moveEarlier();
            }
            
            // Delete selected applet
            
            else if (evt.getSource() == deleteButton)
            {
                sequence.remove();
            }
            
            // Delete all applets
            
            else if (evt.getSource() == deleteAllButton)
            {
                sequence.clear();
                // Disabled directly after clearing, leaving only the menu and the delete-all
                // button active.
                disableControls();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Never disables deleteAllButton, and each call installs a new blank JLabel as the bottom
     * component.
     */
    protected void disableControls()
    {
        try
        {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            deleteButton.setEnabled(false);
            toggleButton.setEnabled(false);
            
            setBottomComponent(new JLabel());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void updateToggleButton(EnsembleWorker_Base worker)
    {
        String[] edlabels = SequenceEditorWidget.getSharedLabels();
        
        try
        {
            // An enabled worker gets the on icon and the labels[2] tooltip; otherwise the off icon
            // and the labels[5] tooltip are set.
            if (worker.enabled)
            {
                toggleButton.setIcon(ToolButtonFactory.onStateIcon());
                toggleButton.setToolTipText(labels[2]);
                if (edlabels != null)
                    return;
            }
            
            toggleButton.setIcon(ToolButtonFactory.offStateIcon());
            toggleButton.setToolTipText(labels[5]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) 
    {
        try
        {
            // Skips the intermediate events fired while a selection drag is still in progress.
            if (event.getValueIsAdjusting())
                return;
            
System.out.println(labels[7]);

            // Disable controls
            
            disableControls();
            
            if (sequence.size() < 1)
                return;
            
            // Works on the first worker rather than the sequence's selected index, so up always
            // stays disabled and down is enabled only when size is more than 1.
            int index = 0;

            if ((index < 0) || (index >= sequence.size()))
                return;
            
            // Enable controls
            
            upButton.setEnabled(index >= 1);
            downButton.setEnabled(index < (sequence.size() - 1));
            deleteButton.setEnabled(true);
            
            toggleButton.setEnabled(true);
            
            // Get selected worker
            
            EnsembleWorker_Base worker = sequence.worker(index);
            
            // Show selected worker
            
            if (worker.hasEditorWidget())
                setBottomComponent(worker.editorWidget());
            
            // Update toggle button
            
            updateToggleButton(worker);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Filled by the static block at class initialization, so the table is ready before any
     * constructor calls buildList.
     */
    private static final String[] labels;
    static {
    	// Decode the label strings from two length-prefixed encoded blocks
    	String[] parts = new String[8];
    	// Index of the next free slot in parts; it grows by one for each decoded segment.
    	int counter = 0;
    	String data = "";
    	int length = data.length();
    	// Length of the segment to decode next; later segment lengths are read from the data
    	// itself.
    	char segmentSize = 16;
    	// Starts at -1 so that the first point++ lands on index 0.
    	int point = -1;
    	// Block-wide key, combined with a per-position key for each character.
    	int mask = 14;
    	boolean secondData = false;
    
    	while (length > 0) {
    		point++;
    		// The point++ above steps past the length character that comes before each later
    		// segment.
    		char[] characters = data.substring(point, point + segmentSize).toCharArray();
    		for (int position = 0; position < characters.length; position++) {
    			int chmask;
    			// The per-position key repeats every 7 characters.
    			switch (position % 7) {
    			case 0: chmask = 3; break;
    			case 1: chmask = 14; break;
    			case 2: chmask = 67; break;
    			case 3: chmask = 51; break;
    			case 4: chmask = 37; break;
    			case 5: chmask = 82; break;
    			default: chmask = 119; break;
    			}
    			// XOR with mask ^ chmask; for example, in the first block position 2 uses 14 ^ 67
    			// = 77, and XOR with the same value undoes itself.
    			characters[position] = (char) (characters[position] ^ (mask ^ chmask));
    		}
    		// Interned so that equal label strings share one instance.
    		parts[counter++] = new String(characters).intern();
    		// After a segment, the next character gives the length of the following segment; for
    		// example, a 16-character segment at 0..15 leaves point at 16, whose character sets
    		// segmentSize, and the next pass starts at 17.
    		if ((point += segmentSize) < length) {
    			segmentSize = data.charAt(point);
    			continue;
    		}
    		// The loop ends once the second block is also exhausted.
    		if (secondData)
    			break;
    		// Switch to the second encoded block
    		secondData = true;
    		data = "";
    		length = data.length();
    		// The second block has its own first segment size and key, so its position 0 uses 76 ^
    		// 3 = 79.
    		segmentSize = 13;
    		point = -1;
    		mask = 76;
    	}
    	// The table holds 8 slots, and the class reads indexes 0 through 7.
    	labels = parts;
    }
}
