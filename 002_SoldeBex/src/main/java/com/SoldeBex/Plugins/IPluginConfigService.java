package com.SoldeBex.Plugins;

/**
 * A configuration activity that a plug-in runs for the licence check (e.g. the Omega I/O server): start, run and
 * stop a service and report whether each step succeeded.
 */
public interface IPluginConfigService {

    /** Starts the service. */
    boolean start();

    /** Stops the service. */
    boolean stop();

    /** Runs the service once it has started. */
    boolean run();

    /** Checks the configuration: start, run and stop. */
    boolean checkConfig();

    /** Stops and restarts the service. */
    boolean reset();
}
