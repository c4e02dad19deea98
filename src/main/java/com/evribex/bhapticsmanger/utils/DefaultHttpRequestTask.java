/*
 * Sends one analytics GET off the calling thread. It appends time and p_time parameters to the
 * given URL and query, then reads and logs the response. The static prevTime, shared by all
 * instances, limits sending to one request per two minutes: the first run seeds it with its own
 * time, and any run less than 120000 ms after the last one returns without a request.
 */
package com.evribex.bhapticsmanger.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

class DefaultHttpRequestTask extends AsyncTask<String, Integer, String> {

    public static final String TAG = DefaultHttpRequestTask.class.getSimpleName();

    /**
     * -1 means no run has happened yet. Being static, it is shared by every task instance.
     */
    private static long prevTime = -1;
    @Override
    protected String doInBackground(String... params) {
        String urlToRequest = params[0];
        String query = params[1];

        // send at most once every two minutes
        long curTime = System.currentTimeMillis();
        if (prevTime >= 0 && curTime - prevTime < 2*60*1000) {
            return null;
        }

        // On the first request, p_time equals time.
        if (prevTime < 0) {
            prevTime = curTime;
        }

        try {
            Map<String, String> map = new HashMap<>();
            map.put("time", "" + curTime);
            map.put("p_time", "" + prevTime);
            // The query from logQuest already starts with "?", so these parameters are joined with
            // "&".
            String queryRest = "&" + HttpUtils.urlEncodeUTF8(map);

            String execute = urlToRequest + query + queryRest;

            Log.d(TAG, "DefaultHttpRequestTask doInBackground : " + execute);
            URL url = new URL(execute);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);

            try {
                // Reading the input stream is what sends the request. A failure here is logged,
                // and the finally block still disconnects.
                String result = read(new BufferedInputStream(conn.getInputStream()));
                Log.d(TAG, "DefaultHttpRequestTask doInBackground : " + conn.getResponseCode() + ", " + conn.getResponseMessage());
                Log.d(TAG, "response: " + result);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e.getMessage(), e);
            } finally {
                Log.d(TAG, "DefaultHttpRequestTask disconnect: ");
                conn.disconnect();
            }
        } catch (Exception exception) {
            Log.w(TAG, "DefaultHttpRequestTask exception: " + exception.getMessage(), exception);
        }

        // prevTime is updated even when the request failed, so a failed attempt also starts a new
        // two-minute window.
        prevTime = curTime;
        return null;
    }

    /**
     * Reads UTF-8 text in 1024-character chunks until read returns 0 or -1, and returns everything
     * read.
     */
    private String read(InputStream in) throws IOException {
        char[] buff = new char[1024];
        StringBuilder out = new StringBuilder();

        Reader r = new InputStreamReader(in, Charset.forName("UTF-8"));
        for (; ; ) {
            int rsz = r.read(buff, 0, buff.length);
            if (rsz <= 0)
                break;
            out.append(buff, 0, rsz);
        }
        return out.toString();
    }
}
