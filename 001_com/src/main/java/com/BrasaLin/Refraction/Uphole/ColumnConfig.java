package com.BrasaLin.Refraction.Uphole;

import java.util.ArrayList;

/**
 * What the uphole import wizard gathers: the delimited text file with the uphole data and the names of its columns
 * (read from its first line, then renamed by the wizard pages to the roles they are given).
 */
public class ColumnConfig {

    /** the text file of the uphole data ("" until one is chosen) */
    public String filePath = "";
    /** the names of the file's columns, in file order */
    public ArrayList<String> columnNames = new ArrayList<String>();
}
