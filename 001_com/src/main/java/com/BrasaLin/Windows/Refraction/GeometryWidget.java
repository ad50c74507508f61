/*
 * Provides a closable application frame that shows the Refraction session's database as tabs in
 * the Geometry context, by extending DatabaseTabs and implementing ApplicationFrame. A static
 * initializer fills a four-entry string table once at class load through decode. The title,
 * subtitle, description and the label passed to the superclass constructor are all read from that
 * table by fixed index.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;

public class GeometryWidget extends DatabaseTabs implements ApplicationFrame {
    /**
     * Filled only by the static initializer; its four slots cover indices 0 to 3, the highest any
     * member reads.
     */
    private static final String[] STRINGS;

    static {
        String[] texts = new String[4];
        int count = decode(texts, 0, "", '\b', 10);
        // Starts writing at the count returned by the first call, so the second batch follows the
        // first without overwriting it.
        decode(texts, count, "", '\b', 38);
        STRINGS = texts;
    }

    // Unpacks length-prefixed, XOR-masked texts into target starting at index; returns the next free index.
    private static int decode(String[] target, int index, String packed, int length, int key) {
        int position = 0;
        if (packed.length() == 0) return index;
        while (true) {
            // Only the first chunk's length comes from the parameter; each later length is the
            // char code read just after the previous chunk.
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 122;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                // Each char is XORed with key XOR a mask that cycles every 7 positions; for key 10
                // at i = 8, i % 7 is 1, giving mask 93, so the char is XORed with 87.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    @Override
    public String getTitle() {
        return STRINGS[1];
    }

    @Override
    public String getSubtitle() {
        return STRINGS[0];
    }

    @Override
    public String getDescription() {
        return STRINGS[3];
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    public GeometryWidget() {
        super(RefractionSession.getInstance().getDatabase(), STRINGS[2], RefractionContext.Geometry);
    }
}
