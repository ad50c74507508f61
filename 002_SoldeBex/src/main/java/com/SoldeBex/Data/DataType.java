/*
 * Lists the value types, each with the display text it carries, and maps such text back to a
 * constant. The lookup tries the display text first, then the constant name, and falls back to
 * Text.
 */
package com.SoldeBex.Data;

/**
 * The storage types a table column or a header entry can have. The order of the first three constants is relied
 * upon by the type combo boxes (Short, Int, Float are listed by ordinal).
 */
public enum DataType {

    Short("Short"),
    Int("Int"),
    Float("Float"),
    Double("Double"),
    Long("Long"),
    Bool("Bool"),
    Text("Text"),
    FloatIBM("IBM Float");

    /**
     * Human readable description, used in combo boxes and as the type attribute of exported tables
     */
    public final String Description;

    DataType(String description) {
        this.Description = description;
    }

    /**
     * Find the type for a description written by {@link #Description}. The constant name is accepted as well and
     * case is ignored. Anything unknown is treated as text since every value can be kept as text.
     *
     * @param description the description text
     * @return the matching type, Text when nothing matches, null for a null description
     */
    public static DataType typeFromDescription(String description) {
        if (description == null) return null;
        // Trimming lets " int " match Int. Matching ignores case, so "float" and "FLOAT" both give
        // Float.
        String trimmed = description.trim();
        for (DataType type : values()) {
            if (type.Description.equalsIgnoreCase(trimmed)) return type;
        }
        // This second pass lets a constant name whose description differs, such as "FloatIBM" for
        // "IBM Float", still match. Descriptions are tried first, so they win.
        for (DataType type : values()) {
            if (type.name().equalsIgnoreCase(trimmed)) return type;
        }
        return Text;
    }
}
