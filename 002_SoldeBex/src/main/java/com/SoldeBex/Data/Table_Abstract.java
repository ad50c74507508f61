package com.SoldeBex.Data;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.MemoryMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Table_Abstract {

    //===============================================================================================================
    //  These routine are meant to be used when Table is storing Traces so there is an inter-connection

    public synchronized void fillEnsemble(Ensemble targetEnsemble) {

        int colCurrent,rowCurrent;

        try {

            //  Add All the traces to the ensemble
            for (rowCurrent=0;rowCurrent<row_count();rowCurrent++) {
                try {
                    targetEnsemble.addTrace();
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end of rowLoop

            //  Make each column for each trace in ensemble
            for (colCurrent=0;colCurrent<column_count();colCurrent++) {
                String colNameCurrent = column_name(colCurrent);
                DataType colTypeCurrent = column_type(colCurrent);
                int targetColumn = targetEnsemble.dictionary().addEntry(name(), colNameCurrent, colTypeCurrent);
                for (rowCurrent=0;rowCurrent<row_count();rowCurrent++) {
                    Column_Abstract targetColumnCurrent = targetEnsemble.trace(rowCurrent).header();
                    try {
                        if (colTypeCurrent == DataType.Double) targetColumnCurrent.putDouble(targetColumn,this.getDouble(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colTypeCurrent == DataType.Float) targetColumnCurrent.putFloat(targetColumn,this.getFloat(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colTypeCurrent == DataType.Int) targetColumnCurrent.putInt(targetColumn,this.getInt(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colTypeCurrent == DataType.Short) targetColumnCurrent.putInt(targetColumn,this.getInt(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colTypeCurrent == DataType.Bool) targetColumnCurrent.putBool(targetColumn,this.getBool(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colTypeCurrent == DataType.Long) targetColumnCurrent.putLong(targetColumn,this.getLong(rowCurrent,colCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                }//  end rowloop
            }//  end colum loop

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public synchronized void populateFromEnsemble(Ensemble sourceEnsemble) {

        int colCurrent,rowCurrent;

        try {

            //  remove the current contents of the table
            row_clear(false);
            for (rowCurrent=0;rowCurrent<sourceEnsemble.traceCount();rowCurrent++) try {
                row_increment();
            } catch (Exception ex) {
                throw wrapException (ex);
            }//  end try-catch

            //  loop over the columns and populate the table
            String ensembleNameCurrent = name();
            for (colCurrent=0;colCurrent<column_count();colCurrent++) {
                String nameCurrent = column_name(colCurrent);
                try {
                    //  The result of the lookup is not used
                    sourceEnsemble.dictionary().containsEntry(ensembleNameCurrent,nameCurrent);
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

                DataType typeCurrent = sourceEnsemble.dictionary().getPreferredType(ensembleNameCurrent, nameCurrent);
                int dictionaryIndex = sourceEnsemble.dictionary().getEntryIndex(ensembleNameCurrent, nameCurrent);
                for (rowCurrent=0;rowCurrent<sourceEnsemble.traceCount();rowCurrent++) {

                    if ((typeCurrent==DataType.Int)||(typeCurrent==DataType.Short)) {
                        try {
                            int value = sourceEnsemble.trace(rowCurrent).header().getInt(dictionaryIndex);
                            putInt(rowCurrent,colCurrent,value);
                        } catch (Exception ex) {
                            throw wrapException (ex);
                        }//  end try-catch
                    } else if (typeCurrent==DataType.Bool) {
                        try {
                            boolean value = sourceEnsemble.trace(rowCurrent).header().getBool(dictionaryIndex);
                            putBool(rowCurrent,colCurrent,value);
                        } catch (Exception ex) {
                            throw wrapException (ex);
                        }//  end try-catch
                    } else {
                        double value = sourceEnsemble.trace(rowCurrent).header().getDouble(dictionaryIndex);
                        putDouble(rowCurrent,colCurrent,value);
                    }//  end if data type

                }//  end rowloop
            }//  end colm loop

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //
    //===============================================================================================================
    //  Specialized routines for selecting the nearest spatial point

    public int bestRow=-9999;
    public int bestValue=-9999;
    public boolean bestChanged=false;
    public int nearestRow=-9999;
    public int nearestValue=-9999;

    public synchronized boolean selectNearestSpatialPoint_MouseMove (double currentRealX,double currentRealY) throws Exception {

        double currentD,bestD,dX,dY,bestX=0.0d,bestY=0.0d;
        bestD=1.0E40d;

        try {
            //  Validate Table
            String columnNameValue = name() + stringTable[42];
            try {
                //  Validate Table has columns name needed to preform operation
                if (!column_exists (stringTable[26])) {
                    throw new Exception (stringTable[2]);
                }//  end if
                if (!column_exists (stringTable[36])) {
                    throw new Exception (stringTable[34]);
                }//  end if
                if (!column_exists (columnNameValue)) {
                    throw new Exception (stringTable[37]);
                }//  end if

                //  Table is populated
                if (row_count ()<1) return false;
            } catch (Exception ex) {
                throw wrapException (ex);
            }

            //  Determine Positions of needed columns
            int position_Column_X = column_indexOfColumn(stringTable[40]);
            int position_Column_Y = column_indexOfColumn(stringTable[8]);
            int position_Column_Value = column_indexOfColumn(columnNameValue);

            //  Loop through all rows and pick the closest REAL X and REAL Y
            int bestRowCurrent = -9999;
            for(int rowCurrent=0;rowCurrent<row_count();rowCurrent++) {

                //  Compute the Manhattan Distance
                dX = (double) currentRealX-getDouble(rowCurrent,position_Column_X);
                dY = (double) currentRealY-getDouble(rowCurrent,position_Column_Y);
                currentD = (double) Math.abs(dX) + (double) Math.abs(dY);

                //  Record the cell number with the smallest distance
                try {
                    if (currentD<bestD) {
                        bestRowCurrent = rowCurrent;
                        bestD = currentD;
                        bestX = getDouble(rowCurrent,position_Column_X);
                        bestY = getDouble(rowCurrent,position_Column_Y);
                    }//  end if
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end rowloop

            //  record the row
            try {
                bestChanged = bestRowCurrent!=bestRow;
            } catch (Exception ex) {
                throw wrapException (ex);
            }//  end try-catch
            bestRow=bestRowCurrent;
            bestValue = this.getInt(bestRow,position_Column_Value);
            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }//  end method


    public static Table_Abstract make_dummy (String name,int rows) {

        int rowCurrent,placeHolder;

        try {

            Table_Abstract dummy = new Table_Memory();
            dummy.setName(name);

            int columnID = dummy.column_append(name+stringTable[15],DataType.Int);
            int columnFirst = dummy.column_append(stringTable[24],DataType.Double);
            int columnSecond = dummy.column_append(stringTable[18],DataType.Double);
            int columnThird = dummy.column_append(stringTable[25],DataType.Double);
            int columnFourth = dummy.column_append(stringTable[9],DataType.Double);
            int columnFifth = dummy.column_append(stringTable[4],DataType.Double);

            dummy.column_append(stringTable[6],DataType.Double);
            dummy.column_append(stringTable[45],DataType.Double);
            dummy.column_append(stringTable[39],DataType.Double);



            for (rowCurrent=0;rowCurrent<rows;rowCurrent++) {

                placeHolder = dummy.row_increment();
                try {
                    dummy.putInt(placeHolder,columnID,rowCurrent);
                    dummy.putDouble(placeHolder,columnFirst,placeHolder*rowCurrent);


                    dummy.putDouble(placeHolder,columnSecond,placeHolder*rowCurrent);
                    dummy.putDouble(placeHolder,columnThird,placeHolder*rowCurrent);
                    dummy.putDouble(placeHolder,columnFourth,placeHolder*rowCurrent);
                    dummy.putDouble(placeHolder,columnFifth,placeHolder*rowCurrent);

                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

            }

            return dummy;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }

    }


    public synchronized boolean selectNearestSpatialPoint (double currentRealX,double currentRealY) throws Exception {

        double dX,dY,bestD,currentD;
        bestD=1.0E40d;

        nearestRow = -9999;
        nearestValue = -9999;

        try {

            //  Validate Table
            String columnNameValue = name()+stringTable[15];
            try {
                //  Validate Table has columns name needed to preform operation
                if (!column_exists (stringTable[40])) {
                    throw new Exception (stringTable[23]);
                }//  end if
                if (!column_exists (stringTable[8])) {
                    throw new Exception (stringTable[13]);
                }//  end if
                if (!column_exists (columnNameValue)) {
                    throw new Exception (stringTable[38]);
                }//  end if

                //  Table is populated
                if (row_count ()<1) return false;
            } catch (Exception ex) {
                throw wrapException (ex);
            }

            //  Determine Positions of needed columns
            int position_Column_X = column_indexOfColumn(stringTable[40]);
            int position_Column_Y = column_indexOfColumn(stringTable[8]);
            int position_Column_Value = column_indexOfColumn(columnNameValue);

            //  Loop through all rows and pick the closest REAL X and REAL Y
            for(int rowCurrent=0;rowCurrent<row_count();rowCurrent++) {

                dX = (currentRealX-getDouble(rowCurrent,position_Column_X));
                dY = (currentRealY-getDouble(rowCurrent,position_Column_Y));

                //  Compute Euclidean Distance without taking square root, (for performance reasons)
                currentD = (dX*dX+dY*dY);

                //  Record the cell number with the smallest distance
                try {
                    if (currentD<bestD) {
                        nearestRow = rowCurrent;
                        bestD = currentD;
                    }//  end if
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end rowloop

            //  grab the value of the selected row
            nearestValue = this.getInt(nearestRow,position_Column_Value);
            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }//  end method
    //
    //===============================================================================================================
    public abstract HashMap_Integer createMapID() throws Exception;
    public abstract HashMap_Integer createMapTwoColumn (String columnNameKey,String columnNameValue) throws Exception;

    //==============================================================================================================================
    //                       Methods to Interface with External File Format
    //

    //  Export only the rows whose value in the given column lies within the range
    public synchronized void exportCSV (String destinationPathText,String columnName,double minimum,double maximum) {

        BufferedWriter bufferedWriter = null;

        try {

            int positionColumn = column_indexOfColumn(columnName);
            bufferedWriter = new BufferedWriter(new FileWriter(destinationPathText));

            //  Export the column Names
            for (int columnCurrent=0;columnCurrent<column_count();columnCurrent++) {
                try {
                    if (columnCurrent>=1) bufferedWriter.write(stringTable[35]);
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

                bufferedWriter.write(column_name(columnCurrent));

            }//  end column loop
            bufferedWriter.newLine();

            //  Export the data
            for (int h=0;h<row_count();h++) {
                double value = getDouble(h,positionColumn);
                if (value>=minimum && value<=maximum) {
                    for (int columnCurrent=0;columnCurrent<column_count();columnCurrent++) {
                        try {
                            if (columnCurrent>=1) bufferedWriter.write(stringTable[35]);
                        } catch (Exception ex) {
                            throw wrapException (ex);
                        }//  end try-catch

                        bufferedWriter.write(getString(h,columnCurrent));

                    }//  end column loop

                    bufferedWriter.newLine();
                }//  end if in range

            }//  end output loop for rows

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

        try {
            if (bufferedWriter!=null) {
                bufferedWriter.flush();
                bufferedWriter.close();
            }//  end if
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

    }//  end method

    public synchronized void importXML (String sourcePath) {

    int posColumnRow;

    try {

       //  Remove columns
       column_removeAll();

       //  Set the tables rows to zero
       row_clear(true);

       //  Nothing to import if the file does not exist
       if (!Tools_FileSystem.exists_file(sourcePath)) return;

       //  Import in Data

       Document domDocument = Tools_XML.readDocument(sourcePath);
       Element domRoot = (Element) domDocument.getFirstChild();

       //  Set the name
       String newName = domRoot.getAttribute(stringTable[1]);
       setName(newName);

       //  Set the row count
        int rows = Integer.parseInt(domRoot.getAttribute(stringTable[21]));
        row_countset(rows);

        //  Add Columns to the table
        ArrayList<Element> childrenColumn = Tools_XML.getChildListWithTagName(domRoot,stringTable[5]);
        for(Element columnXML:childrenColumn) {

            //  Grab the contents
            String nameColumn = columnXML.getAttribute(stringTable[1]);
            String descColumn = columnXML.getAttribute(stringTable[30]);

            //  Append the Column to the Table
            DataType colType = DataType.typeFromDescription(descColumn);
            int currentColumn = column_append(nameColumn,colType);

            //  Row Loop
            ArrayList<Element> childrenRow = Tools_XML.getChildListWithTagName(columnXML,stringTable[12]);
            for (Element rowXML:childrenRow) {

                posColumnRow = Integer.parseInt(rowXML.getAttribute(stringTable[3]));
                String rowContents = rowXML.getAttribute(stringTable[19]);
                putString(posColumnRow,currentColumn,rowContents);
            }//  end row loop
        }//  end column loop


     } catch (Exception ex) {
          ExceptionMonitor.add(ex);
     }//  end try-catch

    }//  end method importXML

    public synchronized void exportXML (String destinationPath) {

        boolean finished = false;

        try {

            long memUsedStartBean = MemoryMonitor.singleton().used_bean();
            long memUsedStartRuntime = MemoryMonitor.singleton().used_runtime();

            //  Create the DOM XML document
            Document domDocument = Tools_XML.createDocument();
            Element domRoot = domDocument.createElement(stringTable[17]);
            domDocument.appendChild(domRoot);
            domRoot.setAttribute(stringTable[20],name());
            domRoot.setAttribute(stringTable[47], Integer.toString(row_count()));

            //  Export the column data
            for (int columnCurrent=0;columnCurrent<column_count();columnCurrent++) {
                Element domChildColumn = domRoot.getOwnerDocument().createElement(stringTable[27]);
                domRoot.appendChild(domChildColumn);
                domChildColumn.setAttribute(stringTable[1],column_name(columnCurrent));
                domChildColumn.setAttribute(stringTable[44],column_type(columnCurrent).Description);

                for (int h=0;h<row_count();h++) {
                    Element domChildRow = domRoot.getOwnerDocument().createElement(stringTable[31]);
                    try {
                        domChildColumn.appendChild(domChildRow);
                        domChildRow.setAttribute(stringTable[46],Integer.toString(h));
                        domChildRow.setAttribute(stringTable[10],getString(h,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch
                }//  end fill loop for column
            }//  end column loop

            //  Save The Document
            Tools_XML.writeDocumentToFile(domDocument,destinationPath);
            finished = true;

            //  Write Memory Usage to standard output
            if (finished) {
                long memUsedEndBean = MemoryMonitor.singleton().used_bean();
                long memUsedEndRuntime = MemoryMonitor.singleton().used_runtime();
                long memUsedBean = (memUsedEndBean - memUsedStartBean) / 1000000L;
                long memUsedRuntime = (memUsedEndRuntime - memUsedStartRuntime) / 1000000L;
                System.out.println(stringTable[41] + name() + stringTable[7] + memUsedBean + stringTable[32] + memUsedRuntime);
            }//  end if

         } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

    }//  end method exportXML



    //  Simpler text output that skips columns whose names start with one of the listed prefixes
    public synchronized void exportCSV_Basic (String destinationPathText) {

        BufferedWriter bufferedWriter = null;

        try {

            //  Set of starts
            ArrayList<String> starts = new ArrayList<> ();
            starts.add(stringTable[22]);
            starts.add(stringTable[43]);
            starts.add(stringTable[11]);
            starts.add(stringTable[16]);
            starts.add(stringTable[28]);
            starts.add(stringTable[14]);


            ArrayList<Integer> columns = new ArrayList<> ();
            for (int columnCurrent=0;columnCurrent<column_count();columnCurrent++) {

                String name = column_name(columnCurrent);
                name = name.toUpperCase();
                boolean bad = false;
                for (String filterCurrent:starts) {
                    try {
                        bad = bad || name.startsWith(filterCurrent);
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch
                }//  end current filter loop

                try {
                    if (!bad) columns.add(columnCurrent);
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

            }//  end current column loop

            bufferedWriter = new BufferedWriter(new FileWriter(destinationPathText));

            //  Export the column Names
            for (int columnCurrent=0;!(columnCurrent>=columns.size());columnCurrent++) {
                try {
                    if (columnCurrent>=1) bufferedWriter.write("");
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

                int col = columns.get(columnCurrent);
                bufferedWriter.write(column_name(col));


            }//  end column loop
            bufferedWriter.newLine();

            //  Export the data
            for (int h=0;h<row_count();h++) {
                for (int columnCurrent=0;!(columnCurrent>=columns.size());columnCurrent++) {
                    try {
                        if (columnCurrent>=1) bufferedWriter.write("");
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch



                    int col = columns.get(columnCurrent);
                    bufferedWriter.write(getString(h,col));

                }//  end column loop

                bufferedWriter.newLine();

            }//  end output loop for rows

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

        try {
            if (bufferedWriter!=null) {
                bufferedWriter.flush();
                bufferedWriter.close();
            }//  end if
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

    }//  end method

    public synchronized void exportCSV (String destinationPathText) {

        BufferedWriter bufferedWriter = null;

        try {

            bufferedWriter = new BufferedWriter(new FileWriter(destinationPathText));

            //  Export the column Names
            for (int columnCurrent=0;!(columnCurrent>=column_count());columnCurrent++) {
                try {
                    if (columnCurrent>=1) bufferedWriter.write(stringTable[0]);
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

                bufferedWriter.write(column_name(columnCurrent));


            }//  end column loop
            bufferedWriter.newLine();

            //  Export the data
            for (int h=0;h<row_count();h++) {
                for (int columnCurrent=0;!(columnCurrent>=column_count());columnCurrent++) {
                    try {
                        if (columnCurrent>=1) bufferedWriter.write(stringTable[35]);
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    bufferedWriter.write(getString(h,columnCurrent));

                }//  end column loop

                bufferedWriter.newLine();

            }//  end output loop for rows

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

        try {
            if (bufferedWriter!=null) {
                bufferedWriter.flush();
                bufferedWriter.close();
            }//  end if
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

    }//  end method

    //  Capability to do column
    public synchronized void exportColumn (String destinationPathText) {

        BufferedWriter bufferedWriter = null;
        int widthChar = 0;

        try {

            bufferedWriter = new BufferedWriter(new FileWriter(destinationPathText));

            //  Compute the Maximum with of the Char
            widthChar = 11;
            for (int columnCurrent=0;!(columnCurrent>=column_count());columnCurrent++) {
                try {
                    widthChar = Math.max(widthChar, column_name(columnCurrent).length());
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end for
            widthChar += 2;

            //  Write the character just to format for above
            StringBuilder sline = null;

            //  Export the column Names
            sline = new StringBuilder();
            for (int columnCurrent=0;!(columnCurrent>=column_count());columnCurrent++) {
                int positionChar = (columnCurrent+1)*widthChar;
                try {
                    sline.append(column_name(columnCurrent));
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch

                try {
                    while (sline.length()<positionChar) {
                        sline.append(" ");
                    }//  end while
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end column

            //  Write out the data
            bufferedWriter.write(sline.toString());
            bufferedWriter.newLine();

            //  Iterate through the column and write out the data
            for (int h=0;h<row_count();h++) {
                sline = new StringBuilder();
                for (int columnCurrent=0;!(columnCurrent>=column_count());columnCurrent++) {
                    int positionChar = (columnCurrent+1)*widthChar;
                    sline.append(getString(h,columnCurrent));

                    try {
                        while (sline.length()<positionChar) {
                            sline.append(" ");
                        }
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                }//  end column loop

                bufferedWriter.write(sline.toString());
                bufferedWriter.newLine();
            }//  end output loop for rows

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

        //  Close the file
        try {
            if (bufferedWriter!=null) {
                bufferedWriter.flush();
                bufferedWriter.close();
            }//  end if
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }//  end try-catch

    }//  end method

    //  Append the columns and rows of another table, returns the row count before appending
    public synchronized int append (Table_Abstract sourceTable) {

        try {

            int firstRow = row_count();
            int[] targetColumns = new int[sourceTable.column_count()];

            //  Add the columns of the source table
            for (int columnCurrent=0;columnCurrent<sourceTable.column_count();columnCurrent++) {
                String nameColumn = sourceTable.column_name(columnCurrent);
                DataType colType = sourceTable.column_type(columnCurrent);
                try {
                    targetColumns[columnCurrent] = column_append(nameColumn,colType);
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end column loop

            //  Copy the rows of the source table
            for (int rowCurrent=0;rowCurrent<sourceTable.row_count();rowCurrent++) {
                int rowTarget = row_increment();
                for (int columnCurrent=0;columnCurrent<sourceTable.column_count();columnCurrent++) {
                    DataType colType = sourceTable.column_type(columnCurrent);

                    try {
                        if (colType == DataType.Bool) putBool(rowTarget,targetColumns[columnCurrent],sourceTable.getBool(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Double) putDouble(rowTarget,targetColumns[columnCurrent],sourceTable.getDouble(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Float) putFloat(rowTarget,targetColumns[columnCurrent],sourceTable.getFloat(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Int) putInt(rowTarget,targetColumns[columnCurrent],sourceTable.getInt(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Short) putInt(rowTarget,targetColumns[columnCurrent],sourceTable.getInt(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Long) putLong(rowTarget,targetColumns[columnCurrent],sourceTable.getLong(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                    try {
                        if (colType == DataType.Text) putString(rowTarget,targetColumns[columnCurrent],sourceTable.getString(rowCurrent,columnCurrent));
                    } catch (Exception ex) {
                        throw wrapException (ex);
                    }//  end try-catch

                }//  end column loop
            }//  end row loop

            return firstRow;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return row_count();
        }//  end try-catch

    }//  end method

    public static String defaultName;
    //
    //  Saving and reading depend on the table implementation
    public abstract void saveBinary (String files)throws Exception;
    public abstract void readBinary (String files)throws Exception;

    public synchronized void saveToPath (String path) throws Exception {
        try {
            String positionCache = path + "" + name() + stringTable[33];
            exportXML (positionCache);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }//  end try-catch
    }//  end method

    public boolean modifiedSinceLastSave () {
        return this.modified;
    }//  end method

    //  Command to eliminate all the columns in past storage
    public abstract void moveColumnsToUnusedStorage ();
    public abstract void deleteColumnsInUnusedStorage ();

    //===============================================================================================================
    //  Trace header index access
    public abstract int traceHeader_getIndex (int rowCurrent) throws Exception;
    public abstract void traceHeader_setIndex (int rowCurrent,int index) throws Exception;
    //
    //===============================================================================================================



    public synchronized boolean canConvertToDouble (int row,int col) {
        try {

            if (col<0) return false;

            String cellValue = this.getString (row,col);
            int sizeOfArray = cellValue.length();

            if (sizeOfArray<1) return false;

            //  Verify the value parses as a double
            try {
                Double.parseDouble(cellValue);
                return true;
            } catch (Exception ex) {
            }//  end try catch
            return false;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }//  end try-catch
    }//  end

    //  Method returns true if all the ints in a column are equal to first
    public synchronized boolean columnHasSingleValue (String columnName) throws Exception {

        try {
            //  An empty table is treated as having a single value
            if (row_count()<1) return true;

            //  Initialize
            int valueCurrent,valueFirst;
            int colPosition = column_indexOfColumn(columnName);
            valueFirst =getInt(0,colPosition);

            //  Iterate and compare
            for (int rowCurrent=1;rowCurrent<row_count();rowCurrent++) {
                try {
                    valueCurrent = getInt(rowCurrent,colPosition);
                    if ((valueFirst!=valueCurrent)) return false;
                } catch (Exception ex) {
                    throw wrapException (ex);
                }//  end try-catch
            }//  end for

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }//  end catch

    }//  end method

    //===============================================================================================================
    //   SECTION: Polymorphic Methods and attributes that will depend on the background engine
    //
    //  Methods - Common to all Table Engines
    protected boolean modified = false;
    public abstract String name () throws Exception;
    public abstract void setName (String newName);

    //
    //  Methods - Specif Aceess Methods
    public abstract void putBool (int row,int column,boolean value) throws Exception;
    public abstract boolean getBool (int row,int column) throws Exception;
    public abstract void putInt (int row,int column,int value) throws Exception;
    public abstract int getInt (int row,int column) throws Exception;
    public abstract void putLong (int row,int column,long value) throws Exception;
    public abstract long getLong (int row,int column) throws Exception;

    public abstract void putFloat (int row,int column,float value) throws Exception;
    public abstract float getFloat (int row,int column) throws Exception;
    public abstract void putDouble (int row,int column,double value) throws Exception;
    public abstract double getDouble (int row,int column) throws Exception;
    public abstract void putString (int row,int column,String value) throws Exception;
    public abstract String getString (int row,int column) throws Exception;
    public abstract String getString (int row,int column,int index) throws Exception;
    public abstract void column_copy_double (String sourceName,String targetName) throws Exception;

    //
    //  Methods - Specific to Column
    public abstract int column_count ();
    public abstract boolean column_exists (String name) throws Exception;
    public abstract int column_append (String name,DataType type) throws Exception;
    public abstract ArrayList<String> column_listOfNames () throws Exception;
    public abstract String column_name (int column) throws Exception;
    public abstract DataType column_type (int column) throws Exception;
    public abstract int column_indexOfColumn (String name) throws Exception;
    public abstract void column_setToValue (int column,double value) throws Exception;
    public abstract void column_removeAll () throws Exception;
    public abstract void column_range (String name,Range_Double range) throws Exception;

    //
    //  Methods - Specific to Row
    public abstract void row_countset (int targetLength) throws Exception;
    public abstract int row_count ();
    public abstract void row_delete (int row) throws Exception;
    public abstract void row_clearRowValues (int row) throws Exception;
    public abstract int row_increment () throws Exception;
    public abstract void row_clear (boolean deletePastRow) throws Exception;

    //
    //===============================================================================================================
    //  Ensemble Storage
    protected class EnsembleConnector {
        public int traceIndex;
    }//  end sub-class

    //===============================================================================================================
    //  EXCEPTION HANDLER
    private static ExceptionMonitor[] exceptionMonitors;
    public static void setExceptionMonitors(ExceptionMonitor[] value) {exceptionMonitors = value;}
    public static ExceptionMonitor[] getExceptionMonitors() {return exceptionMonitors;}
    private static Exception wrapException(Exception ex) {return ex;}


    //===============================================================================================================
    //  String table

    private static final String[] stringTable;

    static {

        int ch0;
        int int1;
        char charArray1[];
        String str1;
        char ch1;

        String[] strings = new String[48];
        int stringCount = 0;
        setExceptionMonitors(new ExceptionMonitor[1]);

        //  First block of encoded strings, the length of its first string is fixed
        String bigString = "";
        int byteArraySize = "".length();
        char ch2 = '\002';
        int p1 = -1;
        int key = 11;
        boolean secondBlock = false;

        strLoop: while (byteArraySize > 0) {

            p1++;
            str1 = bigString.substring(p1,p1+ch2);

            //  Grab chars and descramble
            charArray1 = str1.toCharArray();
            for(int1=0;int1<charArray1.length;int1++) {
                ch1 = charArray1[int1];
                switch (int1%7) {

                    case 0: {ch0 = (int) (12+60);  break;}

                    case 1: {ch0 = (int) (72+12);  break;}

                    case 2: {ch0 = (int) (17+56);  break;}

                    case 3: {ch0 = (int) (42-20);  break;}

                    case 4: {ch0 = (int) (64+41);  break;}

                    case 5: {ch0 = (int) (12+0);  break;}

                    default: {ch0 = (int) 22;  break;}

                }//  end switch
                ch1 = (char) (ch1 ^ (key ^ ch0));
                charArray1[int1]=ch1;
            }//  end xor loop

            //  Store the decoded string
            str1 = new String(charArray1).intern();
            strings[stringCount++]=str1;
            p1+=ch2;

            //  Each following string is prefixed by its length
            if (p1<byteArraySize) {
                ch2=bigString.charAt(p1);
                continue;
            }//  end if

            if (secondBlock) break strLoop;

            //  Switch to the second block of encoded strings
            bigString = "";
            byteArraySize = "".length();
            ch2 = '\005';
            p1 = -1;
            key = 94;
            secondBlock = true;

        }//  end string loop

        stringTable = strings;
        defaultName = stringTable[29];

    }//  end static block

    //
    //===============================================================================================================



}//  end class
