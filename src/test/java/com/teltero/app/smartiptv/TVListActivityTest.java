/*
 * Each test signs in with its own subscription, builds TVListActivity from the intent that sign-in
 * starts, and drains its requests so the rows are laid out. One test taps a row and checks the
 * play intent. The other opens the profile and moves the main looper's clock two hours forward to
 * reach the sign-out.
 */
package com.teltero.app.smartiptv;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TVListActivityTest {

    private TVListActivity channelList(String phone, String code) throws Exception {
        // finishTasks follows setup because onCreate starts the channel and time requests, and
        // rows only appear after the channel fetch's result has run.
        TVListActivity activity = Robolectric.buildActivity(TVListActivity.class, StandIn.signIn(phone, code)).setup().get();
        StandIn.finishTasks();
        return activity;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheChannelsAndPlaysTheTappedOne() throws Exception {
        TVListActivity activity = channelList("75000003", "3333");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Sport One", text(row, R.id.livetitle));
        assertEquals("Sport", text(row, R.id.genre));
        assertEquals("Live football and more", text(row, R.id.views));

        long now = SystemClock.uptimeMillis();
        float x = row.getX() + 5, y = row.getY() + 5;
        // A down and an up 50 ms apart at the same point, 5 px inside the row, count as a single
        // tap, so RecyclerTouchListener reports onClick for position 1 and the activity starts
        // that channel's URL.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://iptv.example/live/sport.m3u8", play.getDataString());
    }

    @Test
    public void profileCountsDownAndSignsOutAtZero() throws Exception {
        TVListActivity list = channelList("75123456", "4321");
        list.findViewById(R.id.profilebtn).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View root = profile.getWindow().getDecorView();
        assertEquals("Your phone number is 25775123456", text(root, R.id.phonetxt));
        assertEquals("You have access for 120 minutes.", text(root, R.id.packagetxt));
        // 120 minutes is a package of 7200 seconds; the counter may already have lost a few
        // seconds, so 01:59:50 to 01:59:59 are also accepted.
        assertTrue(text(root, R.id.countertxt), text(root, R.id.countertxt).matches("02:00:00|01:59:5\\d"));

        StandIn.finishTasks();
        // Advancing the looper's clock two hours runs the countdown to zero; the tasks it then
        // starts are drained before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        StandIn.finishTasks();
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(profile.getSharedPreferences("Package", Context.MODE_PRIVATE).getString("package", null));
        // The answer used shows that the server closed the session.
        assertEquals("used", StandIn.loginAnswer("25775123456", "4321"));
    }
}
