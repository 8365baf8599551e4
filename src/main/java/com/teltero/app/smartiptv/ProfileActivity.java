/*
 * Shows the signed-in phone number and package length, then enforces the remaining viewing time.
 * onCreate starts GetTimeTask to ask the server for the time used, and that task writes the
 * remaining milliseconds to the Timeleft preference file. The value read from Timeleft drives a
 * Timer and a CountDownTimer of the same length. Whichever fires calls Utility.logout and returns
 * to LoginActivity, while the countdown refreshes an hh:mm:ss label each second.
 */
package com.teltero.app.smartiptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ProfileActivity extends AppCompatActivity {

    TextView phonetxt, packtxt, counttxt;
    String packagetime, subid, logid;
    /**
     * Three zero-padded two-digit fields for hours, minutes and seconds.
     */
    private static final String FORMAT = "%02d:%02d:%02d";
    /**
     * Remaining time in milliseconds, taken from the Timeleft file.
     */
    int counttime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        phonetxt = findViewById(R.id.phonetxt);
        counttxt = findViewById(R.id.countertxt);
        packtxt = findViewById(R.id.packagetxt);
        SharedPreferences prefsp = this.getSharedPreferences("PhoneNo", Context.MODE_PRIVATE);
        String phone = prefsp.getString("phoneNo", null);
        phonetxt.setText("Your phone number is " + phone);
        SharedPreferences prefs = this.getSharedPreferences("Package", Context.MODE_PRIVATE);
        String packagetxt = prefs.getString("package", null);
        SharedPreferences prefsd = this.getSharedPreferences("Subscriptionid", Context.MODE_PRIVATE);
        subid = prefsd.getString("subscriptionid", null);
        SharedPreferences prefst = this.getSharedPreferences("Logid", Context.MODE_PRIVATE);
        logid = prefst.getString("logid", null);
        // The package value is taken as seconds and divided with integer division. For example,
        // "3600" gives 60 minutes and "90" gives 1.
        packtxt.setText("You have access for " + Integer.parseInt(packagetxt) / 60 + " minutes.");
        String urls = "http://iptv.example/app/getTimeUsed.php";
        packagetime = packagetxt;
        Utility.GetTimeTask getTimeTask = new Utility.GetTimeTask(this);
        // Parameters are URL, package, log id and subscription id, in the index order
        // GetTimeTask.doInBackground reads.
        getTimeTask.execute(urls, packagetime, logid, subid);
        // GetTimeTask.onPostExecute runs on the main thread after onCreate returns. This read
        // therefore returns the value stored before this screen opened, or 0 if none is stored.
        SharedPreferences prefstl = this.getSharedPreferences("Timeleft", Context.MODE_PRIVATE);
        counttime = prefstl.getInt("timeleft", 0);
        Timer timer = new Timer();
        // With a delay of 0 the Timer runs at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Utility.logout(ProfileActivity.this, logid, subid);
                Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }, counttime);
        CountDownTimer cTimer = new CountDownTimer(counttime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 3725000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
                // seconds, shown as "01:02:05".
                counttxt.setText("" + String.format(FORMAT,
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                Utility.logout(ProfileActivity.this, logid, subid);
                Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        };
        cTimer.start();
    }
}
