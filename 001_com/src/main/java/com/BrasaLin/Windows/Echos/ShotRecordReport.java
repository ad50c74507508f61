package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.BrasaLin.Echos.ApplicationRegistry;
import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.QcResult;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ShotRecordReport {
	com.BrasaLin.Windows.Wizard.WizardDialog  wizard;
	EchoTablePanel  shotStep;
	EchoTablePanel  recStep;
	EchoInfoPage  settingsPage;
	EchoDetailPage  resultPage;
	SelectionComboWidget  summaryPage;
	ArrayList<com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep>  steps;
	EchoSettings  config; 
	DataSource tables;
	String label; 
		
	//constructor without the line selection step
	public ShotRecordReport(String surveyLabel, String path, String sel, String lineLabel, int c, DataSource db) {
		try {
			label = surveyLabel;
			init (false, path, sel,  lineLabel, c, db);
		}
		catch(Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}
	
	//constructor that adds the line selection step
	public ShotRecordReport(String surveyLabel, String sel, String lineLabel, int c, DataSource db) {
		try {
			label = surveyLabel;
			init (true, "", sel, lineLabel, c, db);
		}
		catch(Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}
	
	//set up the wizard steps based on the selection
	void init(boolean selectLines, String path, String sel, String lineLabel, int c, DataSource db) {	
		try {
			tables = db;
			config = new EchoSettings(); 
			config.path = path;
			config.tag = sel;
			config.label = lineLabel;
			config.count = c;
			config.primaryQueue = EchoQueue.getPrimaryQueue();
			config.secondaryQueue = EchoQueue.getSecondaryQueue(); 
				
			settingsPage = new EchoInfoPage(config);
			resultPage = new EchoDetailPage(config);
			shotStep = new EchoTablePanel(false, strings[19], strings[2], config, db, true);
			recStep =  new EchoTablePanel(false, strings[28], strings[0], config, db, true);
			summaryPage = new SelectionComboWidget(config, db);
							
			steps  = new ArrayList<com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep>(); 
			if (selectLines) steps.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep(summaryPage, strings[18], strings[21]));		
			steps.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep(settingsPage, strings[17], strings[27]));
			steps.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep(resultPage, strings[12], strings[3]));
			steps.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep(shotStep, strings[9], strings[6]));		
			steps.add(new com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep(recStep, strings[24], strings[1]));
		}
		catch(Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}
	
	public boolean showWizard() {
		String[] args = EchoSettings.getArgs();
		
		try {		
			wizard = new com.BrasaLin.Windows.Wizard.WizardDialog(steps, strings[15], 800, 700);
			
			wizard.showDialog();
			
			if (wizard.finished) {
				QcResult shotResult = null;
				QcResult recResult = null;
				EchoQueue shotQ = shotStep.getQueue();
				EchoQueue recQ = recStep.getQueue();
				boolean recFailed = false;
				boolean shotFailed = false;
				
				Exception shotException = null;
				Exception recException = null;
				
				Table_Abstract shotTable = tables.getShotTable();
				Table_Abstract recTable = tables.getRecTable();
				
				int iOut = tables.findLineIndex(config.path);
				Table_Abstract  shotIndex = tables.getShotTable(iOut);
				Table_Abstract  recIndex = tables.getRecTable(iOut);		
				
				try {			
					if (config.survey==null) throw new Exception(strings[8]);
				}
				catch(Exception e) {
					throw e;
				}
					
				//line to use in result
				String sLine = EchosLoader.findLineText(config.count, config.survey);
				
				//get the results
				try {
					shotResult = ApplicationRegistry.runQc(shotTable, shotIndex, shotQ, config.tag, sLine, config.label);
				}
				catch(Exception e) {
					 shotFailed = true;
					 shotException = e;
					 com.SoldeBex.Shared.ExceptionMonitor.add(e);
				}
				try {
					if (!shotFailed)
						recResult = ApplicationRegistry.runQc(recTable, recIndex, recQ, config.tag, sLine, config.label);
				}
				catch(Exception e) {
					 recFailed = true;
					 recException = e;
					 com.SoldeBex.Shared.ExceptionMonitor.add(e);
				}		
				//display the report
				if (!shotFailed && !recFailed) {
					StringBuilder report = new StringBuilder();
					
					report.append(strings[7]);
					
					//generate the report for shots
					report.append(strings[16]+Integer.toString(shotResult.expectedCount)+"\n");
					report.append(strings[11]+label+strings[20]+Integer.toString(shotResult.failedCount)+"\n");
					report.append(strings[26]+Integer.toString(shotResult.incompleteCount)+"\n");
					report.append(strings[14]+Integer.toString(shotResult.nullCount)+"\n");
			
					
					//generate the report for recs
					report.append(strings[25]+Integer.toString(recResult.expectedCount)+"\n");
					report.append(strings[13]+label+strings[5]+Integer.toString(recResult.failedCount)+"\n");
					report.append(strings[4]+Integer.toString(recResult.incompleteCount)+"\n");
					report.append(strings[22]+Integer.toString(recResult.nullCount)+"\n");
							
					JOptionPane.showMessageDialog(null, report.toString());
					if (args!=null) return true;
				}
				
				if (shotFailed) {
					StringBuilder report = new StringBuilder();
					report.append(strings[23]);
					report.append(shotException.getMessage());
					JOptionPane.showMessageDialog(null, report.toString());
					if (args!=null) return true;
				}
				
				if (recFailed) {
					StringBuilder report = new StringBuilder();
					report.append(strings[10]);
					report.append(recException.getMessage());
					JOptionPane.showMessageDialog(null, report.toString());
				}
				
				return true;
			}
			else {
				return false;
			}
									
		}
		catch(Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return false;
		}
	}
	private static  Exception wrapException(final Exception fromDecompiler)
    {
        return fromDecompiler;
    }
	private static final String[] strings;
    static 
    {
        String[] lStrings = new String[29];
        int lID = 0;
        String sString = "";
        int lSL = "".length();
        char cChunkL = '\u0007';
        int lST = -1;
        if (lSL == 0) strings = lStrings; else
        outer:
        while (true) {
            int b = 62;
            lST++;
            String sChunk = sString.substring(lST, lST + cChunkL);
            int lS = -1;
            while (true) {
                char[] c = sChunk.toCharArray();
                int lSN = c.length;
                int li = 0;
                while (true) {
                    if (lSN <= li) {
                        String sTemp = new String(c).intern();
                        switch (lS) {
                            case 0:
                                lStrings[lID++] = sTemp;
                                if ((lST += cChunkL) < lSL) {
                                    cChunkL = sString.charAt(lST);
                                    break;
                                }
                                strings = lStrings;
                                break outer;
                            default:
                                lStrings[lID++] = sTemp;
                                if ((lST += cChunkL) < lSL) {
                                    cChunkL = sString.charAt(lST);
                                    continue outer;
                                }
                                sString = "";
                                lSL = "".length();
                                cChunkL = '\u0006';
                                lST = -1;
                                break;
                        }
                        //move on to the next chunk, now always in mode 0
                        b = 7;
                        lST++;
                        sChunk = sString.substring(lST, lST + cChunkL);
                        lS = 0;
                        break;
                    }
                    char cR = c[li];
                    int lM;
                    switch (li % 7)
                    {
                    case 0:
                        lM = 83;
                        break;

                    case 1:
                        lM = 8;
                        break;

                    case 2:
                        lM = 44;
                        break;

                    case 3:
                        lM = 23;
                        break;

                    case 4:
                        lM = 105;
                        break;

                    case 5:
                        lM = 114;
                        break;

                    default:
                        lM = 8;
                        break;
                    }
                    c[li] = (char) (cR ^ (b ^ lM));
                    li++;
                }
            }
        }
    }
}
