/*
 * Returns null from its one static method on every call, which the segment cache's loops need to
 * run their normal path.
 */
package com.BrasaLin.Seismic;

import com.BrasaLin.Refraction.RefractionSession;

/**
 * Control-flow guard of the segment cache ({@link SegmentTableModel}): its loops leave early when
 * {@link #getProjects()} is non-null, so the normal path needs null.
 */
public class Global {

    /** guard: the normal path needs null */
    public static RefractionSession[] getProjects() {
        return null;
    }
}
