package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * <p/>
 * Description: Writes synthetic arrivals into the traces of the input ensemble.</p>
 */
public class SyntheticGatherWorker extends EnsembleWorker_Base implements ActionListener {

    // data for this tool
    protected Ensemble inputEnsemble ;
    protected LinearLayoutWidget editorLayout ;
    protected JTextField spareField ;
    protected JTextField shiftField ;
    protected JTextField lowVelocityField ;
    protected JTextField highVelocityField ;

    private static final String[] lookupStrings;

    static {
        String[] table = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 102;
        boolean secondBlock = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 91;
                        break;
                    case 5:
                        mask = 85;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            // each following entry is prefixed by its length
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // the second block is decoded with a different key
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 106;
            secondBlock = true;
        }
        lookupStrings = table;
    }

    public SyntheticGatherWorker() {
        super() ;
        try {
            inputEnsemble = null ;
            editorLayout = null ;
            title = lookupStrings[0];
            description = lookupStrings[16];
            category = lookupStrings[2];
            enabled = true;
            multiInput = false;
            cacheable = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String uniqueID() { return lookupStrings[11]; }

    public void actionPerformed(ActionEvent ev) {
        try { updateParameters(true); } catch (Exception ex) { ExceptionMonitor.add(ex); } }

    public void getParametersFromWidget() {
        try { updateParameters(false); } catch (Exception ex) { ExceptionMonitor.add(ex); } }

    public void updateParameters(boolean broadcastFlag)  {
        try {

            if(editorLayout == null) return ;

            parameters.double_put(lookupStrings[5], Tools_Widget.extractDouble(shiftField, 50.0, -9000, 9000));
            parameters.double_put(lookupStrings[6], Tools_Widget.extractDouble(lowVelocityField, 2500.0, 600, 9000));
            parameters.double_put(lookupStrings[13], Tools_Widget.extractDouble(highVelocityField, 6000.0, 1000, 25000));
            if(broadcastFlag) broadcast(this, lookupStrings[4]) ;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public boolean hasEditorWidget() { return true; }

    public javax.swing.JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = LinearLayoutWidget.vert(3, null) ;
                double velocity1 = parameters.double_get(lookupStrings[7], 2400.);
                double velocity2 = parameters.double_get(lookupStrings[1], 6000.);
                double distance = parameters.double_get(lookupStrings[8], 0.);
                shiftField = new JTextField(Double.toString(distance)) ;
                lowVelocityField = new JTextField(Double.toString(velocity1)) ;
                highVelocityField = new JTextField(Double.toString(velocity2)) ;
                shiftField.addActionListener(this) ;
                lowVelocityField.addActionListener(this) ;
                highVelocityField.addActionListener(this) ;
                GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, lookupStrings[14], 0) ;
                int col = 0 ;
                g.addSimple(col++, new JLabel(lookupStrings[18]), shiftField) ;
                g.addSimple(col++, new JLabel(lookupStrings[6]), lowVelocityField) ;
                g.addSimple(col++, new JLabel(lookupStrings[13]), highVelocityField) ;
                editorLayout.addStretch(10) ;
                getParametersFromWidget() ;
            }
            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /** Process an ensemble, generating a gather with data
     *  
     * @param ensemble the input ensemble
     * @throws Exception on error
     */
    protected void work(Ensemble ensemble) throws Exception {
        RefractionSession[] interruptMonitor = SyntheticWorker.getContext() ; 
        try {
            inputEnsemble = ensemble ;
            if(ensemble.traceCount() < 1) return ;

            updateParameters(false) ;
            double velocity1 = parameters.double_get(lookupStrings[6], 2400.);
            double velocity2 = parameters.double_get(lookupStrings[13], 6000.);
            double waterDepth = parameters.double_get(lookupStrings[5], 0.);

            // modeling parameters
            double sampleInterval = 4. ;
            int nsamples = 100 * 4 ;        // 400 samples
            float[] trace = new float[nsamples] ;
            float wavelength1 = 0.007F ;
            float wavelength2 = 0.012F;

            // get the source/receiver geometries
            int velocity2Index = ensemble.dictionary().getEntryIndex(lookupStrings[10], lookupStrings[5]);
            int velocity1Index = ensemble.dictionary().getEntryIndex(lookupStrings[3], lookupStrings[5]);
            int rayIndex = ensemble.dictionary().getEntryIndex(lookupStrings[15], lookupStrings[9]);

            double pdelay = Math.sqrt(velocity2*velocity2 - velocity1*velocity1) / (velocity2*velocity1) ;

            for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                EnsembleTrace outputTrace = ensemble.trace(itrace) ;
                double offset1 = outputTrace.header().getDouble(velocity2Index) ;
                double offset2 = outputTrace.header().getDouble(velocity1Index) ;
                double rayLength = outputTrace.header().getDouble(rayIndex) ;;

                offset1 = Math.max(1.0, offset1-waterDepth) ;
                offset2 = Math.max(1.0, offset2-waterDepth) ;
                double time1 = offset1 * pdelay ;
                double time2 = offset2 * pdelay ;
                double dry_time = rayLength / velocity1 ;
                double wet_time = rayLength / velocity2 + time1 + time2 ;

                if(interruptMonitor != null) return ;

                for (int isample = 0; isample < nsamples; ++isample) {
                    trace[isample] = 0.f ;
                    float xx = (float)Math.abs(dry_time - isample*.001*sampleInterval);
                    float yy = (float)(Math.cos(xx/wavelength1) * Math.exp(-xx/wavelength2));
                    trace[isample] += 3.f * yy ;

                    if (wet_time < dry_time) {
                        xx = (float)Math.abs(wet_time - isample*.001*sampleInterval);
                        yy = (float)(Math.cos(xx/wavelength1) * Math.exp(-xx/wavelength2));
                        trace[isample] += 3.f * yy ;
                    }

                }
                outputTrace.data().insertArray(trace, nsamples);
                outputTrace.data().setFirstSampleCoord(0.f);
                outputTrace.data().setSampleInterval((float) sampleInterval);
            }
        } catch (Exception ae) {
            ExceptionMonitor.add(ae) ;
            workSucceeded = false ;
            statusMessage = ae.getMessage() ;
        }
    }

    public int outputCount() { return 1 ; }

    public boolean outputValid(int jport) throws Exception {
        try {
            if(jport != 0) return false ;
            return inputEnsemble != null ;
        } catch (Exception e) {
            throw wrapException(wrapException(e)) ;
        }
    }

    public String outputName(int jport) throws Exception {
        try { if(jport == 0) return lookupStrings[12] ; } catch (Exception e) {
            throw wrapException(e) ; }
        return lookupStrings[17] ;
    }

    public Ensemble output(int jport) throws Exception {
        try {
            if(jport == 0) return inputEnsemble ;
            return null ;
        } catch (Exception e) {
            throw wrapException(e) ;
        }
    }

    /** re/load the editor widget */
    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception ex) {
        return ex ;
    }

}
