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
        // Returns null on success and the failure's message otherwise.
        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = null;
            try {
                // Writes to the given output name on external storage.
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/"+_outputName);

                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    // total is a long so total*100 does not overflow for large files; e.g. 512 of 2048
                    // bytes gives 25.
                    total += count;
                    // publishing the progress, when the length is known....
                    if (fileLength > 0) publishProgress(""+(int)((total*100)/fileLength));
                    // Writes only count bytes; the last read usually fills less than the 1024-byte
                    // buffer.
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
            return String.valueOf(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {

    }

    @Override
    protected void onPostExecute(String unused) {

    }
}
