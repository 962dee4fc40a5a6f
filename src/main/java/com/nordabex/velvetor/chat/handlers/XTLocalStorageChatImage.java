/*
 * Copies images into a chat_image_storage directory under the app's files directory and reports
 * whether a file is already there. Both save methods run the copy on an AsyncTask, skip it when a
 * file with the target name exists, and write in 1024-byte chunks. A copy error deletes the partly
 * written file, and errors are printed rather than passed to the caller. fileExist, which
 * XTImageLoader uses, builds the same path from a URI's last path segment.
 */
package com.nordabex.velvetor.chat.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Singleton che si occupa di gestire il salvataggio di immagini nella memoria interna dell'applicazione
 */
public final class XTLocalStorageChatImage {
    /**
     * The shared instance is created on the first getInstance call. The context given then is
     * kept, and contexts passed on later calls are ignored.
     */
    private static XTLocalStorageChatImage instance;
    private final Context context;
    private final File storage;

    private final String DIRECTORY_CACHE_IMAGE_NAME = "chat_image_storage";

    private XTLocalStorageChatImage(Context context) {
        this.context = context;
        this.storage = new File(context.getFilesDir().getPath() + File.separator +
                DIRECTORY_CACHE_IMAGE_NAME);
        // The result of mkdir is not checked; when the directory already exists, the call does
        // nothing.
        this.storage.mkdir();
    }

    public static XTLocalStorageChatImage getInstance(Context context) {
        if (instance == null) {
            instance = new XTLocalStorageChatImage(context);
        }
        return instance;
    }

    /**
     * Returns before the copy finishes. The file is stored under the name argument, so fileExist
     * finds it only when that name equals the last path segment of the URI being checked.
     */
    public void saveFileFromInternalStore(final Uri image, final String name) throws IOException {
        new AsyncTask<Uri, Void, Void>() {
            @Override
            protected Void doInBackground(Uri... uris) {
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(image);
                    File targetFile = new File(storage.getPath() + File.separator + name);
                    // An existing file is kept as it is, so saving twice under one name never
                    // overwrites the first copy.
                    if(targetFile.exists()){
                        inputStream.close();
                        return null;
                    }
                    // Makes the file writable for all users, not only the owner, before it is
                    // opened for writing.
                    targetFile.setWritable(true, false);

                    OutputStream outputStream = new FileOutputStream(targetFile);

                    byte[] buffer = new byte[1024];
                    int length;
                    try {
                        // The loop stops on any read of 0 or fewer bytes; read returns -1 at the
                        // end of the stream.
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        outputStream.close();
                    } catch (IOException e) {
                        // Removing the partial file stops a later fileExist call from treating it
                        // as a complete image. The exception is then rethrown to the outer
                        // handler, which prints it.
                        targetFile.delete();
                        outputStream.close();
                        throw e;
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void saveFileFromExternalLink(final URL imageUrl){
        new AsyncTask<URL, Void, Void>() {
            @Override
            protected Void doInBackground(URL... urls) {
                try {
                    InputStream inputStream = imageUrl.openStream();
                    // Stored under the last path segment, the name fileExist looks for.
                    File targetFile = new File(storage.getPath() + File.separator + Uri.parse(imageUrl.toString()).getLastPathSegment());
                    if(targetFile.exists()){
                        inputStream.close();
                        return null;
                    }
                    targetFile.setWritable(true, false);

                    OutputStream outputStream = new FileOutputStream(targetFile);

                    byte[] buffer = new byte[1024];
                    int length;
                    try {
                        // Here the loop stops only at -1, the end-of-stream value.
                        while ((length = inputStream.read(buffer)) >= 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        outputStream.close();
                    } catch (IOException e) {
                        targetFile.delete();
                        outputStream.close();
                        throw e;
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public boolean fileExist(Uri file){
        File targetFile = new File(storage.getPath() + File.separator + file.getLastPathSegment());
        return targetFile.exists();
    }

}
