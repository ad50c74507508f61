package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Windows.Shared.IProgressMonitor;

/**
 * A unit of work that runs to completion while reporting progress to a monitor.
 * Implemented by the application's actions (com.BrasaLin.Action.BaseAction).
 */
public interface IAction_Base {

    /** Runs the work; returns true when it finished without failing. */
    boolean execute(IProgressMonitor progressMonitor);
}
