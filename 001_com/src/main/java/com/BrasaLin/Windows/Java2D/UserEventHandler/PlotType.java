/*
 * Maps each kind of profile plot to the ViewTransform mode its viewer uses, so the direction of
 * the y axis follows from the kind alone.
 */
package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.BrasaLin.Windows.Java2D.ViewTransform;

/** Kinds of plots that a page viewer can show a profile as. */
public class PlotType {

    /** the kind of a profile and the way its vertical axis runs */
    public enum Kind {
        /** an uphole velocity profile: distance along the line across, elevation up */
        Uphole(ViewTransform.Mode.Normal);

        /**
         * the mode to hand to ViewTransform.setMode for this kind
         */
        public final ViewTransform.Mode mode;

        Kind(ViewTransform.Mode mode) {
            this.mode = mode;
        }
    }
}
