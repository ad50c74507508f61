/*
 * Band-filters every trace of an ensemble in place, with a user editor for the settings. The
 * constructor chains secondaryFilter into primaryFilter as its stage, so setting cutoff and order
 * on secondaryFilter and length on primaryFilter configures the one filter chain applied per
 * trace. work reads the window, order and slider values from parameters before touching any trace,
 * then runs each trace's samples through a shared buffer and writes them back into the same trace,
 * returning the input ensemble as output 0. The editor's slider and text fields feed
 * storeParameters, and the static running flag lets other code end the trace loop early.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Math.Filter.ButterworthFilter;
import com.BrasaLin.Math.Filter.FilterStage;

public class	TraceFilterWorker
		extends			EnsembleWorker_Base
		implements		IParameterWidgetListener, ActionListener
	{
	public			TraceFilterWorker()
	{
		try
		{
			title			= texts[5];
			category		= texts[2];
			description		= texts[4];
			// Chaining here, once per instance, means work only has to call apply on
			// primaryFilter.
			primaryFilter	.setStage(secondaryFilter);
			enabled			= true;
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public String		uniqueID()
	{
		return	texts		[9];
	}

	public void		handleParameterWidgetChanged(Object	o)
	{
		try
		{
			storeParameters(true);
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void		actionPerformed(ActionEvent	e)
	{
		try
		{
			// Both fields route to the same store call; the source check ignores events from
			// anything else this object listens to.
			try	{if(e.getSource()==windowField)		{storeParameters(true);}}	catch(Exception	e8)	{throw(e8);}
			try	{if(e.getSource()==orderField)		{storeParameters(true);}}	catch(Exception	e6)	{throw(e6);}
		}
		catch(Exception	e5)
		{
			ExceptionMonitor.add(e5);
		}
	}

	/**
	 * Passing changed as false stores values without broadcasting, which is how
	 * getParametersFromWidget refreshes parameters quietly.
	 */
	protected void	storeParameters(boolean	changed)
	{
		try
		{
			// The fields and slider exist only after editorWidget has run, so reading them earlier
			// would dereference null.
			if(editorLayout==null)
			{
				return;
			}

			int		window		=Tools_Widget.extractInteger	(windowField,	21,11,121);
			parameters.int_put			(texts[10],		window);
			
			int		order		=Tools_Widget.extractInteger	(orderField,	4,1,20);
			try
			{
					parameters.int_put			(texts[11],		order);
					parameters.double_put		(texts[12],		slider		.getDoubleValue());
				// The broadcast comes after all three puts, so listeners see a consistent set of
				// values.
				if(changed)
				{
					broadcast(this,texts[6]);
				}
			}
			catch(Exception	e)
			{
				throw(e);
			}
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void		getParametersFromWidget()
	{
		try
		{
			if(editorLayout==null)
			{
				return;
			}

			storeParameters(false);
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean			hasEditorWidget()
	{
		return	true;
	}

	public JComponent		editorWidget()	throws Exception
	{
		try
		{
			// Built once and cached; later calls return the same component with its widgets and
			// listeners intact.
			if(editorLayout==null)
			{
				editorLayout	=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,	null);
					// The defaults 35.0, 21 and 4 are the same ones work falls back to when a key
					// is missing.
					double	sliderValue	=parameters.double_get(texts[14], 35.0);
					slider	=new SliderWidget(this, null, texts[3], 0, sliderValue, 1.0, 100.0);
						slider				.setRangeLocked(false);
					Tools_FontChanger.changeSizeOfFont(slider,	-1,	null,	true);
				editorLayout	.addComponent(slider, 0);

				GridLayoutWidget	grid	=editorLayout.createGridLayoutWidget(3, 0);
					int				window	=parameters		.int_get(texts[7], 21);
					int				order	=parameters		.int_get(texts[0], 4);
					windowField	=new JTextField(Integer.toString(window));
					orderField	=new JTextField(Integer.toString(order));
					// Listeners fire on Enter in a field, which then stores the typed value
					// through actionPerformed.
					windowField	.addActionListener(this);
					orderField	.addActionListener(this);
				grid			.addSimple(0,	new JLabel(texts[15]),windowField);
				grid			.addSimple(1,	new JLabel(texts[8]),orderField);
					editorLayout.addStretch(10);
			}
		
			return	editorLayout;
		}
		catch(Exception	e)
		{
			ExceptionMonitor	.add(e);
			throw(e);
		}
	}

	public void		reloadEditorWidgetFromParams()
	{
	}

		/**
		 * These three setters write the same keys work reads, so a value set here takes effect on
		 * the next work call without the editor.
		 */
		public void		setSliderValue(double	value)
		{
			try
			{
				parameters.double_put(texts[14],value);
			}
			catch(Exception	e)
			{
				ExceptionMonitor.add(e);
			}
		}

		public void		setWindowSize(int	window)
		{
			try
			{
				parameters.int_put(texts[7],window);
			}
			catch(Exception	e)
			{
				ExceptionMonitor.add(e);
			}
		}

		public void		setOrder(int	order)
		{
			try
			{
				parameters.int_put(texts[0],order);
			}
			catch(Exception	e)
			{
				ExceptionMonitor.add(e);
			}
		}


	protected void				work(Ensemble	ens)		throws Exception
	{
		// The flag is copied once, so the checks inside the loop see its value at entry; a
		// setRunning call made during this pass does not change them.
		boolean		run	=TraceFilterWorker.isRunning();
		try
		{
			outputEnsemble=ens;

			int			window		=parameters.int_get		(texts[7], 21);
			int			order		=parameters.int_get		(texts[0], 4);
			double		sliderValue	=parameters.double_get	(texts[14], 35.0);

			// Filters are configured before the loop, so every trace in one call uses the same
			// settings.
			secondaryFilter.setCutoff((float)sliderValue);
			secondaryFilter.setOrder(order);

			primaryFilter	.setLength(window);

			for(int	i=0;i<ens.traceCount();++i)
			{
				EnsembleTrace			trace=ens.trace(i);
				try
				{
					if(!run)
					{
						return;
					}
					
			
					// Traces without data are skipped and keep their contents; outputEnsemble is
					// still set for them.
					if(!trace.hasData())	continue;
				}
				catch(Exception	e5)
				{
					throw(e5);
				}

				FloatArrayWrapper	data	=(trace	.data());
				try
				{
					// The buffer is kept across traces and calls and reallocated only on a length
					// change; for traces of 1000, 1000 and 500 samples it is allocated for the
					// first, reused for the second and replaced for the third.
					if(samples	==null)
					{
						samples=new float[data.length()];
					}
				}
				catch(Exception	e1)
				{
					throw(e1);
				}
				try
				{
					if(samples	.length!=data.length())
					{
						samples	=new float[data.length()];
					}
				}
				catch(Exception	e2)
				{
					throw(e2);
				}
				data							.copyToArray(samples);
				// Set per trace because traces may differ in sample interval.
				primaryFilter	.setSampleInterval(data.getSampleInterval());
				primaryFilter	.apply(samples, samples.length);
				// Results overwrite the trace's own data, so the output ensemble is the input
				// object modified.
				data							.insertArray(samples, samples.length);
			
				if(!run)
				{
					return;
				}
			}

			return;
		}
		catch(Exception	e)
		{
			// Failures end the pass without rethrowing; the caller learns of them through
			// workSucceeded and statusMessage.
			ExceptionMonitor.add(e);

			workSucceeded=false;
			statusMessage=e.getMessage();
		}
		return;
	}

				public int			outputCount()									{return 1;}
				/**
				 * Only index 0 is valid; any other index yields false, texts[1] or null from these
				 * accessors.
				 */
				public boolean		outputValid			(int	i_o)	throws Exception	{try{switch(i_o){case 0:return outputEnsemble!=null;}}catch(Exception	e){try{throw(e);}catch(Exception	e2){throw(e);}}return false;}
				public String		outputName			(int	i_o)	throws Exception	{try{switch(i_o){case 0:return texts[13];}}catch(Exception	e){throw(e);}return texts[1];}
				public Ensemble		output				(int	i_o)	throws Exception	{try{switch(i_o){case 0:return outputEnsemble;}}catch(Exception	e){throw(e);}return null;}


				public static void	setRunning(boolean	r)		{running=r;}
				public static boolean	isRunning()					{return	running;}
				public static boolean	isStopped()					{return	!isRunning();}
		private static boolean	running	=true;

				protected ButterworthFilter			primaryFilter		=new ButterworthFilter();
				protected FilterStage			secondaryFilter	=new FilterStage();
					protected	Ensemble					outputEnsemble			=null;
						protected float[]				samples					=null;

					protected	LinearLayoutWidget		editorLayout;
						protected	SliderWidget		slider;
							protected	JTextField		orderField, windowField;

	private static final String	texts[];
	static
	{
		//	decode the string table: two packed blocks of length-prefixed, xor-masked segments
		String	table[]	=new String[16];
		int		count	=0;
		for(int	block=0;block<2;++block)
		{
			String	packed	=(block==0)	?""	:"";
			int		key		=(block==0)	?96	:102;
			int		pos		=0;
			// The first segment's length is fixed; each later length is read from the character
			// just before that segment.
			int		len		='\t';
			while(packed.length()>0)
			{
				char	chars[]	=packed.substring(pos,pos+len).toCharArray();
				for(int	j=0;j<chars.length;++j)
				{
					int	mask;
					switch(j%7)
					{
						case 0:		mask=66;	break;
						case 1:		mask=8;		break;
						case 2:		mask=37;	break;
						case 3:		mask=53;	break;
						case 4:		mask=45;	break;
						case 5:		mask=15;	break;
						default:	mask=104;	break;
					}
					chars[j]	=(char)(chars[j]^(key^mask));
				}
				table[count++]	=new String(chars).intern();
				pos	+=len;
				if(pos>=packed.length())
				{
					break;
				}
				len	=packed.charAt(pos);
				++pos;
			}
		}
		texts	=table;
	}
	}
