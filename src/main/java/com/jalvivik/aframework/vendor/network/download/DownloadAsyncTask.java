/*
 * Copies an HTTP download into a file on a background thread. It reports to a DownloadCallback on
 * the UI thread through the AsyncTask steps: onPreExecute first, then onProgressUpdate as data
 * arrives, then onPostExecute with the outcome.
 */
package com.jalvivik.aframework.vendor.network.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] to the file params[1], telling the callback the progress in percent.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String> {

    private final DownloadCallback callback;

    public DownloadAsyncTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onDownloadPreare();
    }

    /**
     * Gives null when the file is complete, else the reason it is not.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // This is -1 when the server sends no length, and progress is then never published.
            int length = connection.getContentLength();
            File file = new File(params[1]);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each chunk is written. A cancel returns the cancel text, and
                    // try-with-resources still closes both streams.
                    if (callback.onCancel()) {
                        return "下载已取消";
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    if (length > 0) {
                        // Percent of the bytes received so far: for example, 50000 of 200000 bytes
                        // gives 25.
                        publishProgress(total * 100 / length);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            // Any exception, from opening the URL to writing the file, returns the failure text
            // followed by the exception's message.
            return "下载失败：" + e.getMessage();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onChangeProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String errMessage) {
        // A null from doInBackground means success; any text is the failure or cancel reason.
        callback.onCompleted(errMessage == null, errMessage);
    }
}
