/*
 * Feeds CameraSource.fromJsonArray a three-entry camera list and checks the result: the entry with
 * no url is left out, numeric and boolean fields are read whether they arrive as numbers, strings
 * or booleans, and missing fields get defaults (orientation -1, empty cred). It also checks that
 * the JSON kept in oriJsonString parses again through fromJsonObject into the same url and group
 * name.
 */
package com.leaf.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.leaf.cctv.object.CameraSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class CameraSourceTest {
    @Test
    public void parsesTheCameraListTheServerSends() throws Exception {
        JSONArray arr = new JSONArray("[{\"name\":\"Gate A\",\"groupid\":7,\"groupname\":\"Block A\",\"is_private\":1,"
                + "\"type\":\"rtsp\",\"url\":\"rtsp://cam.example/a\",\"localurl\":\"rtsp://192.168.1.9/a\","
                + "\"cred\":\"Z3VhcmQ6czNjcmV0\",\"orientation\":90},"
                + "{\"name\":\"no url\",\"type\":\"image\"},"
                + "{\"name\":\"Lobby\",\"groupid\":\"3\",\"is_private\":false,\"type\":\"mjpeg\",\"url\":\"http://cam.example/l\"}]");
        // The context comes from Robolectric; the re-parse below passes null instead.
        ArrayList<CameraSource> list = CameraSource.fromJsonArray(RuntimeEnvironment.getApplication(), arr);

        // Of the three entries, only the two with a url are kept, in their original order.
        assertEquals(2, list.size());
        CameraSource a = list.get(0), l = list.get(1);
        assertEquals("Gate A", a.name);
        assertEquals("rtsp", a.type);
        assertEquals("rtsp://192.168.1.9/a", a.localurl);
        assertEquals("Z3VhcmQ6czNjcmV0", a.cred);
        assertEquals(90, a.orientation);
        assertEquals(7, a.groupid);
        assertTrue(a.is_private);
        // The group id "3" arrives as a string but is read as the number 3, and is_private accepts
        // both 1 and false.
        assertEquals(3, l.groupid);
        assertFalse(l.is_private);
        // Fields missing from the second entry fall back to -1 for orientation and an empty string
        // for cred.
        assertEquals(-1, l.orientation);
        assertEquals("", l.cred);
        // the list hands the original JSON to the viewer, which parses it again
        CameraSource again = CameraSource.fromJsonObject(null, new JSONObject(a.oriJsonString));
        assertEquals("rtsp://cam.example/a", again.url);
        assertEquals("Block A", again.groupname);
    }
}
