package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.ActionOwner;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

public class TaskDialog extends JDialog implements ActionListener
  { private static String message;
    protected Timer timer = new Timer(1000, this);
    protected boolean cancelRequested = false;
    protected int tickCount = 0;

    protected TaskProgressPanel progressPanel;
    protected JButton closeButton;
    protected ActionOwner worker;

    public TaskDialog(ActionCallback actionCallback)
    { closeButton = new JButton(strings[6]);
      try
        {
    		this.getContentPane().setLayout(new BorderLayout());

    		// construct the ActionOwner
    		worker = new ActionOwner();

    		// construct the TaskProgressPanel
    		progressPanel = new TaskProgressPanel(worker);
    		this.getContentPane().add(progressPanel, strings[1]);

    		// Close Button (enabled only after worker completes)
    		LinearLayoutWidget bottomRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    		bottomRow.addStretch(10);
    		bottomRow.addComponent(closeButton, 0);
    		bottomRow.addStretch(10);
    		closeButton.setEnabled(false);
    		closeButton.addActionListener(this);
            this.getContentPane().add(bottomRow, strings[9]);

    		// use supplied ActionCallback (if specified), else the current "selected" ActionCallback from the RefractionSession
    		if (actionCallback == null)
    			actionCallback = RefractionSession.getInstance().getSelectedActionCallback();

    		// configure the worker thread
    		worker.setActionCallback(actionCallback);

            timer.start();

            // set the size based on the action's needs
            int sizeX = 700;
            int sizeY = 450 + 14 * actionCallback.getLineCount();
    		this.setSize(sizeX, sizeY);
    		this.setLocationRelativeTo(null);
    		String sessionTitle = RefractionSession.getInstance().getProjectName();
    		this.setTitle(strings[3] + sessionTitle);
    		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    		this.setModalityType(ModalityType.APPLICATION_MODAL);
    		this.setVisible(true);
    		requestFocus();
    	}
    	catch (Exception ex)
    	{ ExceptionMonitor.add(ex);	}
    }
    
    public TaskDialog(ActionCallback actionCallback, String finishMessage)
    { closeButton = new JButton(strings[4]);
      try
      { 
        this.getContentPane().setLayout(new BorderLayout());

        // construct the ActionOwner
        worker = new ActionOwner();

        // construct the TaskProgressPanel
        progressPanel = new TaskProgressPanel(worker);
        this.getContentPane().add(progressPanel, strings[8]);

        // Close Button (enabled only after worker completes)
        LinearLayoutWidget bottomRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        bottomRow.addStretch(10);
        bottomRow.addComponent(closeButton, 0);
        bottomRow.addStretch(10);
        closeButton.setEnabled(false);
        closeButton.addActionListener(this);
            this.getContentPane().add(bottomRow, strings[2]);

        // use supplied ActionCallback (if specified), else the current "selected" ActionCallback from the RefractionSession
        if (actionCallback == null)
          actionCallback = RefractionSession.getInstance().getSelectedActionCallback();

        // configure the worker thread
        worker.setActionCallback(actionCallback);

            timer.start();

            // set the size based on the action's needs
            int sizeX = 700;
            int sizeY = 450 + 14 * actionCallback.getLineCount();
        this.setSize(sizeX, sizeY);
        this.setLocationRelativeTo(null);
        this.setTitle(strings[7] + finishMessage);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        this.setVisible(true);
        requestFocus();
      }
      catch (Exception ex)
      { ExceptionMonitor.add(ex); }
    }

    public void actionPerformed(ActionEvent theEvent)
    { try
        {
    		if (theEvent.getSource() == timer)
    		{ tickCount++;
    		
    			// skip the first tick
    			if (tickCount <= 1)
    				return;

    			// on the first counted tick, hand control to the worker
    			if (!cancelRequested)
    	 		{ System.out.println(strings[5]);
    	 		  cancelRequested = true;
    	 		  worker.begin();
    	 		  return;
    	 		}

    	 		if (worker.isAlive())  // worker still busy, so refresh progress
    	 		{ progressPanel.refresh();
    	 		  return;
    	 		}

                if (worker.isFinished())  // worker is done
                { System.out.println(strings[0]);

                  progressPanel.refresh();  // do one more update of the progress panel

                  // stop the timer so that it doesn't continue to loop
                  timer.stop();

                  closeButton.setEnabled(true);
                  return;
                }
    		}

    		if (theEvent.getSource() != closeButton)
    		  return;

    		// close button was clicked, so kill the entire dialog
    		this.dispose();
        }
        catch (Exception ex)
        {	ExceptionMonitor.add(ex);  }
    }

    public static void setMessage(String newMessage)
    { message = newMessage; }

    public static String getMessage()
    {	return message; }
    
    private static final String[] strings;

    // unpacks the string table: each part holds length-prefixed segments, XOR-ed with the part's key and a 7-value mask
    static
    { setMessage(null);
      String[] decoded = new String[10];
      int count = 0;
      String[] packed = { "", "" };
      int[] segmentLengths = { 28, 6 };
      int[] keys = { 122, 116 };
      int[] mask = { 87, 125, 44, 83, 27, 116, 58 };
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
          len = data.charAt(pos);
          pos++;
        }
      }
      strings = decoded;
    }
}
