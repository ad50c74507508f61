package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.PhaseStacker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	protected PhaseStacker stack=new PhaseStacker();

	protected Ensemble inputEnsemble=null;
	protected float[] buffer=null;

	protected LinearLayoutWidget editorPanel;
	protected JTextField firstValueField;
	protected JTextField secondValueField;
	protected JTextField countField;

	private static final String[] STRINGS;

	// Decodes the obfuscated string table
	static
	{
		String[] decoded=new String[19];
		int count=0;
		String encoded="";
		int encodedLength="".length();
		char partLength='\u0005';
		int position=-1;
		int key=41;
		boolean lastBlock=false;

		while(encodedLength>0)
		{
			position++;
			char[] chars=encoded.substring(position,position+partLength).toCharArray();

			for(int index=0;index<chars.length;index++)
			{
				int mask;
				switch(index%7)
				{
				case 0:
					mask=100; break;
				case 1:
					mask=30; break;
				case 2:
					mask=19; break;
				case 3:
					mask=9; break;
				case 4:
					mask=51; break;
				case 5:
					mask=62; break;
				default:
					mask=60; break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
			}

			decoded[count++]=(new String(chars)).intern();
			position+=partLength;

			if(position<encodedLength)
			{
				partLength=encoded.charAt(position);
				continue;
			}

			if(lastBlock)
				break;

			encoded="";
			encodedLength="".length();
			partLength='\u001a';
			position=-1;
			key=18;
			lastBlock=true;
		}

		STRINGS=decoded;
	}

	public StackWorker()
	{
		try
		{
			title=STRINGS[15];
			category=STRINGS[11];
			description=STRINGS[8];
			enabled=true;
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public String uniqueID()
	{
		return(STRINGS[17]);
	}

	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			applyEditorValues();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(editorPanel==null)
				return;

			applyEditorValues();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return(true);
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorPanel==null)
			{
				RefractionSession session=RefractionSession.getInstance();
				session.activate();
				editorPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

				int stackCountValue=parameters.int_get(STRINGS[7],2);
				double firstValue=parameters.double_get(STRINGS[4],48.0);
				double secondValue=parameters.double_get(STRINGS[14],16.0);

				firstValueField=new JTextField(Double.toString(firstValue));
				secondValueField=new JTextField(Double.toString(secondValue));
				countField=new JTextField(Integer.toString(stackCountValue));
				firstValueField.addActionListener(this);
				secondValueField.addActionListener(this);
				countField.addActionListener(this);

				GridLayoutWidget gridWidget=editorPanel.createGridLayoutWidget(3,0);
				int column=0;
				gridWidget.addSimple(column++,new JLabel(STRINGS[3]),firstValueField);
				gridWidget.addSimple(column++,new JLabel(STRINGS[1]),secondValueField);
				gridWidget.addSimple(column++,new JLabel(STRINGS[16]),countField);

				editorPanel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorPanel,-2,null,true);
			}
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
			throw exception;
		}

		return(editorPanel);
	}

	protected void applyEditorValues()
	{
		try
		{
			int stackCountValue=Tools_Widget.extractInteger(countField,1,1,10);
			parameters.int_put(STRINGS[7],stackCountValue);

			double firstValue=Tools_Widget.extractDouble(firstValueField,100.0,32.0,500.0);
			parameters.double_put(STRINGS[4],firstValue);

			double secondValue=Tools_Widget.extractDouble(secondValueField,8.0,4.0,64.0);
			parameters.double_put(STRINGS[14],secondValue);

			broadcast(this,STRINGS[9]);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public String getColumnName()
	{
		String result="";

		try
		{
			String filterName=parameters.string_get(STRINGS[13],"");
			result=STRINGS[12]+filterName;
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}

		return(result);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			applyEditorValues();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			applyEditorValues();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			this.inputEnsemble=ensemble;

			int stackCount=parameters.int_get(STRINGS[10],2);
			double window=parameters.double_get(STRINGS[6],48.0);
			double overlap=parameters.double_get(STRINGS[5],16.0);
			double firstPulseTime=parameters.double_get(STRINGS[18],0.0);

			overlap=Math.min(overlap,window/2.0);
			this.stack.stackEnsemble(ensemble,stackCount,(float)window,(float)overlap);
			this.stack.setFirstPulseTime(firstPulseTime);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
			workSucceeded=false;
			statusMessage=exception.getMessage();
		}
	}

	public int outputCount()
	{
		return(1);
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if(index==0)
				return(STRINGS[2]);

			return(STRINGS[0]);
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
	}

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if(index!=0)
				return(false);

			return(inputEnsemble!=null);
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if(index==0)
				return(this.inputEnsemble);

			return(null);
		}
		catch(Exception e)
		{
			throw wrap(e);
		}
	}

	private static Exception wrap(Exception exception)
	{
		return(exception);
	}
}
