package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.ApplicationRegistry;
import com.BrasaLin.Echos.EchoRecord;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ProcessingWizard
{
	com.BrasaLin.Windows.Wizard.WizardDialog wizard;
	EchoTablePanel shotStep, recStep;
	EchoInfoPage settingsStep;
	EchoDetailPage infoStep;
	FileStep fileStep;
	ArrayList<WizardDialog.WizardStep> steps;
	EchoSettings config;
	DataSource dataSource;
	String label;
	private static final String[] labels;

	static
	{
		// Decodes the label strings from two encoded blocks, each segment
		// prefixed by its length
		String[] decoded = new String[30];
		int stored = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\u0015';
		int pos = -1;
		int key = 44;
		boolean secondBlock = false;
		while(dataLength > 0)
		{
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for(int n = 0; n < chars.length; n++)
			{
				int mask;
				switch(n % 7)
				{
					case 0:
						mask = 119;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 74;
						break;
					case 3:
						mask = 120;
						break;
					case 4:
						mask = 119;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 12;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[stored++] = new String(chars).intern();
			if((pos += segmentLength) < dataLength)
			{
				segmentLength = data.charAt(pos);
				continue;
			}
			if(secondBlock)
				break;
			data = "";
			dataLength = "".length();
			segmentLength = '\u0005';
			pos = -1;
			key = 73;
			secondBlock = true;
		}
		labels = decoded;
	}

	public ProcessingWizard(String label, String tag, String name, int count,
			DataSource dataSource)
	{
		try
		{
			this.label = label;
			setup(true, "", tag, name, count, dataSource);
		}
		catch(Exception e)
			{ ExceptionMonitor.add(e); }
	}
	
	public ProcessingWizard(String label, String path, String tag, String name,
			int count, DataSource dataSource)
	{
		try
		{
			this.label = label;
			setup(false, path, tag, name, count, dataSource);
		}
		catch(Exception e)
			{ ExceptionMonitor.add(e); }
	}
	
	void setup(boolean add, String path, String tag, String name, int count,
			DataSource dataSource)
	{
		try
		{
			this.dataSource = dataSource;
			config = new EchoSettings();
			config.path = path;
			config.tag = tag;
			config.label = name;
			config.count = count;
			config.primaryQueue = EchoQueue.getPrimaryQueue();
			config.secondaryQueue = EchoQueue.getSecondaryQueue();
			settingsStep = new EchoInfoPage(config);
			infoStep = new EchoDetailPage(config);
			shotStep = new EchoTablePanel(true, labels[6], labels[11], config,
						dataSource, false);
			recStep = new EchoTablePanel(true, labels[1], labels[5], config,
						dataSource, false);
			String title = labels[28];
			fileStep = new FileStep(labels[14], config, dataSource, title);
			steps = new ArrayList<WizardDialog.WizardStep>();
			if(add)
				steps.add(new WizardDialog.WizardStep(fileStep, labels[2], labels[20]));
			steps.add(new WizardDialog.WizardStep(settingsStep, labels[22], labels[19]));
			steps.add(new WizardDialog.WizardStep(infoStep, labels[21], labels[10]));
			steps.add(new WizardDialog.WizardStep(shotStep, labels[26], labels[27]));
			steps.add(new WizardDialog.WizardStep(recStep, labels[4], labels[17]));
		}
		catch(Exception e)
			{ ExceptionMonitor.add(e); }
	}
	
	public String getFileName()
		{ return config.path; }
	
	public boolean runWizard()
	{
		String[] commandLineArgs = EchoSettings.getArgs();
		try
		{
			wizard = new WizardDialog(steps, labels[24], 800, 700);
			wizard.showDialog();
			if(wizard.finished)
			{
				EchoResult shotResult = null;
				EchoResult recResult = null;
				EchoQueue shotSurvey = shotStep.getQueue(), recSurvey = recStep.getQueue();
				boolean shotFail = false, recFail = false;
				Exception shotError = null, recError = null;
				Table_Abstract shot = dataSource.getShotTable();
				Table_Abstract rec = dataSource.getRecTable();
				int index = dataSource.findShotIndex(config.path);
				if(index < 0)
					index = dataSource.findRecIndex(config.path);
				Table_Abstract current_shot = dataSource.getShotTable(index);
				Table_Abstract current_rec = dataSource.getRecTable(index);
				String line = EchosLoader.findLineText(config.count, config.survey);
				try
				{
					shotResult = ApplicationRegistry.process(shot, current_shot, shotSurvey, config.tag,
							line, config.label);
					List<EchoRecord> shots = shotSurvey.getRecords();
					List<String> names = new ArrayList<String>();
					// setNames is skipped when the loop stops early
					collect:
					{
						for(EchoRecord shot1: shots)
						{
							String name = shot1.getName();
							names.add(name);
							if(commandLineArgs == null)
								break collect;
						}
						dataSource.setNames(current_shot, config.path, names);
					}
				}
				catch(Exception ex)
				{
					shotFail = true;
					shotError = ex;
					ExceptionMonitor.add(ex);
				}
				try
				{
					if(!shotFail)
					{
						recResult = ApplicationRegistry.process(rec, current_rec, recSurvey,
								config.tag, line, config.label);
						List<EchoRecord> recs = recSurvey.getRecords();
						List<String> names = new ArrayList<String>();
						// setNames is skipped when the loop stops early
						collect:
						{
							for(EchoRecord rec1: recs)
							{
								String name = rec1.getName();
								names.add(name);
								if(commandLineArgs == null)
									break collect;
							}
							dataSource.setNames(current_rec, config.path, names);
						}
					}
				}
				catch(Exception ex)
				{
					recFail = true;
					recError = ex;
					ExceptionMonitor.add(ex);
				}
				if((!shotFail) && (!recFail))
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[12]);
					sb.append(labels[9] + Integer.toString(shotResult.total) + '\n');
					sb.append(labels[23] + label + labels[15] +
						Integer.toString(shotResult.index) + '\n');
					sb.append(labels[7] + Integer.toString(shotResult.found) + '\n');
					sb.append(labels[0] + Integer.toString(shotResult.missing) + '\n');
					sb.append(labels[8] + Integer.toString(recResult.total) + '\n');
					sb.append(labels[25] + label + labels[16] +
						Integer.toString(recResult.index) + '\n');
					sb.append(labels[18] + Integer.toString(recResult.found) + '\n');
					sb.append(labels[3] + Integer.toString(recResult.missing) + '\n');
					JOptionPane.showMessageDialog(null, sb.toString());
					if(commandLineArgs != null)
						return true;
				}
				if(shotFail)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[13]);
					sb.append(shotError.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
					return false;
				}
				else if(recFail)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(labels[29]);
					sb.append(recError.getMessage());
					JOptionPane.showMessageDialog(null, sb.toString());
					return false;
				}
				return true;
			}
			else
				return false;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
}
