/*
 * Shows the live channel list. onCreate hands liveList to a LivesAdapter on the RecyclerView, then
 * fetches channels with GetLivesTask, whose onPostExecute appends them on the main thread and
 * refreshes the adapter. A tap on a row opens that channel's URL with ACTION_VIEW, and openProfile
 * opens ProfileActivity. onCreate also starts Utility.GetTimeTask with the stored package, log id
 * and subscription id.
 */
package com.teltero.app.smartiptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TVListActivity extends AppCompatActivity implements ClickListener {

    /**
     * Positions from RecyclerTouchListener index straight into this list, which is the same object
     * the adapter shows, so it should only change together with a notify on mAdapter.
     */
    List<Livestream> liveList = new ArrayList<>();
    LivesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvlist);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new LivesAdapter(liveList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, this));
        new GetLivesTask().execute("http://iptv.example/app/getlives.php");

        // the Profile's countdown starts from Timeleft, so it is stored before the Profile opens
        SharedPreferences prefs = this.getSharedPreferences("Package", Context.MODE_PRIVATE);
        // Sign-in stores these three preferences; if none are stored, null is passed on to
        // GetTimeTask.
        String packagetime = prefs.getString("package", null);
        SharedPreferences prefsd = this.getSharedPreferences("Subscriptionid", Context.MODE_PRIVATE);
        String subid = prefsd.getString("subscriptionid", null);
        SharedPreferences prefst = this.getSharedPreferences("Logid", Context.MODE_PRIVATE);
        String logid = prefst.getString("logid", null);
        new Utility.GetTimeTask(this).execute("http://iptv.example/app/getTimeUsed.php", packagetime, logid, subid);
    }

    public void openProfile(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    @Override
    public void onClick(View view, int position) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(liveList.get(position).getLiveurl())));
    }

    @Override
    public void onLongClick(View view, int position) {
    }

    private class GetLivesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            Utility utility = new Utility();
            // The empty map sends a POST with no form fields.
            return utility.performPostCall(urls[0], new HashMap<String, String>());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            List<Livestream> lives = Utility.ParseJSONLive(s);
            // ParseJSONLive gives null for a body it cannot read (UtilityTest passes an empty
            // string), so a failed fetch leaves the list empty instead of throwing.
            if (lives != null) {
                liveList.addAll(lives);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
