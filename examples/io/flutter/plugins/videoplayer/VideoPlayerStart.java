/*
 * Reads the calls file line by line and hands each line to one PluginHost method. The first space
 * splits the command from its argument. Any command not listed is taken as a VideoPlayerApi method
 * whose optional argument is a JSON object. With -Dmedia, the server starts before the host and
 * stops only after detach, so it answers every call in between.
 */
package io.flutter.plugins.videoplayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: VideoPlayerPlugin in its host, driven by the calls in the file named by -Dcalls, one a
 * line (see README.md). With -Dmedia=folder, the run serves that folder on 127.0.0.1:-Dport.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlayerStart {

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media");
        // Without -Dport the server listens on 8089.
        MediaServer server = media == null ? null : new MediaServer(new File(media), Integer.getInteger("port", 8089));
        PluginHost host = new PluginHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most two parts, so a JSON argument keeps its inner spaces: "create {"uri": "a
            // b"}" gives "create" and the whole object.
            String[] parts = line.trim().split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                // Blank lines do nothing.
                case "":
                    break;
                case "listen":
                    host.listen(Long.parseLong(arg));
                    break;
                case "view":
                    host.view(Integer.parseInt(arg));
                    break;
                case "wait":
                    host.idle(Long.parseLong(arg));
                    break;
                case "back":
                    host.back();
                    break;
                case "background":
                    host.background();
                    break;
                case "foreground":
                    host.foreground();
                    break;
                case "pip-exit":
                    host.leavePictureInPicture();
                    break;
                case "screenshot":
                    host.screenshot(arg);
                    break;
                default:
                    // An empty argument sends null, which Messages turns into an empty field map.
                    host.call(parts[0], arg.isEmpty() ? null : toMap(new JSONObject(arg)));
            }
        }
        host.detach();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The LinkedHashMap keeps the keys in the order the JSONObject yields them, and nested objects
     * and arrays become maps and lists as well.
     */
    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as parsed,
        // so a whole number may arrive as an Integer or a Long.
        return value == JSONObject.NULL ? null : value;
    }
}
