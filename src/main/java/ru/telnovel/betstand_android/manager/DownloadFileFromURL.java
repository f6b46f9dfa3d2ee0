/*
 * Downloads one URL in an AsyncTask, writes the body under the app's files directory and reports
 * the outcome to a StateListener. doInBackground maps the URL onto a local path and streams the
 * body to it, returning null on success or an error message on failure. onPostExecute then calls
 * onComplete or onError and drops the listener, so each instance serves a single run.
 */
package ru.telnovel.betstand_android.manager;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.util.StringUtil;

class DownloadFileFromURL extends AsyncTask<String, String, String> {

    private StateListener listener;
    private String filename;

    DownloadFileFromURL(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
        void onComplete();
        void onError(String message);
    }

    /**
     * Before starting background thread
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloading file in background thread
     */
    @Override
    protected String doInBackground(String... f_url) {
        try {
            filename = f_url[0];
            int count;
            URL url = new URL(filename);
            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a tipical 0-100%
            // progress bar
            int lengthOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);

            int startFrom = "download_a/".length() + "http://files.example/".length();
            // Output stream to write file
            File filesDir = ApplicationContext.getInstance().getFilesDir();
            String outputUrl = filesDir + "/" + filename.substring(startFrom);
            Logger.log("outputUrl : " + outputUrl);

            String basePath = filesDir.getCanonicalPath() + File.separator;
            // Rejects the write when the resolved path leaves the files directory, for example
            // through .. segments. The trailing separator stops a sibling directory whose name
            // only starts with the same text from passing.
            if (!new File(outputUrl).getCanonicalPath().startsWith(basePath)) {
                input.close();
                throw new IOException("Invalid file path: " + outputUrl);
            }

            File dir = new File(StringUtil.getDirectoryFromUrl(outputUrl));
            if (!dir.exists()) {
                dir.mkdir();
            }

            OutputStream output = null;
            try {
                output = new FileOutputStream(outputUrl);

                byte data[] = new byte[1024];

                long total = 0;

                // Progress is published only when the server reported a length. total is a long,
                // so multiplying by 100 does not overflow int; with 512 of 2048 bytes read it
                // publishes 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the length is known....
                    // After this onProgressUpdate will be called
                    if (lengthOfFile > 0) publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
            } finally {
                // closing streams, after a failure too
                if (output != null) output.close();
                input.close();
            }

        } catch (Exception e) {
            // String.valueOf turns a null message into the text null, so a failure never returns
            // null and is never taken for success.
            return String.valueOf(e.getMessage());
        }

        return null;
    }

    protected void onProgressUpdate(String... progress) {
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onComplete();
        }
        // Cleared so the finished task keeps no reference to the listener.
        listener = null;
    }

}
