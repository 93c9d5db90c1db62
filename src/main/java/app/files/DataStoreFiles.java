/*
 * Resolves a file name to a path under a datastore folder in the app's private files directory,
 * without creating anything on disk.
 */
package app.files;

import android.content.Context;

import java.io.File;

public abstract class DataStoreFiles {

    public static final File dataStoreFile(Context context, String fileName) {
        return new File(context.getApplicationContext()
                .getFilesDir(), "datastore/" + fileName);
    }
}
