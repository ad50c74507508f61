package com.SoldeBex.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

/**
 * Look-up for line, point and index assigned id (LPIMapper)
 */
public class LPIMapper {
    /**
     * use line numbers as part of hash?
     */
    public boolean firstKeyEnabled = (0b1 == 1);
    /**
     * use receiver numbers as part of hash?
     */
    public boolean thirdKeyEnabled = (0b1 == 1);
    /**
     * number of index assigned ids.
     */
    protected int entryCount = 0;
    /**
     * index assigned ids
     */
    protected Column_Int
            firstColumn,
    /**
     * line numbers
     */
    secondColumn,
    /**
     * point (shot or cmp) numbers
     */
    thirdColumn,
    /**
     * receiver numbers
     */
    fourthColumn;
    /**
     * lookup for finding id from line, point and receiver numbers.
     */
    protected HashMap_Integers<Integer> lookup = new HashMap_Integers<Integer>();

    /**
     * Construct a new LPIMapper
     */
    public LPIMapper() {
        try {
            firstColumn = new Column_Int(strings[9]);
            secondColumn = new Column_Int(strings[8]);
            thirdColumn = new Column_Int(strings[3]);
            fourthColumn = new Column_Int(strings[13]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Fill the target's ensemble id data based on the line and point data.
     *
     * @param target     the ensemble to prep.
     * @param mapperName the name of this LPIMapper
     */
    public void prepEnsembleID(Ensemble target, String mapperName) {
        String flag = TableParser.flag();
        try {
            int newID = target.dictionary()
                              .addEntry(strings[5],
                                      mapperName + strings[12],
                                      DataType.Int);
            int sessionID = target.dictionary()
                                  .addEntry(mapperName,
                                          mapperName + strings[12],
                                          DataType.Int),
                    lineIndex = -9999,
                    pointIndex = -9999,
                    originalReceiverIndex = -9999;
            if (target.dictionary()
                      .containsEntry(mapperName, strings[1]))
                lineIndex = target.dictionary()
                                  .getEntryIndex(mapperName, strings[6]);
            if (target.dictionary()
                      .containsEntry(mapperName, strings[0]))
                pointIndex = target.dictionary()
                                   .getEntryIndex(mapperName, strings[10]);
            if (target.dictionary()
                      .containsEntry(mapperName, strings[4]))
                originalReceiverIndex = target.dictionary()
                                              .getEntryIndex(mapperName,
                                                      strings[7]);
            for (int q = 0; q < target.traceCount(); q++) {
                Column_Abstract header = target.trace(q)
                                               .header();
                if (flag == null)
                    return;
                int line = -9999,
                        point = -9999,
                        receiver = -9999;
                if (lineIndex >= 0)
                    line = header.getInt(lineIndex);
                if (pointIndex >= 0)
                    point = header.getInt(pointIndex);
                if (originalReceiverIndex >= 0)
                    receiver = header.getInt(originalReceiverIndex);
                int id = getID(line, point, receiver);
                header.putInt(newID, id);
                header.putInt(sessionID, id);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Read this LPIMapper from the binary {@link java.io.File}.
     *
     * @param file the file to read from
     */
    public void read(String file) {
        String flag = TableParser.flag();
        try {
            RandomAccessFile input = new RandomAccessFile(file, strings[14]);
            int version = input.readInt();
            if (version == 1000) {
                entryCount = input.readInt();
                firstKeyEnabled = input.readBoolean();
                thirdKeyEnabled = input.readBoolean();
                firstColumn.read(input);
                secondColumn.read(input);
                thirdColumn.read(input);
                fourthColumn.read(input);
            }
            input.close();
            for (int q = 0; q < entryCount; q++) {
                int id = firstColumn.getInt(q);
                int line = secondColumn.getInt(q);
                int point = thirdColumn.getInt(q);
                int receiver = fourthColumn.getInt(q);
                lookup.put(id, line, point, receiver);
                if (flag == null)
                    return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Save this LPIMapper to the binary {@link java.io.File}.
     *
     * @param file the file to save to.
     */
    public void save(String file) {
        try {
            RandomAccessFile output = new RandomAccessFile(file, strings[2]);
            int version = 1000;
            output.writeInt(version);
            if (version == 1000) {
                output.writeInt(entryCount);
                output.writeBoolean(firstKeyEnabled);
                output.writeBoolean(thirdKeyEnabled);
                firstColumn.save(output);
                secondColumn.save(output);
                thirdColumn.save(output);
                fourthColumn.save(output);
            }
            output.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Number of index assigned ids in this LPIMapper.
     *
     * @return entry count.
     */
    public int count() {
        return entryCount;
    }

    /**
     * Get the index assigned id that corresponds to the line, shot and channel combination.
     *
     * @param line    first dimension of data (like line number)
     * @param point   second dimension of data (like shot or cmp number)
     * @param channel third dimension of data (like receiver number)
     * @return the index assigned id that corresponds to the line, shot and channel combination.
     * @throws Exception thrown if the line, shot and channel combination doesn't exist
     */
    public int getID(int line, int point, int channel) throws Exception {
        try {
            if (!firstKeyEnabled)
                line = -9999;
            if (!thirdKeyEnabled)
                channel = -9999;
            return lookup.get(line, point, channel);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Add a line, point and channel combination. This combination will map to the index to which it is assigned.
     *
     * @param correctMapIndex the index that this line, point and channel combination is assigned.
     * @param lineNumber      the line number in your data set.
     * @param pointNumber     the point (either shot or cmp) in your data set.
     * @param channelNumber   the channel number in your data set.
     * @throws Exception thrown if this line, point and channel combination already exists.
     */
    public void add(int correctMapIndex,
                    int lineNumber,
                    int pointNumber,
                    int channelNumber) throws Exception {
        String flag = TableParser.flag();
        try {
            if (!firstKeyEnabled)
                lineNumber = -9999;
            if (!thirdKeyEnabled)
                channelNumber = -9999;
            if (lookup.containsKey(lineNumber, pointNumber, channelNumber))
                throw new Exception(strings[11]);
            firstColumn.putInt(entryCount, correctMapIndex);
            secondColumn.putInt(entryCount, lineNumber);
            thirdColumn.putInt(entryCount, pointNumber);
            fourthColumn.putInt(entryCount, channelNumber);
            entryCount++;
            lookup.put(correctMapIndex,
                    lineNumber,
                    pointNumber,
                    channelNumber);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        if (flag == null)
            ExceptionMonitor.setFlags(new int[1]);
    }

    private static final String[] strings = decodeStrings();

    private static String[] decodeStrings() {
        String[] decoded =
                new String[15];
        int count = 0;

        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\n';
        int position = -1;
        int key = 43;
        boolean lastBlock = false;

        while (true) {
            if (packedLength == 0) return decoded;
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();

            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 45;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = (new String(chars)).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }

            if (lastBlock)
                return decoded;

            // the second block uses its own key
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0005';
            position = -1;
            key = 77;
            lastBlock = true;
        }
    }
}
