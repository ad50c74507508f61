package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionEventType;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class RefractionEventPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener,ItemListener
{
	
	protected LinearLayoutWidget layout;
	protected SliderWidget offsetSlider;
	protected JComboBox<String> eventCombo;
	protected JButton actionButton;
	protected Ensemble inputEnsemble = null;
	protected float[] sampleBuffer = null;
	protected String caption;
	
	public RefractionEventPickerWorker()
	{
		super();
		caption = strings[18];
		try
		{
			enabled = true;
			title = strings[13];
			category = strings[16];
			description = strings[14];
			visible = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}	
	}
	
	@Override
	public String uniqueID()
	{
		return strings[10];
	}
	
	public void handleParameterWidgetChanged(Object source) 
	{
		try
		{
			saveParameters(true);
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if(layout == null)return;
			saveParameters(false);
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception 
	{
		int[] flags = PickerControl.flags();
		try
		{
			if(layout == null)
			{ 
				RefractionSession session = RefractionSession.getInstance();
				boolean windowMode = session.isWindowMode();
				layout = new LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, null);
				{
					JLabel label = new JLabel(strings[7]);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					layout.addComponent(label, 0);
				}
				String referenceType = parameters.string_get(strings[0],RefractionEventType.Peak.name());
				double offset = parameters.double_get(strings[5],0);
				
				offsetSlider = new SliderWidget(this,null,strings[17],0,offset,-200.0,200.0);
				offsetSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
				layout.addComponent(offsetSlider, 0);
				
				eventCombo = new JComboBox<String>();
				eventCombo.addItem(RefractionEventType.Peak.name());
				eventCombo.addItem(RefractionEventType.Trough.name());
				eventCombo.addItem(RefractionEventType.NoEvent.name());
				// a selection only ends the search while the control flags are set
				boolean chosen = false;
				if(referenceType.equalsIgnoreCase(RefractionEventType.Peak.name()))
				{
					eventCombo.setSelectedIndex(0);
					chosen = flags != null;
				}
				if(!chosen && referenceType.equalsIgnoreCase(RefractionEventType.Trough.name()))
				{
					eventCombo.setSelectedIndex(1);
					chosen = flags != null;
				}
				if(!chosen)eventCombo.setSelectedIndex(2);
				eventCombo.addItemListener(this);	
		
				int row = 0;
				GridLayoutWidget current = layout.createGridLayoutWidget(3, 0);
				current.addSimple(row++,new JLabel(strings[0]),eventCombo);
				layout.createGapLabel(20);
				{
					String buttonString = "";
					if(windowMode)
					{
						buttonString = strings[20];
						if(flags == null)
						{
							buttonString = strings[9];
						}
					}
					else
					{
						buttonString = strings[9];
					}
					this.actionButton = layout.createButton(buttonString, this,0);
				}
				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
			return layout;
		}
		catch(Exception e) 
		{
			ExceptionMonitor.add(e);
			throw e;
		}
		
	}
	
	public void resetState()
	{
		
	}
	
	protected void saveParameters(boolean sendMessage)
	{
		try
		{
			ParameterTree tree = this.parameters;
			tree.double_put(strings[5], offsetSlider.getDoubleValue());
			this.parameters.string_put(strings[0],(String)eventCombo.getSelectedItem());
			
			if(sendMessage)this.broadcast(this,strings[3]);
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String getColumnName()
	{
		try
		{
			String result = "";
			String name = parameters.string_get(strings[4], "");
			result = strings[19]+name;
			return result;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return "";
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			saveParameters(true);
		}
		catch(Exception except)
		{
			ExceptionMonitor.add(except);
		}
	}

	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			if(actionButton == e.getSource())
			{
				this.broadcast(this,strings[12]);
			}
			else
			{
				saveParameters(true);	
			}
		}
		catch(Exception except)
		{
			ExceptionMonitor.add(except);
		}
	}
	
	protected void work(Ensemble ensemble) throws Exception
	{		
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			session.isWindowMode();
			inputEnsemble = ensemble;
			double offset = parameters.double_get(strings[2], 0);
			String referenceType = parameters.string_get(strings[11], RefractionEventType.Peak.name());
			RefractionEventType event = RefractionEventType.Peak;
			
			if(inputEnsemble.dictionary().containsEntry(strings[15], strings[1]))
			{
				if(referenceType.equalsIgnoreCase(RefractionEventType.Peak.name()))event = RefractionEventType.Peak;
				else if(referenceType.equalsIgnoreCase(RefractionEventType.Trough.name()))event = RefractionEventType.Trough;
				else if(referenceType.equalsIgnoreCase(RefractionEventType.NoEvent.name()))event = RefractionEventType.NoEvent;
				EnsemblePicks.applyReferenceEvent(ensemble, event, (float)offset);
			}
			else
			{
				workSucceeded = false;
				statusMessage = strings[21];
			}
			
		}
		catch(Exception except)
		{
			ExceptionMonitor.add(except);
			workSucceeded = false;
			statusMessage = except.getMessage();
		}
	}

	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if(index != 0)return false;
			if(inputEnsemble != null)return true;
			else return false;
		}
		catch(Exception e)
		{
			throw wrapException(e);
		}
	}
	
	public String outputName(int index) throws Exception 
	{
		try
		{
			if(index == 0)
			{
				return strings[6];
			}
			else
			{
				return strings[8];
			}
		} 
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}
	
	@Override
	public Ensemble output(int output) throws Exception
	{
		try
		{
			if(output == 0)
			{
				return inputEnsemble;
			}
			else
			{
				return null;
			}
		} 
		catch (Exception e)
		{
			throw wrapException(e);
		}
	}
	
	public void reloadEditorWidgetFromParams() 
	{
		
	}
	
	private static Exception wrapException(Exception e)
	{
		return e;
	}
	
	private final static String[] strings;
	
	// Decodes the string table.
	static
	{
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0005';
		int position = -1;
		outer:
		while (true)
		{
			if (dataLength == 0) { strings = decoded; break outer; }
			int key = 48;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charIndex = 0;
				while (true)
				{
					if (chars.length <= charIndex)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = ""
										.length();
								chunkLength = '%';
								position = -1;
								break;
						}
						key = 73;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char current = chars[charIndex];
					int mask;
					switch (charIndex % 7)
					{
						case 0:
							mask = 31;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 46;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 66;
							break;
						case 5:
							mask = 120;
							break;
						default:
							mask = 69;
							break;
					}
					chars[charIndex] = (char) (current ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
}
