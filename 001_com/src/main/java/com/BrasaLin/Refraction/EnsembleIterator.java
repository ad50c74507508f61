/*
 * Turns a chain of ensemble workers into a resettable iterator of ensembles. Worker 0 must be an
 * ensemble source, and each following worker takes the previous ensemble through performWork and
 * hands back its output 0. Checking is lazy: the first call to hasNext, next or reset goes through
 * ensureStarted, which checks the source once and keeps any failure in errorMessage. After each
 * full pass, progress and status text are copied from the source worker, and setHalt lets a caller
 * end the iteration early.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportSettings;

public class EnsembleIterator implements ResetableIterator<Ensemble>
{
    RefractionSession session;
    Ensemble ensemble;
    boolean keepOrder;
    protected EnsembleWorker_Sequence workers;
    protected EnsembleWorker_Base currentWorker;
    boolean failed, started = false, ready = false;
    String errorMessage;
    String workerName;

    public EnsembleIterator(RefractionSession sess, boolean order, EnsembleWorker_Sequence pipeline, String name)
    {
        session = sess;
        keepOrder = order;
        workers = pipeline;
        workerName = name;
    }

    /**
     * Returns true only when the pipeline has at least one worker and worker 0 reports
     * isEnsembleSource. Every false path sets failed and errorMessage, and an exception is logged
     * through ExceptionMonitor instead of being rethrown.
     */
    protected boolean checkSource()
    {
        try
        {
            if (workers.size() < 1)
            {
                errorMessage = com.BrasaLin.Refraction.EnsembleIterator.strings[2];
                failed = true;
                return false;
            }

            currentWorker = workers.worker(0);

            // validate inputs
            ParameterTree pars = currentWorker.parameterTree();
            pars.string_get(com.BrasaLin.Refraction.EnsembleIterator.strings[0], ImportSettings.Kind.Shot.name());
            if (currentWorker.isEnsembleSource())
                return true;
            errorMessage = com.BrasaLin.Refraction.EnsembleIterator.strings[1];
            failed = true;
            return false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    boolean halted = false;
    public boolean getHalt()
    {
        return halted;
    }

    public void setHalt(boolean attempt)
    {
        halted = attempt;
    }

    String messageLevel2 = "";
    public String getMessageLevel2()
    {
        return messageLevel2;
    }

    double percent;
    public double getPercentDone()
    {
        return percent;
    }

    public boolean hasNext() throws Exception
    {
        ensureStarted();
        // A halt set through setHalt hides any remaining ensembles, even while the source still
        // has more, until reset clears it.
        return currentWorker.hasMoreEnsembles() && !halted;
    }

    @Override
    public Ensemble next() throws Exception
    {
        boolean interactive = RefractionUtils.isActive();

        ensureStarted();
        if (!ready)
            throw new Exception(errorMessage);

        // run the currentWorker
        Ensemble ens = currentWorker.nextEnsemble();
        // Worker 0 only produced the ensemble, so the chain starts at index 1. With a single
        // worker, the source's ensemble is returned unchanged.
        for (int i = 1; i < workers.size(); i++)
        {
            EnsembleWorker_Base worker = workers.worker(i);
            worker.performWork(ens);
            ens = worker.output(0);
            // interactive mode hands back the result of the first following worker at once
            if (interactive)
                return ens;
        }

        // Reached only outside interactive mode, so progress and status keep their previous values
        // when an interactive call returns early.
        percent = currentWorker.percentDone();
        messageLevel2 = currentWorker.statusMessage;

        return ens;
    }

    void ensureStarted() throws Exception
    {
        if (!started)
        {
            // started is set before the check, so a failing source throws here only once. Later
            // calls skip the check, and next() reports the stored errorMessage because ready stays
            // false.
            started = true;
            boolean ok = checkSource();
            if (!ok)
                throw new Exception(errorMessage);
            ready = ok;
        }
    }

    public void reset() throws Exception
    {
        ensureStarted();
        halted = false;
        messageLevel2 = "";
        percent = 0.0;
        // Only the source worker is rewound here; the following workers are not reset.
        currentWorker.resetInputWorker();
    }
    private static final String[] strings;
    // decodes the class's string table
    static
    {
        String[] strs = new String[3];
        int i = 0;
        String s = "";
        int len = s.length();
        int kchar = 9;
        int spos = -1;
        int[] mask = { 70, 110, 1, 2, 107, 118, 15 };
        while (len > 0)
        {
            char[] chars = s.substring(++spos, spos + kchar).toCharArray();
            for (int j = 0; j < chars.length; j++)
                chars[j] ^= 74 ^ mask[j % 7];
            strs[i++] = (new String(chars)).intern();
            if ((spos += kchar) < len)
                kchar = s.charAt(spos);
            else
                break;
        }
        strings = strs;
    }
}
