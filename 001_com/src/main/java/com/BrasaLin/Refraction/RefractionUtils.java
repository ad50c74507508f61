package com.BrasaLin.Refraction;

/** Helpers of the refraction project code. */
public class RefractionUtils {

    /**
     * Makes a name usable as a table column name: surrounding blanks removed, every character that is not a
     * letter, digit or underscore replaced by an underscore, and a leading digit prefixed by an underscore.
     *
     * @param name      the name typed by the user
     * @param lowerCase true to give the name in lower case
     * @param upperCase true to give the name in upper case (ignored when lowerCase is true)
     */
    public static String normalize(String name, boolean lowerCase, boolean upperCase) {
        if (name == null)
            return "";
        String trimmed = name.trim();
        StringBuilder out = new StringBuilder(trimmed.length() + 1);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            out.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        if (out.length() > 0 && Character.isDigit(out.charAt(0)))
            out.insert(0, '_');
        String result = out.toString();
        if (lowerCase)
            return result.toLowerCase();
        return upperCase ? result.toUpperCase() : result;
    }

    /**
     * The range of a column over the shot and/or the receiver table of the open project (not valid when no
     * chosen table has the column).
     */
    public static com.SoldeBex.Shared.Range_Double getRange(String column, boolean shots, boolean receivers) {
        com.SoldeBex.Shared.Range_Double range = new com.SoldeBex.Shared.Range_Double();
        RefractionSession session = RefractionSession.getInstance();
        com.SoldeBex.Data.Table_Abstract[] tables = { shots ? session.shotTable() : null,
                receivers ? session.receiverTable() : null };
        for (com.SoldeBex.Data.Table_Abstract table : tables) {
            try {
                if (table == null || column == null || !table.column_exists(column))
                    continue;
                com.SoldeBex.Shared.Range_Double part = new com.SoldeBex.Shared.Range_Double();
                table.column_range(column, part);
                if (part.rangeValid())
                    range.expandRange(part);
            } catch (Exception e) {
                com.SoldeBex.Shared.ExceptionMonitor.add(e);
            }
        }
        return range;
    }
}
