/*
 * Shared network, parsing and session helpers. performPostCall sends a form-encoded POST and
 * returns the reply body as one string, or "" on failure. SaveTimeTask, GetTimeTask, ViewVideoTask
 * and LoginActivity's task each run it off the main thread with their own parameter names. logout
 * starts a SaveTimeTask and clears the stored session files, while GetTimeTask stores the
 * remaining time that ProfileActivity reads. ParseJSON and ParseJSONLive turn a JSON reply into
 * Video or Livestream lists.
 */
package com.teltero.app.smartiptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    private static final String TAG_VIDEOS = "videos";
    private static final String TAG_LIVES = "livestreams";

    /**
     * Posts the log id and subscription id to the save-time endpoint in the background, then
     * clears five preference files without waiting for that request. The ids travel as task
     * parameters, so clearing the files does not change what is sent.
     */
    public static void logout(Context context, String logid, String subid) {
        String urls = "http://iptv.example/app/savetime.php";
        SaveTimeTask saveTimeTask = new SaveTimeTask();
        saveTimeTask.execute(urls, logid, subid);

        SharedPreferences prefs = context.getSharedPreferences("Package", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        SharedPreferences prefsd = context.getSharedPreferences("Subscriptionid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorsd = prefsd.edit();
        editorsd.clear();
        editorsd.apply();

        SharedPreferences prefst = context.getSharedPreferences("Subscriptiontime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorst = prefst.edit();
        editorst.clear();
        editorst.apply();

        SharedPreferences prefp = context.getSharedPreferences("PhoneNo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorp = prefp.edit();
        editorp.clear();
        editorp.apply();

        SharedPreferences prefl = context.getSharedPreferences("Loggedin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorl = prefl.edit();
        editorl.clear();
        editorl.apply();

    }

    /**
     * Expects a top-level object holding a "videos" array whose elements each carry all twelve
     * fields read below. A missing key or malformed JSON throws JSONException, so the call returns
     * null rather than a partial list. An empty array gives an empty list, and null input is
     * logged and returns null.
     */
    static ArrayList<Video> ParseJSON(String json) {
        if (json != null) {
            try {
                ArrayList<Video> videoList = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(json);
                // Getting JSON Array node
                JSONArray videos = jsonObj.getJSONArray(TAG_VIDEOS);
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject c = videos.getJSONObject(i);

                    String vidid = c.getString("vidid");
                    String title = c.getString("title");
                    String description = c.getString("description");
                    String videourl = c.getString("videourl");
                    String category = c.getString("category");
                    String genre = c.getString("genre");
                    String tags = c.getString("tags");
                    String length = c.getString("length");
                    String uploader = c.getString("uploader");
                    String uploadtime = c.getString("uploadtime");
                    String thumbnail = c.getString("thumbnail");
                    String views = c.getString("views");

                    Video video = new Video(vidid, title, description, videourl, category, genre, tags, length, uploader, uploadtime, thumbnail, views);

                    videoList.add(video);
                }
                return videoList;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Log.e("ServiceHandler", "No data received from HTTP Request");
            return null;
        }
    }

    /**
     * Same contract as ParseJSON, but reads the "livestreams" array with eight fields per element.
     */
    static ArrayList<Livestream> ParseJSONLive(String json) {
        if (json != null) {
            try {
                ArrayList<Livestream> liveList = new ArrayList<>();
                JSONObject jsonObj = new JSONObject(json);
                // Getting JSON Array node
                JSONArray lives = jsonObj.getJSONArray(TAG_LIVES);
                for (int i = 0; i < lives.length(); i++) {
                    JSONObject c = lives.getJSONObject(i);
                    String liveid = c.getString("liveid");
                    String title = c.getString("title");
                    String description = c.getString("description");
                    String liveurl = c.getString("liveurl");
                    String streamtype = c.getString("streamtype");
                    String genre = c.getString("genre");
                    String tvlogo = c.getString("tvlogo");
                    String amilive = c.getString("amilive");

                    // The constructor takes genre and tvlogo before liveurl and streamtype, an
                    // order that differs from the reads above. Keep it in mind when adding fields.
                    Livestream live = new Livestream(liveid, title, description, genre, tvlogo, liveurl, streamtype, amilive);

                    liveList.add(live);
                }
                return liveList;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Log.e("ServiceHandler", "No data received from HTTP Request");
            return null;
        }
    }

    /**
     * True only when an active network exists and is connected or connecting. With no active
     * network, getActiveNetworkInfo yields null and the result is false.
     */
    static boolean isNetworkAvailable(Context c){
        ConnectivityManager cm =
                (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    static String generateVerificationCode(){
        Random rand = new SecureRandom();
        // six-digit code in [100000, 999999]
        int num = 100000 + rand.nextInt(900000);
        // The lower bound keeps the result exactly six characters, with no leading zero.
        return String.valueOf(num);
    }

    /**
     * Instance method, so each task creates a new Utility to call it. Both timeouts are 15
     * seconds. Only a 200 reply is read; any other status, or any exception such as a timeout or
     * bad URL, yields "". The connection is disconnected in finally whenever it was opened.
     */
    String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        URL url;
        String response = "";
        HttpURLConnection conn = null;
        try {
            url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            // getResponseCode completes the request and waits for the status, so it must come
            // after the body is written and closed.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine drops line terminators and the lines are joined with no separator, so a
                // two-line reply "ok" and "1" becomes "ok1".
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                response = "";

            }
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, which is unspecified.
     * For example, password "a&b" gives "password=a%26b", and a space becomes "+".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first flag puts "&" only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Reports a session's log id and subscription id to the server. The reply is ignored, and
     * onPostExecute does nothing beyond the base call.
     */
    static class SaveTimeTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            HashMap<String, String> values = new HashMap<>();
            values.put("logid", urls[1]);
            values.put("subid", urls[2]);
            Utility utility = new Utility();
            utility.performPostCall(urls[0], values);
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Sends package, log id and subscription id, then stores the server's reply as the remaining
     * time. The Context is kept for the task's lifetime so onPostExecute can reach preferences.
     */
    static class GetTimeTask extends AsyncTask<String, Void, String> {
        private Context context;

        GetTimeTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... urls) {
            String data;
            HashMap<String, String> values = new HashMap<>();
            values.put("package", urls[1]);
            values.put("logid", urls[2]);
            values.put("subid", urls[3]);
            Utility utility = new Utility();
            data = utility.performPostCall(urls[0], values);
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // server returns remaining seconds; stored in milliseconds
            int counttime = (Integer.parseInt(s)) * 1000;
            SharedPreferences prefl = context.getSharedPreferences("Timeleft", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorl = prefl.edit();
            // ProfileActivity reads this key as the countdown length.
            editorl.putInt("timeleft", counttime);
            editorl.apply();
        }
    }

    /**
     * Posts a phone number and video id, with urls[0] as the URL, then phone, then video id. The
     * reply is ignored.
     */
    static class ViewVideoTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            HashMap<String, String> values = new HashMap<>();
            values.put("phoneno", urls[1]);
            values.put("vidid", urls[2]);
            Utility utility = new Utility();
            utility.performPostCall(urls[0], values);
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }
    }
}
