/*
 * Recomputes a semblance profile station by station. Each station's traces are loaded into one
 * reused ensemble, prepared and corrected by the refraction session, run through the configured
 * worker, and added to a trace stack that a stack processor turns into output rows. Those rows are
 * optionally written to the line's semblance file and optionally gathered into an hva matrix that
 * is published on the seismic line. seismicData and worker must be set before execute, and
 * semblanceOffsets needs one entry per station when computeHva is on.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Stack.TraceStack;

public class ProfileSemblanceAction extends BaseAction
{
    public double[] semblanceOffsets;
    public EnsembleWorker_Sequence worker;
    public SeismicLine seismicData;

    public TraceStack stack = new TraceStack();
    /**
     * The processor is built on this same stack instance, so what execute adds to stack is what
     * compute works on.
     */
    public StackProcessor stackProcessor = new StackProcessor(stack);
    public boolean writeBack = true;

    public boolean computeHva = false;
    /**
     * Returns the array itself, which stays null until an execute run with computeHva set.
     */
    public float[][] getHva() { return hva; }
    protected float[][] hva;

    public ProfileSemblanceAction()
    {
        modified = true;
        actionName = actionTitle;
        int[] state = QcState.getState();
        complete = false;
        bufferSize = 512;
        // The session state is replaced with a fresh five-element array only when QcState reports
        // a state.
        if (state != null)
        {
            RefractionSession.setState(new int[5]);
        }
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            Ensemble ensemble = new Ensemble();
            stackProcessor.initialize(seismicData.getStationCount(), seismicData.semblanceFile());
            // One row per station, each as long as the processor's output.
            if (computeHva)
                hva = new float[seismicData.getStationCount()][stackProcessor.outputSize()];
            for (int traceID=0;traceID<seismicData.getStationCount();traceID++)
            {
                ensemble.clearTraces(false);
                seismicData.loadTrace(traceID, ensemble);
                session.prepareEnsemble(ensemble, true, true);
                session.applyCorrections(ensemble);
                // The worker is handed a clone rather than the ensemble that is cleared and
                // reloaded on the next pass.
                Ensemble result = worker.work(ensemble.clone());
                stack.add(result,true);
                stackProcessor.compute(80, 8);
                if (writeBack)
                    stackProcessor.write(traceID, seismicData.semblanceFile());
                if (computeHva)
                    stackProcessor.fillHva(semblanceOffsets[traceID], hva[traceID]);
                // Computed before the current station counts as done: with 200 stations the last
                // report is 100*199/200 = 99.5.
                double percentComplete =  100.0 * traceID / seismicData.getStationCount();
                progressMonitor.setPercentDone(percentComplete);
            }
            // Flushed once, after all per-station writes.
            if (writeBack)
                seismicData.semblanceFile().flush();

            if (writeBack)
                Messenger.broadcast(Messenger.Message.ProfileSemblanceRecomputed, null, null);

            if (computeHva)
            {
                seismicData.hva = hva;
                seismicData.hvaSecondAxis = stackProcessor.secondAxis();
                seismicData.hvaFirstAxis = stackProcessor.firstAxis();
                // The axes and matrix are stored on the line before this broadcast, so receivers
                // can read them.
                Messenger.broadcast(Messenger.Message.HvaComputed, this, null);
            }

            return true;
        }
        catch (Exception ex)
        {
            // Errors are recorded and flagged, then control falls through to return false.
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
        }
        return false;
    }

    @Override
    protected void afterLoad()
    {
    }

    private static final String actionTitle;

    // decodes the action title
    static
    {
        char[] chars = "".toCharArray();
        for (int index=0;index<chars.length;index++)
        {
            int key;
            switch (index % 7)
            {
                case 0: key = 62; break;
                case 1: key = 119; break;
                case 2: key = 2; break;
                case 3: key = 95; break;
                case 4: key = 62; break;
                case 5: key = 12; break;
                default: key = 58; break;
            }
            // Each char is XORed with a key picked by index mod 7, combined with 94.
            chars[index] = (char)(chars[index] ^ (94 ^ key));
        }
        actionTitle = new String(chars).intern();
    }

}
