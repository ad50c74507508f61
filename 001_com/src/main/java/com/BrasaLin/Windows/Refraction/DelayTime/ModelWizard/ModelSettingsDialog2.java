package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ModelSettingsDialog2 extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	Boolean result = false;
	DelayModelPage panel;
	DelayTimeModel model;
	LinearLayoutWidget buttonRow;
	LinearLayoutWidget bottomRow;
	JButton okButton;
	JButton cancelButton;
	
	public ModelSettingsDialog2(TraceDataModel data, DelayModel collection)
	{
		super();
		
		try {

			getContentPane().setLayout(new BorderLayout());		 
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(800, 300);
			setLocationRelativeTo(null);
			
			// Title names the group label and the data
			DelayAnchor group = data.getGroup();
			String grp = group.getLabel();
			String trc = data.toString();			
			String title = labels[0] + grp + labels[3] + trc;
			setTitle(title);
			
			// Create model
			model = new DelayTimeModel();

 	    	// Create dialog by placing widgets on the screen
 	        panel = new DelayModelPage(model, collection);
 	        getContentPane().add(panel, labels[6]);

 	        buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
 	       	okButton = buttonRow.createButton(labels[5], this, 3);    			
 	       	cancelButton = buttonRow.createButton(labels[4], this, 3);
 	        getContentPane().add(buttonRow, labels[1]);

 	        bottomRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
 	        getContentPane().add(bottomRow, labels[2]);
			
		} catch (Exception e) {
            ExceptionMonitor.add(e);
        }
	}
	
	public double getDelay()
	{
		double v = 0.0;
		
		return v;
	}
	
	public DelayTimeModel getModel()
	{
		return model;
	}
	
	public void showDialog()
	{
		try
		{
			setVisible(true);
			this.requestFocus();
		}
		catch( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	public Boolean getResult()
	{
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == okButton)
			{											
				panel.onLeave();

				result = true;
				this.dispose();
			}
			if (e.getSource() == cancelButton)
			{
				result = false;
				this.dispose();
			}	
		} catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object newValue)
	{
	}
	
    private static final String[] labels = new String[7];

    static
    {
        int next = unpack(labels, 0, "", '\u0007', 99);
        unpack(labels, next, "", '\u0002', 30);
    }

    // Packed strings: every entry after the first is preceded by a char holding its length
    private static int unpack(String[] out, int index, String packed, int length, int key)
    {
        int pos = 0;
        if (packed.length() == 0) return index;
        while (true)
        {
            out[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) return index;
            length = packed.charAt(pos++);
        }
    }

    private static String decode(String str, int key) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        for(int i=0;i<len;i++) {
           switch(i % 7) {
           case 1: chars[i] ^= (key^87); continue;
           case 2:    chars[i] ^= (key^22); continue;
           case 3:    chars[i] ^= (key^81); continue;
           case 4:    chars[i] ^= (key^18); continue;
           case 5:    chars[i] ^= (key^25); continue;
           case 0:    chars[i] ^= (key^116); continue;
           default:   chars[i] ^= (key^113); continue;
           }
        }
        return new String(chars).intern();
      }
    
}
