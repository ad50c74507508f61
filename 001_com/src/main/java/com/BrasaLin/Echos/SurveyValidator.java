/*
 * Rejects study or line names that are null, blank or hold any ISO control character. The study is
 * checked first, so when both names are bad only the study error is reported.
 */
package com.BrasaLin.Echos;

/** Checks the study and line names of an ECHOS survey before the survey is opened. */
public final class SurveyValidator {

    private SurveyValidator() {
    }

    /**
     * Throws when a name is missing or blank, or carries a line break or control character: such a name can't
     * name an ECHOS study or line, and the full line name is built by joining the two.
     */
    public static void validate(String study, String line) throws Exception {
        check(study, "study");
        check(line, "line");
    }

    private static void check(String name, String what) throws Exception {
        if (name == null || name.trim().isEmpty())
            throw new Exception("ECHOS " + what + " name is empty");
        for (int i = 0; i < name.length(); i++) {
            // The scan runs over the untrimmed name, so "L1\n" is rejected even though trimming
            // would have removed the line break.
            if (Character.isISOControl(name.charAt(i)))
                throw new Exception("ECHOS " + what + " name holds a control character: " + name.trim());
        }
    }
}
