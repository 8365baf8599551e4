/*
 * Robolectric tests that sign in through StandIn.login, which types into LoginActivity's fields,
 * presses its button and waits for the background requests and their results. The input checks
 * need no server. The other tests start the local server once for the whole run, and its sessions
 * last across tests, so each test signs in with its own phone number.
 */
package com.teltero.app.smartiptv;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.teltero.app.smartiptv.StandIn.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private String dialogMessage() {
        // Reads the most recent dialog, so each check must directly follow the login call that
        // raised it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String pref(Context c, String name, String key) {
        return c.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void checksTheInputBeforeSigningIn() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        login(activity, "", "1111");
        assertEquals("Please provide a phone number.", activity.phone.getError().toString());
        login(activity, "75000001", "");
        assertEquals("Please provide an access code.", activity.pinno.getError().toString());
        // Eight digits starting 75 pass the checks; seven digits, or a 76 prefix, are expected to
        // be refused with a dialog.
        login(activity, "7500001", "1111");
        assertEquals("The number entered is not valid. Please enter a valid number.", dialogMessage());
        login(activity, "76000001", "1111");
        assertEquals("The number entered is not a Kestrel Mobile Number.", dialogMessage());
        // With no active network the sign-in stops before any request is sent, which is why this
        // test needs no server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(activity, "75000001", "1111");
        assertEquals("You need an internet connection.", dialogMessage());
    }

    @Test
    public void fillsInTheLastPhoneNumber() {
        Context context = Robolectric.setupActivity(LoginActivity.class);
        // The number is stored with a leading 257, and the field must show it without that prefix;
        // a second activity is set up because the field is filled when the activity is created.
        context.getSharedPreferences("PhoneNo", Context.MODE_PRIVATE).edit().putString("phoneNo", "25775123456").commit();
        assertEquals("75123456", Robolectric.setupActivity(LoginActivity.class).phone.getText().toString());
    }

    @Test
    public void signsInAndOpensTheChannelList() throws Exception {
        StandIn.start();
        LoginActivity activity = login(Robolectric.setupActivity(LoginActivity.class), "75000001", "1111");
        assertEquals(TVListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server replies with package seconds, subscription id, log id and time joined by
        // dashes, and these preferences must each hold their part of that reply.
        assertEquals("3600", pref(activity, "Package", "package"));
        assertEquals("1", pref(activity, "Subscriptionid", "subscriptionid"));
        assertEquals("25775000001", pref(activity, "PhoneNo", "phoneNo"));
        assertNotNull(pref(activity, "Subscriptiontime", "subscriptiontime"));
        // Asking again while the session is open gives loggedin.
        assertEquals("loggedin", StandIn.loginAnswer("25775000001", "1111"));
        assertNotNull(pref(activity, "Logid", "logid"));
    }

    @Test
    public void refusalsGiveTheirToasts() throws Exception {
        StandIn.start();
        LoginActivity activity = login(Robolectric.setupActivity(LoginActivity.class), "75000002", "9999");
        assertEquals("Wrong phone number or password. Try Again.", ShadowToast.getTextOfLatestToast());
        // The first sign-in with 2222 opens a session; the second, from the same activity, is
        // refused as already logged in.
        login(login(activity, "75000002", "2222"), "75000002", "2222");
        assertEquals("Sorry. You are already logged in on another device.", ShadowToast.getTextOfLatestToast());
        // Once the session has been closed, the same credentials are refused as used.
        Utility.logout(activity, pref(activity, "Logid", "logid"), pref(activity, "Subscriptionid", "subscriptionid"));
        login(activity, "75000002", "2222");
        assertEquals("Sorry. This access code has been used already. Thank you. Please subscribe again.", ShadowToast.getTextOfLatestToast());
    }
}
