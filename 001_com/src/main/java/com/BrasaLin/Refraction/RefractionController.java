/*
 * Keeps one process-wide picking mode behind a lazily created singleton. setRefractionData stores
 * a new mode and broadcasts it to the shared listener only when the value really changes, so a
 * listener that sets the same mode again triggers no second broadcast. The two public flags are
 * plain fields that callers read and write with no locking here.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.GenericObjectListener;

/**
 * Holds the picking mode shared by the picking windows and the picker workers: which event of a trace the
 * automatic pickers put their picks on ({@link RefractionData}). A change of the mode is broadcast to the listeners
 * (the mode combo boxes, which pass it on to their workers).
 */
public class RefractionController {

    private static RefractionController instance;

    /** true while the mode combo boxes follow the shared mode (they update when it changes) */
    public boolean refractionMode = true;
    /** true while an interactive picking run is going on: a change of the mode then picks again */
    public boolean pickingActive = true;

    protected RefractionData refractionData = RefractionData.Peak;
    protected final GenericObjectListener listener = new GenericObjectListener();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized RefractionController getInstance() {
        if (instance == null)
            instance = new RefractionController();
        return instance;
    }

    public RefractionData getRefractionData() {
        return refractionData;
    }

    /** sets the mode and tells the listeners when it changed */
    public void setRefractionData(RefractionData data) {
        // Null is ignored, so the mode always holds one of the enum values.
        if (data == null || data == refractionData)
            return;
        refractionData = data;
        // Broadcast after the assignment, so listeners calling getRefractionData already see the
        // new mode.
        listener.broadcast(this, data);
    }

    public GenericObjectListener getListener() {
        return listener;
    }
}
