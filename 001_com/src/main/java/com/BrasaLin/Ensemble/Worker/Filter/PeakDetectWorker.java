package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class	PeakDetectWorker
		extends			EnsembleWorker_Base
		implements		IParameterWidgetListener
	{
	public			PeakDetectWorker()
	{
		try
		{
			title		=texts[5];
			category	=texts[0];
			description	=texts[2];
			enabled=true;
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public String		uniqueID()
	{
		return	texts		[4];
	}

	public void		handleParameterWidgetChanged(Object	o)
	{
	}

	public void		getParametersFromWidget()
	{
		try
		{
			if(editorLayout==null)
			{
				return;
			}
		}
		catch(Exception	e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean			hasEditorWidget()
	{
		return	false;
	}

	public JComponent		editorWidget()	throws Exception
	{
		try
		{
				if(editorLayout==null)
				{
					editorLayout	=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,	null);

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


	protected void	work(Ensemble ens)		throws Exception
	{
		boolean	run	=TraceFilterWorker.isRunning();

		try
		{
			outputEnsemble	=	ens;
			for(int	i	=	0;	i	<	ens.traceCount();++i)
			{
				EnsembleTrace	trace=ens.trace(i);
				try
				{
			
					if(!run)		return;
				
					if(!trace.hasData())		continue;
				}
				catch(Exception	e1)
				{
					throw	e1;
				}
					FloatArrayWrapper	data			=(trace	.data());
				try
				{
					if(peakFlags	==	null)
					{
						peakFlags	=	new	boolean[data.length()];
					}
				}
				catch(Exception	e)
				{
					throw	e;
				}
				try
				{
					if(peakFlags.length !=	data.length())
					{
						peakFlags	=	new	boolean[data.length()];
					}
				}
				catch(Exception	e2)
				{
					throw	e2;
				}
				try
				{
					if(magnitudes	==	null)
					{
						magnitudes	=	new	float[data.length()];
					}
				}
				catch(Exception	e3)
				{
					throw	e3;
				}
				try
				{
					if(magnitudes.length !=	data.length())
					{
						magnitudes	=	new	float[data.length()];
					}
				}
				catch(Exception	e4)
				{
					throw	e4;
				}
				data.copyToArray(magnitudes);

			//	the end samples always count as peaks so the searches below stop there
			peakFlags [0]	=	true;
			peakFlags [peakFlags.length	-	1]	=	true;

			//	mark local maxima of the magnitude
			magnitudes [0]	=	Math.abs(magnitudes [0]);
			for(int	j	=	1;	j	<	magnitudes.length	-	1;	++j)
			{
				magnitudes [j	+	1]	=	Math.abs(magnitudes [j	+	1]);

				float	a	=	magnitudes [j	-	1];
				float	b	=	magnitudes [j];
				float	c	=	magnitudes [j	+	1];

				peakFlags	[j]	=	b	>	a	&&	b	>	c;
			}


			//	replace every non-peak sample by linear interpolation between its neighbouring peaks
			for(int	j	=	1;	j	<	magnitudes.length	-	1;	++j)
			{
				if(!peakFlags	[j])
				{
					int	prev_peak			=	j;
						while(!peakFlags [prev_peak])
						{

								prev_peak			-=1;
							try
							{
							if(!run)	return;
							}
							catch(Exception	e3)
							{
								throw(e3);
							}
						}
					int	next_peak			=	j;
						while(!peakFlags [next_peak])
						{

								next_peak			+=1;
							try
							{
								if(!run)	return;
							}
							catch(Exception	e2)
							{
								throw(e2);
							}
						}


					float	a	=	magnitudes [prev_peak];
					float	b	=	magnitudes [next_peak];

					magnitudes [j]	=	a	+	(b	-	a)		*(j	-	prev_peak)	/(next_peak	-	prev_peak);
				}
			}


			data.insertArray(magnitudes, magnitudes.length);


			if(!run)
			{
				return;
			}
		}

		return;
		}
		catch(Exception	e3)
		{
			ExceptionMonitor.add(e3);

			workSucceeded=false;
			statusMessage=e3.getMessage();
		}
		return;
	}


				public int			outputCount()									{return 1;}
				public boolean		outputValid			(int	i_o)	throws Exception	{try{switch(i_o){case 0:return outputEnsemble!=null;}}catch(Exception	e){try{throw(e);}catch(Exception	e2){throw(e);}}return false;}
				public String		outputName			(int	i_o)	throws Exception	{try{switch(i_o){case 0:return texts[3];}}catch(Exception	e){throw(e);}return texts[1];}
				public Ensemble		output				(int	i_o)	throws Exception	{try{switch(i_o){case 0:return outputEnsemble;}}catch(Exception	e){throw(e);}return null;}

				protected	FFT_1D_Wrapper		fftWrapper			=	new	FFT_1D_Wrapper(512);
				protected	Ensemble			outputEnsemble		=	null;

				protected	float 	[] 			magnitudes			=	null;
				protected	boolean [] 			peakFlags			=	null;


					protected	LinearLayoutWidget		editorLayout;


	private static final String	texts[];
	static
	{
		//	decode the string table: two packed blocks of length-prefixed, xor-masked segments
		String	table[]	=new String[6];
		int		count	=0;
		for(int	block=0;block<2;++block)
		{
			String	packed	=(block==0)	?""			:"";
			int		key		=(block==0)	?120		:71;
			int		pos		=0;
			int		len		=(block==0)	?'\u000f'	:'\u001c';
			while(packed.length()>0)
			{
				char	chars[]	=packed.substring(pos,pos+len).toCharArray();
				for(int	j=0;j<chars.length;++j)
				{
					int	mask;
					switch(j%7)
					{
						case 0:		mask=47;	break;
						case 1:		mask=1;		break;
						case 2:		mask=125;	break;
						case 3:		mask=40;	break;
						case 4:		mask=62;	break;
						case 5:		mask=14;	break;
						default:	mask=58;	break;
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
