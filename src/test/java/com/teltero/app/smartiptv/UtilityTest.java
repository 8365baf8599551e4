/*
 * Checks three parts of Utility: its parsing, by reflection over each model's declared fields; the
 * form of its verification codes; and the form body that ViewVideoTask posts to a local JDK HTTP
 * server.
 */
package com.teltero.app.smartiptv;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    // a JSON list of one item whose every field holds its own name, and the member of that name in the parsed item
    private void assertFieldsLand(Class<?> type, List<?> parsed) throws Exception {
        assertEquals(1, parsed.size());
        for (Field f : type.getDeclaredFields()) {
            // getDeclaredFields includes private fields, such as Livestream's, so each must be
            // made accessible before it is read.
            f.setAccessible(true);
            assertEquals(f.getName(), f.get(parsed.get(0)));
        }
    }

    private String json(Class<?> type, String tag) throws Exception {
        JSONObject item = new JSONObject();
        for (Field f : type.getDeclaredFields()) {
            item.put(f.getName(), f.getName());
        }
        // For Video with the tag videos this gives {"videos":[{"vidid":"vidid", ...}]}, with one
        // entry per field.
        return new JSONObject().put(tag, new JSONArray().put(item)).toString();
    }

    @Test
    public void parsesChannelsAndVideosIntoTheirMembers() throws Exception {
        assertFieldsLand(Livestream.class, Utility.ParseJSONLive(json(Livestream.class, "livestreams")));
        assertFieldsLand(Video.class, Utility.ParseJSON(json(Video.class, "videos")));
        // Both an empty body and an object without the list's key must give null rather than
        // throw.
        assertNull(Utility.ParseJSONLive(""));
        assertNull(Utility.ParseJSON("{}"));
    }

    @Test
    public void verificationCodeHasSixDigits() {
        for (int i = 0; i < 1000; i++) {
            // The code must be six digits with no leading zero, from 100000 to 999999; the loop
            // checks many generated codes.
            assertTrue(Utility.generateVerificationCode().matches("[1-9]\\d{5}"));
        }
    }

    @Test
    public void viewVideoTaskPostsThePhoneAndTheVideo() throws Exception {
        final List<String> bodies = new ArrayList<>();
        // Port 0 takes a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", e -> {
            bodies.add(new String(e.getRequestBody().readAllBytes()));
            // -1 sends no response body.
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        server.start();
        new Utility.ViewVideoTask().execute("http://localhost:" + server.getAddress().getPort() + "/view.php", "25775000001", "42");
        StandIn.finishTasks();
        server.stop(0);
        assertEquals(1, bodies.size());
        // Either order of the two fields is accepted.
        assertTrue(bodies.get(0), bodies.get(0).matches("phoneno=25775000001&vidid=42|vidid=42&phoneno=25775000001"));
    }
}
