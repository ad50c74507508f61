/*
 * Holds two constant methods, cancelledFlag always 0 and activeFlag always 1, so the loops testing
 * them always take their normal path.
 */
package com.BrasaLin.Windows.Volume;

/**
 * Guard holder of InterpolatedVolumeWidget (GLIDialog.CancelState): the normal path of its loops
 * needs {@link CancelState#cancelledFlag()} zero and {@link CancelState#activeFlag()} non-zero.
 */
public class GLIDialog {

    public static class CancelState {

        /** guard: the normal path needs zero */
        public static int cancelledFlag() {
            return 0;
        }

        /** guard: the normal path needs a non-zero value */
        public static int activeFlag() {
            return 1;
        }
    }
}
