/*
 * Opens a named file as a stream, looking first in the app's internal files directory and falling
 * back to the bundled assets; both lookups go through the ApplicationContext singleton.
 */
package ru.telnovel.betstand_android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.telnovel.betstand_android.ApplicationContext;

public class FileFinder {
    public static InputStream findStreamByFilename(String name) throws Exception{
        try {
            // The FileNotFoundException comes from the FileInputStream constructor when no file
            // with that name exists in the files directory.
            return FileFinder.searchStorageStream(name);
        } catch (FileNotFoundException e) {
            try {
                return FileFinder.searchAssets(name);
            } catch (IOException e1) {}
        }

        // Reached only when the assets lookup also failed with an IOException.
        throw new Exception(name + " doesn't exist");
    }

    private static InputStream searchStorageStream(String filename) throws FileNotFoundException {
        File storageFile = FileFinder.searchStorageFile(filename);
        return new FileInputStream(storageFile);
    }

    public static File searchStorageFile(String filename) throws FileNotFoundException {
        String fullPath = ApplicationContext.getInstance().getFilesDir() + "/" +filename;
        File storageFile = new File(fullPath);
        return storageFile;
    }

    public static InputStream searchAssets(String filename) throws IOException {
        return ApplicationContext.getInstance().getAssets().open(filename);
    }
}
