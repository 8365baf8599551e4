/*
 * Signs a subscriber in with a phone number and access code. loginNow checks the input locally,
 * prefixes the number with "257" and starts LoginTask, which posts both values. On a success reply
 * the task stores the package, subscription id, subscription time, prefixed phone number and log
 * id in five separate preference files, then opens TVListActivity. onCreate refills the phone
 * field from the PhoneNo file written by an earlier successful login.
 */
package com.teltero.app.smartiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class LoginActivity extends Activity {

    EditText phone, pinno;
    TextView errort;
    /**
     * phonetxt is set in loginNow and read again in LoginTask.onPostExecute, which saves it. By
     * the time the task finishes it holds the "257"-prefixed number.
     */
    String phonetxt, pintxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.phoneno);
        pinno = findViewById(R.id.pinno);
        SharedPreferences prefsp = this.getSharedPreferences("PhoneNo", Context.MODE_PRIVATE);
        String phoneno = prefsp.getString("phoneNo", null);
        // Strips the first three characters, so a saved "25775123456" shows as "75123456", the
        // form loginNow expects.
        if (phoneno != null) {
            // stored number carries the 3-digit country prefix
            phoneno = phoneno.substring(3);
            phone.setText(phoneno);
        }
        errort = findViewById(R.id.errortxt);
    }

    public void loginNow(View v) {
        pintxt = pinno.getText().toString();
        phonetxt = phone.getText().toString();
        // Checks run in order and stop at the first failure: empty phone, empty code, fewer than 8
        // characters, then the "75" prefix. Only input that passes all four reaches the network.
        if (TextUtils.isEmpty(phonetxt)) {
            phone.setError("Please provide a phone number.");
        } else if (TextUtils.isEmpty(pintxt)) {
            pinno.setError("Please provide an access code.");
        } else {
            boolean isKestrelNumber = phonetxt.startsWith("75");
            // Length is measured before trimming, so surrounding spaces count toward the minimum
            // of 8. For example, "7512" (4 characters) gets the invalid-number dialog, while
            // "76123456" passes here but fails the prefix check.
            if (phonetxt.length() < 8) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("The number entered is not valid. Please enter a valid number.");
                builder.setPositiveButton("Ok", null);
                AlertDialog alert = builder.create();
                alert.show();
            } else if (isKestrelNumber) {
                // Example: "75123456" becomes "25775123456". That is the value posted and later
                // saved to PhoneNo.
                phonetxt = "257" + phonetxt.trim();
                String urls = "https://iptv.example/app/loginapp.php";
                LoginTask loginTask = new LoginTask();
                if(Utility.isNetworkAvailable(this)){
                    // Parameter order is URL, phone, code, matching the indexes doInBackground
                    // reads.
                    loginTask.execute(urls, phonetxt, pintxt);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You need an internet connection.");
                    builder.setPositiveButton("Ok", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("The number entered is not a Kestrel Mobile Number.");
                builder.setPositiveButton("Ok", null);
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }


    /**
     * Runs the login POST off the main thread and handles the reply on it. The reply is either one
     * of the keywords checked in onPostExecute or a dash-separated success record.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        ProgressDialog proDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            proDialog = new ProgressDialog(LoginActivity.this);
            proDialog.setMessage("Logging in...");
            // Not cancelable, so the user cannot start another login while a request is in flight.
            proDialog.setCancelable(false);
            proDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            HashMap<String, String> values = new HashMap<>();
            values.put("phoneno", urls[1]);
            values.put("password", urls[2]);
            Utility utility = new Utility();
            // performPostCall returns an empty string on a connection failure or a non-200 status,
            // which onPostExecute reports as a general failure.
            return utility.performPostCall(urls[0], values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (proDialog.isShowing()) {
                proDialog.dismiss();
            }
            // Each keyword is compared after trimming, so trailing spaces or newlines from the
            // server do not matter. Any text that matches none of them is treated as success.
            if (s.trim().equals("fail")) {
                Toast.makeText(LoginActivity.this, "Wrong phone number or password. Try Again.", Toast.LENGTH_SHORT).show();
            } else if (s.trim().equals("used")) {
                Toast.makeText(LoginActivity.this, "Sorry. This access code has been used already. Thank you. Please subscribe again.", Toast.LENGTH_SHORT).show();
            } else if (s.trim().equals("loggedin")) {
                Toast.makeText(LoginActivity.this, "Sorry. You are already logged in on another device.", Toast.LENGTH_SHORT).show();
            } else if (s.trim().equals("")) {
                Toast.makeText(LoginActivity.this, "General failure: Try again.", Toast.LENGTH_LONG).show();
            } else {

                // response format: package-subscriptionid-logid-subscriptiontime
                String[] exploded = s.split("-");
                String tvpackage = exploded[0];
                String subid = exploded[1];
                String logid = exploded[2];
                String subtime = exploded[3];
                // Each value goes to its own preference file. ProfileActivity and Utility.logout
                // look them up by these same file and key names.
                SharedPreferences prefs = getSharedPreferences("Package", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("package", tvpackage);
                editor.apply();

                SharedPreferences prefsd = getSharedPreferences("Subscriptionid", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorsd = prefsd.edit();
                editorsd.putString("subscriptionid", subid);
                editorsd.apply();

                SharedPreferences prefst = getSharedPreferences("Subscriptiontime", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorst = prefst.edit();
                editorst.putString("subscriptiontime", subtime);
                editorst.apply();

                SharedPreferences prefp = getSharedPreferences("PhoneNo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorp = prefp.edit();
                // Saves the prefixed number, which onCreate later shortens by three characters.
                editorp.putString("phoneNo", phonetxt);
                editorp.apply();

                SharedPreferences prefl = getSharedPreferences("Logid", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorl = prefl.edit();
                editorl.putString("logid", logid);
                editorl.apply();

                // Started after all five apply() calls. apply() updates the in-memory values at
                // once, so the next screen reads the new session.
                startActivity(new Intent(LoginActivity.this, TVListActivity.class));
            }
        }
    }
}
