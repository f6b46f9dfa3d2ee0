package ru.telnovel.betstand_android.util;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, String, String> {
    private String _outputName;

    public DownloadFile(String outputName){
        this._outputName = outputName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Any failure is swallowed and the task still returns null, so callers cannot tell success
        // from failure.
        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            // Always writes to the same fixed name on external storage, overwriting any earlier
            // download.
            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/2011.kml");

            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                // total is a long so total*100 does not overflow for large files; e.g. 512 of 2048
                // bytes gives 25.
                total += count;
                // publishing the progress....
                publishProgress(""+(int)((total*100)/fileLength));
                // Writes only count bytes; the last read usually fills less than the 1024-byte
                // buffer.
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {}
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {

    }

    @Override
    protected void onPostExecute(String unused) {

    }
}
