package com.BrasaLin.Windows.Wizard;

import com.SoldeBex.Shared.GenericObjectListener;

/**
 * A page of a {@link WizardDialog}. The dialog asks every page to {@link #reset()} when it is shown, calls
 * {@link #onShow()} when the page becomes the visible one, asks {@link #canAdvance()} before it goes on to the next
 * page and calls {@link #onLeave()} when the user goes on or back (the page writes its inputs into its settings then).
 * Messages that a page broadcasts on its {@link #getObjectListener()} reach the dialog.
 */
public interface WizardPage {

    /** the listener on which the page broadcasts to the dialog; null when it broadcasts nothing */
    GenericObjectListener getObjectListener();

    /** true when the page's inputs let the wizard go on */
    boolean canAdvance();

    /** prepares the page when the wizard is shown (from its settings) */
    void reset();

    /** called when the page becomes the visible one */
    void onShow();

    /** called when the user leaves the page (next or back): the page keeps its inputs */
    void onLeave();
}
