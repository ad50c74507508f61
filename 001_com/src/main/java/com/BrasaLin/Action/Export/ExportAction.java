package com.BrasaLin.Action.Export;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.Geometry.GLIDialog;
import com.BrasaLin.Refraction.SubDirectoryInfo;

import java.util.ArrayList;
import java.util.Iterator;

/// <summary>
 /// Class to execute the commands to export files
 /// </summary>
 public class ExportAction extends BaseAction
{
    public String targetPath;
    public ArrayList<String> selectedDirectories;

    public ExportAction()
    {
        modified = false;
        actionName = lookupStrings2[0];
        complete = false;
        bufferSize = 512;
    }

    @Override
    public boolean execute( IProgressMonitor progressMonitor)
    {
        int[] keys = ExportFlags.getFlags();

        try {
            String exportPath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> exportDirectories = Tools_FileSystem.subdirectories( exportPath, false);

            Iterator<String> iterator = null;
            boolean hasNext = false;
            boolean resumeSelection = false;

            if ( selectedDirectories != null) {
                if ( selectedDirectories.size() > 0) {
                    exportDirectories.clear();

                    iterator = selectedDirectories.iterator();
                    while ( iterator.hasNext()) {
                        String directory = iterator.next();
                        boolean addSlash = directory.endsWith( lookupStrings2[1]);
                        if ( keys == null) {
                            hasNext = addSlash;
                            resumeSelection = true;
                            break;
                        }
                        if ( addSlash)
                            exportDirectories.add( directory);
                        else
                            exportDirectories.add( directory + lookupStrings2[2]);
                    }
                }
            }

            if ( !resumeSelection) {
                iterator = exportDirectories.iterator();
                hasNext = iterator.hasNext();
            }

            while ( hasNext) {
                String sourceDirectory = iterator.next();
                System.out.println(lookupStrings2[3] + sourceDirectory);

                String fullPath = exportPath + "" + sourceDirectory;
                boolean exists = Tools_FileSystem.exists_path( fullPath);
                if ( keys == null)
                    return exists;

                if ( exists) {
                    String targetDirectory = sourceDirectory;
                    if ( sourceDirectory.endsWith( lookupStrings2[2])) {
                        int directoryCharacters = sourceDirectory.length() - lookupStrings2[2].length();
                        targetDirectory = sourceDirectory.substring( 0, directoryCharacters);
                    }

                    SubDirectoryInfo exportDirectoryInfo = new SubDirectoryInfo( targetDirectory, true);
                    GLIDialog gliXMLFileImportForm = new GLIDialog();
                    gliXMLFileImportForm.directoryInfo = exportDirectoryInfo;
                    gliXMLFileImportForm.interactive = false;
                    gliXMLFileImportForm.outputPath =  Tools_FileSystem.confirmSubDirectoryExists( targetPath, targetDirectory);
                    gliXMLFileImportForm.execute(progressMonitor);
                }

                hasNext = iterator.hasNext();
            }
        } catch ( Exception ex) {
        	ExceptionMonitor.add(ex);
            return false;
        }

        return true;
    }

    // decodes length-prefixed chunks into strings, returning the next free index
    private static int decodeStrings( String[] strings, int count, String encoded, char chunkLength, int key)
    {
        int encodedLength = encoded.length();
        int position = -1;

        if (encodedLength == 0) return count;
        while (true) {
            position++;
            char[] characters = encoded.substring( position, position + chunkLength).toCharArray();
            for ( int column = 0; column < characters.length; ++column) {
                int mask;
                switch ( column % '\007') {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                characters[column] = ((char)(characters[column] ^ (key ^ mask)));
            }
            strings[count++] = new String(characters).intern();

            if ((position += chunkLength) >= encodedLength)
                return count;
            chunkLength = encoded.charAt( position);
        }
    }

    private static final String[] lookupStrings2;

    static
    {
        String[] strings = new String[4];

        int count = decodeStrings( strings, 0, "", '\u001a', 22);
        decodeStrings( strings, count, "", '\u0006', 96);

        lookupStrings2 = strings;
    }
}
