/*
 * Fetches one URL with OkHttp on the background thread and streams the body into a sibling file
 * whose name ends in ".part". Once the whole body is written and the stream is closed, it renames
 * that file to the final name. doInBackground passes the finished file, or null on any failure, to
 * onPostExecute. That method runs on the main thread, shows a toast and passes the file to the
 * optional callback.
 */
package com.selvirex.fun_call.utiles;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvirex.fun_call.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the url given to execute() into the download file named fileName (.mp3), then tells
 * the user and the callback.
 */
public class FileDownloadTask extends AsyncTask<String, Void, File> {

    /** Called on the main thread with the saved file. */
    public interface DownloadCallback {
        void onDownloaded(File file);
    }

    private final Context context;
    private final String fileName;
    private final DownloadCallback callback;

    public FileDownloadTask(Context context, String fileName, DownloadCallback callback) {
        // The application context is kept rather than the caller's, so the running task holds no
        // screen that may close before it ends.
        this.context = context.getApplicationContext();
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = CommonUtils.getDownloadFile(fileName, "mp3");
        // For a final path ending in x.mp3 the bytes go to x.mp3.part, so the final name appears
        // only for a complete download.
        File partial = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            // Only urls[0] is used; any further arguments given to execute() are ignored.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(urls[0]).build()).execute();
            try {
                // A non-2xx status returns null before the .part file is opened; the outer finally
                // still closes the response.
                if (!response.isSuccessful()) {
                    return null;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            // If the rename fails, null makes onPostExecute report a failed download.
            return partial.renameTo(file) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a directory that could not be made, deletes the .part file
            // before reporting null.
            partial.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, context.getString(R.string.download_done, file.getName()), Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onDownloaded(file);
        }
    }
}
