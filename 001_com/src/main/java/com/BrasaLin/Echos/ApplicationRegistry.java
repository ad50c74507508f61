/*
 * Matches the record names in a line table's tag column against the record names of an ECHOS
 * geometry queue and reports counts; no geometry is read or written. All three public operations
 * take the same path. queueNames checks the tables, queue and column, calls requireEchos, then
 * collects the queue's names into a set. matchRows then sorts every line row into found, unknown
 * or nameless. The operations differ only in how the four counts are packed into their result
 * objects.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Table_Abstract;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in, part of the ECHOS stand-ins, for the bridge to the geometry queues of the outside ECHOS processing
 * system, whose records and writing belong to ECHOS. It neither imports nor transfers geometry: it matches a line's
 * shot or receiver rows (a project table and the line's own table), by the record name in the column {@code tag},
 * with the records of an ECHOS geometry queue and counts them. Each operation first needs the ECHOS environment
 * ({@link EchosLoader}); without it the operation fails with the reason the loader gives.
 */
public final class ApplicationRegistry {

    private ApplicationRegistry() {
    }

    /** the import from the queue, as counts: the line rows that the queue holds and those it lacks; nothing is written */
    public static EchoImportResult importTables(Table_Abstract all, Table_Abstract line, EchoQueue queue, String tag,
            String lineText, String label) throws Exception {
        Set<String> names = queueNames(all, line, queue, tag, lineText);
        int[] counts = matchRows(line, tag, names);
        EchoImportResult result = new EchoImportResult();
        // The project table is only null-checked and counted; matching uses the line table alone.
        result.totalCount = all.row_count();
        result.labelCount = line.row_count();
        result.matchedCount = counts[0];
        // Unknown and nameless rows are both counted as skipped: 10 line rows with 7 matched, 2
        // unknown and 1 blank give matchedCount 7 and skippedCount 3.
        result.skippedCount = counts[1] + counts[2];
        return result;
    }

    /** checks the line's geometry against the queue */
    public static QcResult runQc(Table_Abstract all, Table_Abstract line, EchoQueue queue, String tag,
            String lineText, String label) throws Exception {
        Set<String> names = queueNames(all, line, queue, tag, lineText);
        int[] counts = matchRows(line, tag, names);
        QcResult result = new QcResult();
        result.expectedCount = line.row_count();
        result.failedCount = counts[1];
        result.incompleteCount = counts[2];
        // These are queue names that no row matched. A queue of 5 names whose rows name 3 of them
        // gives 2; rows repeating a name do not lower the count, because seen is a set.
        result.nullCount = names.size() - counts[3];
        return result;
    }

    /** the transfer to the queue, as counts: the line rows that the queue holds and those it lacks; nothing is written */
    public static EchoResult process(Table_Abstract all, Table_Abstract line, EchoQueue queue, String tag,
            String lineText, String label) throws Exception {
        Set<String> names = queueNames(all, line, queue, tag, lineText);
        int[] counts = matchRows(line, tag, names);
        EchoResult result = new EchoResult();
        result.total = all.row_count();
        result.index = line.row_count();
        result.found = counts[0];
        result.missing = counts[1] + counts[2];
        return result;
    }

    /** the record names of the queue, after checking the input and that ECHOS can be reached */
    static Set<String> queueNames(Table_Abstract all, Table_Abstract line, EchoQueue queue, String tag,
            String lineText) throws Exception {
        if (all == null || line == null)
            throw new Exception("No table was given for the ECHOS line " + lineText);
        if (queue == null)
            throw new Exception("No ECHOS geometry queue was chosen");
        if (tag == null || !line.column_exists(tag))
            throw new Exception("The table " + line.name() + " has no column " + tag);
        // The environment check comes after the input checks, so a missing table, queue or column
        // is reported even when ECHOS is unavailable.
        requireEchos();
        Set<String> names = new HashSet<>();
        // Queue names go into the set as given, while matchRows compares trimmed row names against
        // them.
        for (EchoRecord record : queue.getRecords())
            names.add(record.getName());
        return names;
    }

    /** throws, with the loader's reason, when the ECHOS environment is not set up */
    static void requireEchos() throws Exception {
        if (EchosLoader.hasEnvironment())
            return;
        Exception cause = EchosLoader.getInitError();
        UnsatisfiedLinkError link = EchosLoader.getLinkError();
        // The init error's message is preferred over the link error's; with neither, the message
        // carries no reason.
        String reason = cause != null ? cause.getMessage() : link != null ? link.getMessage() : null;
        throw new Exception("ECHOS is not available" + (reason == null ? "" : ": " + reason));
    }

    /** {rows found in names, rows with a name not in names, rows without a name, distinct names found} */
    static int[] matchRows(Table_Abstract line, String tag, Set<String> names) throws Exception {
        // The tag column is assumed to exist; queueNames checks it before any caller gets here.
        int column = line.column_indexOfColumn(tag);
        int[] counts = new int[4];
        Set<String> seen = new HashSet<>();
        for (int row = 0; row < line.row_count(); row++) {
            String name = line.getString(row, column);
            // A null, empty or whitespace-only name counts as nameless (counts[2]).
            if (name == null || name.trim().isEmpty())
                counts[2]++;
            else if (names.contains(name.trim())) {
                counts[0]++;
                seen.add(name.trim());
            } else
                counts[1]++;
        }
        // This is the number of distinct names found, as opposed to counts[0], which counts every
        // matching row.
        counts[3] = seen.size();
        return counts;
    }
}
