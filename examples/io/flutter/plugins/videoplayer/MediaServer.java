/*
 * Serves files from a root folder over HTTP on the loopback address, plus a generated live HLS
 * playlist, and logs every request. Each request is first recorded as "GET path" plus its X-
 * headers, both in requests and on stdout. It is then answered from livePlaylist for /live.m3u8,
 * from the matching file under root, or with 404. requests is only added to under its own lock.
 */
package io.flutter.plugins.videoplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The media server of a run or test, on 127.0.0.1: the files of a folder, and /live.m3u8, a live
 * HLS playlist that grows by one segment at each request. It keeps each request with the X-
 * headers that it carried.
 */
public class MediaServer {
    private final HttpServer server;
    /**
     * Entries look like "GET /a.mp4 X-Foo=bar"; only the first value of each X- header is kept.
     */
    final List<String> requests = new ArrayList<>();
    /**
     * Count of playlist requests so far, read and changed only inside the synchronized
     * livePlaylist.
     */
    private int liveRequests;

    public MediaServer(File root, int port) throws IOException {
        // A port of 0 lets the system pick a free one, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder request = new StringBuilder("GET " + path);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getKey().startsWith("X-")) {
                    request.append(' ').append(header.getKey()).append('=').append(header.getValue().get(0));
                }
            }
            synchronized (requests) {
                requests.add(request.toString());
            }
            System.out.println("server " + request);
            File file = new File(root, path);
            byte[] body = path.equals("/live.m3u8") ? livePlaylist()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // Length -1 sends the 404 with no body; otherwise the exact byte count is declared
            // before the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    private synchronized byte[] livePlaylist() {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n");
        // The first request lists 6 segments, the second 7, and so on; each segment has a
        // discontinuity tag and all point at /assets/seg.ts.
        for (int i = 0; i < 6 + liveRequests; i++) {
            playlist.append("#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\n/assets/seg.ts\n");
        }
        liveRequests++;
        return playlist.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
