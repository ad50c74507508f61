/*
 * Shows the live state of an ActionOwner worker: a table bound to the worker's table model, five
 * text labels, and a progress bar scaled in tenths of a percent. The Cancel and Close buttons only
 * forward to worker.cancel() and worker.close(). Nothing updates by itself: the owner must call
 * refresh() periodically. TaskDialog does this on each timer tick while the worker is alive, and
 * once more after it finishes. Each refresh pulls pending messages and percent changes from the
 * worker's ProgressTracker.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionOwner;
import com.BrasaLin.Action.ProgressTracker;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class TaskProgressPanel extends LinearLayoutWidget implements ActionListener
  { protected TableWidget table = new TableWidget();
    /**
     * Its range is set to 0..1000 in the constructor, so one unit is a tenth of a percent.
     */
    protected JProgressBar progressBar = new JProgressBar();
	  protected JLabel messageLabel = new JLabel( "", JLabel.CENTER );
	  protected JLabel pathLabel = new JLabel( "", JLabel.CENTER );
	  protected JLabel fileLabel = new JLabel( "", JLabel.CENTER );
	  protected JLabel statusLabel = new JLabel( "", JLabel.CENTER );
	  protected JLabel elapsedLabel = new JLabel( "", JLabel.CENTER );
	  protected JButton cancelButton = new JButton(strings[4]);
	  protected JButton closeButton = new JButton(strings[7]);
	  /**
	   * Makes the finished-state reset in refresh() run only once, however often refresh() is
	   * called afterwards.
	   */
	  protected boolean stateReported = false;

	  protected ActionOwner worker;

	  public TaskProgressPanel(ActionOwner forWorker)
	  { super(LinearLayoutWidget.Direction.Vertical, 3, null);
	    try
          {
          	worker = forWorker;
          	addComponent(table, 10);
            // The panel and the worker share this model, so later fireTableDataChanged calls on it
            // redraw this table.
            table.getTable().setModel(worker.getTableModel());  // tell the table to display the data in the supplied worker's tableModel
      		TableColumnModel columnModel = table.getTable().getColumnModel();
      		table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      		// The column indices come from the worker. An index outside the model's columns
      		// throws, and the catch below then skips the rest of the layout.
      		columnModel.getColumn(worker.firstWideColumn).setMinWidth(180);
      		columnModel.getColumn(worker.secondWideColumn).setMinWidth(180);
      		columnModel.getColumn(worker.mediumColumn).setMinWidth(130);
      		columnModel.getColumn(worker.narrowColumn).setMinWidth(80);
      		
      		messageLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      		messageLabel.setForeground( Color.blue );
	        progressBar.setMinimum(0);
	        progressBar.setMaximum(1000);
	        progressBar.setStringPainted(true);

		    // Each row puts a caption in column 0 and its value component in column 1.
		    GridLayoutWidget gl = createGridLayoutWidget(3, null, 0);
		    int row = 0;
		    gl.createLabel(strings[6], row, 0, 3, 4);
		    gl.addComponent(messageLabel, row,  1, 1.0, 10);
		    row++;
	        gl.createLabel(strings[1], row, 0, 3, 4);
		    gl.addComponent(pathLabel, row,  1, 1.0, 10);
		    row++;
	        gl.createLabel(strings[3], row, 0, 3, 4);
		    gl.addComponent(fileLabel, row,  1, 1.0, 10);
		    row++;
     	    gl.createLabel(strings[8], row, 0, 3, 4);
		    gl.addComponent(statusLabel, row,  1, 1.0, 10);
		    row++;
     	    gl.createLabel(strings[9], row, 0, 3, 4);
		    gl.addComponent(elapsedLabel, row,  1, 1.0, 10);
		    row++;
            gl.createLabel(strings[2], row, 0, 3, 4);
		    gl.addComponent(progressBar, row,  1, 1.0, 10);
		    row++;
		    // This runs after every row is added, so the font change reaches all captions and
		    // values.
		    Tools_FontChanger.changeSizeOfFont(gl, 2, null, true);

			// Cancel Button
		    cancelButton.addActionListener(this);
			// Close Button
		    closeButton.addActionListener(this);
            LinearLayoutWidget bottomRow = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            bottomRow.addComponent(cancelButton, 0);
            bottomRow.addComponent(closeButton, 0);
            // The trailing stretch keeps both buttons packed to the left.
            bottomRow.addStretch(10);
          }
          catch (Exception ex)
          {	ExceptionMonitor.add(ex);	}
    }
	
    public void actionPerformed(ActionEvent actionEvent)
    { try
    	{
	        if (actionEvent.getSource() == cancelButton)
	        { worker.cancel(); }
	        else if (actionEvent.getSource() == closeButton)
	        {
	        	worker.close();
	        }
        }
        catch (Exception ex)
        {	ExceptionMonitor.add(ex);  }
	}
		
          // caller should call this function about once per second 
    public void refresh()
    { try
	      { // update the main variables
    		  	ProgressTracker progressTracker = worker.getProgressTracker();

    	 		// Both buttons are usable only while the worker thread is running.
    	 		cancelButton.setEnabled(worker.isAlive());
    	 		closeButton.setEnabled(worker.isAlive());
  				// if worker is cancelled, refresh table of action status's
  				if (progressTracker.isCancelRequested())
  				{ worker.getTableModel().fireTableDataChanged();
  				  // Clearing the flag means each cancel request triggers only one table redraw.
  				  progressTracker.setCancelRequested(false);
  				}

  				if (worker.isAlive())
  				{ if (progressTracker.hasMessage(0))
                   	messageLabel.setText(progressTracker.takeMessage(0));
                  if (progressTracker.hasMessage(2))
                   	pathLabel.setText(progressTracker.takeMessage(2));
                  if (progressTracker.hasMessage(3))
                   	fileLabel.setText(progressTracker.takeMessage(3));

                    statusLabel.setText(progressTracker.getTimeAndMemoryMessage());
                    elapsedLabel.setText(progressTracker.getEstimatedTimeRemaining());

                    if (progressTracker.isPercentChanged())
                    { int percentProgress = (int)(10.0*progressTracker.consumePercentDone());  // tenths of a percent
                  		// The clamp keeps the value within the bar's 0..1000 range even if the
                  		// tracker reports outside 0..100.
                  		percentProgress = Math.max(0, Math.min(1000, percentProgress));
                  		progressBar.setValue(percentProgress);
                  		// The label is built from the clamped value, so 456 shows as "45.6".
                  		String shortenedFraction1000 = Double.toString(percentProgress/10.0)+"";
                  		progressBar.setString(shortenedFraction1000);
                  	}
                }
                else if (worker.isFinished())
                { if (stateReported)
                    return;

                  stateReported = true;

                  // The worker exposes a Thread.State, and its name is printed along with a table
                  // string.
                  Thread.State state = worker.getState();
                  System.out.println(strings[5]+state.name());

                  progressBar.setValue(0);
                  pathLabel.setText("");
                  fileLabel.setText("");
                  statusLabel.setText("");
                  messageLabel.setText(strings[0]);

                  worker.getTableModel().fireTableDataChanged();
                }
          }
          catch (Exception ex)
          {	ExceptionMonitor.add(ex);	}
  	}
    
    private static final String[] strings;

    // unpacks the string table: each part holds length-prefixed segments, XOR-ed with the part's key and a 7-value mask
    static
    { String[] decoded = new String[10];
      int count = 0;
      String[] packed = { "", "" };
      int[] segmentLengths = { 10, 13 };
      int[] keys = { 80, 88 };
      int[] mask = { 52, 23, 112, 59, 11, 14, 57 };
      // Each part is a run of segments. The first segment's length comes from segmentLengths, and
      // every character is XOR-ed with the part's key and mask[n % 7]. Results are interned and
      // stored in order.
      for (int part = 0; part < packed.length; part++)
      { String data = packed[part];
        int pos = 0;
        int len = segmentLengths[part];
        while (data.length() > 0)
        { char[] chars = data.substring(pos, pos + len).toCharArray();
          for (int n = 0; n < chars.length; n++)
            chars[n] ^= keys[part] ^ mask[n % 7];
          decoded[count++] = new String(chars).intern();
          pos += len;
          if (pos >= data.length())
            break;
          // The character after a segment gives the next segment's length, and pos then skips past
          // it.
          len = data.charAt(pos);
          pos++;
        }
      }
      strings = decoded;
    }
}
