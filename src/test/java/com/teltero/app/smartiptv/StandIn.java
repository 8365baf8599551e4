package com.teltero.app.smartiptv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

// Starts stubs/IptvServer.java once for the test run, on the port that the build's http.proxyPort names.
class StandIn {
    private static Process server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String port = System.getProperty("http.proxyPort");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IptvServer.java", port).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", Integer.parseInt(port))) {
                return;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    // signs in from LoginActivity's own fields and button, as a user does
    static LoginActivity login(LoginActivity activity, String phone, String code) throws Exception {
        activity.phone.setText(phone);
        activity.pinno.setText(code);
        activity.findViewById(R.id.loginbtn).performClick();
        finishTasks();
        return activity;
    }

    // the intent that a successful sign-in starts
    static Intent signIn(String phone, String code) throws Exception {
        start();
        return shadowOf(login(Robolectric.setupActivity(LoginActivity.class), phone, code)).getNextStartedActivity();
    }

    // asks the stand-in itself, as another device would
    static String loginAnswer(String phoneno, String password) {
        HashMap<String, String> values = new HashMap<>();
        values.put("phoneno", phoneno);
        values.put("password", password);
        return new Utility().performPostCall("https://iptv.example/app/loginapp.php", values);
    }

    // waits for the AsyncTasks' background work, then runs their onPostExecute on the main looper
    static void finishTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
