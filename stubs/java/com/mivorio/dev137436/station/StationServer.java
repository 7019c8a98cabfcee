/*
 * Stand-in for the radio station that the app's track URLs name: a small HTTP server on this
 * machine's loopback address. It serves a live tone stream at /stream, a downloadable tone file at
 * /files/<name>.wav, SHOUTcast's /7.html figures computed from its own stream listeners, and a
 * plain page at /. Start it with `java -cp target/classes com.mivorio.dev137436.station.StationServer [port]`.
 */
package com.mivorio.dev137436.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer {
    public static final int DEFAULT_PORT = 8765;
    static final int SAMPLE_RATE = 8000, MAX_LISTENERS = 32, STREAM_SECONDS = 60, FILE_SECONDS = 300;
    static final String STREAM_TITLE = "Stand-in tone 440 Hz";

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = new HashSet<>();

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/stream", this::stream);
        server.createContext("/files/", this::file);
        server.createContext("/7.html", this::figures);
        server.createContext("/", ex -> send(ex, 200, "text/html", "<html><body><h1>Station</h1></body></html>"));
    }

    public static StationServer start(int port) throws IOException {
        StationServer station = new StationServer(port);
        station.server.start();
        return station;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Station stand-in on http://localhost:" + port + "/");
    }

    /** currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle */
    private void figures(HttpExchange ex) throws IOException {
        int uniqueCount;
        synchronized (unique) {
            uniqueCount = unique.size();
        }
        // The status field here is always 1 and the bitrate is the 16-bit mono PCM rate 8000 * 16
        // / 1000 = 128. A SHOUTcast server reports status 0 while no source is connected, and its
        // bitrate comes from the encoder.
        String body = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueCount + ","
                + SAMPLE_RATE * 16 / 1000 + "," + STREAM_TITLE;
        send(ex, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    /** A live stream: a WAV header, then the tone for STREAM_SECONDS or until the listener leaves. */
    private void stream(HttpExchange ex) throws IOException {
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        synchronized (unique) {
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("icy-name", STREAM_TITLE);
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(wavHeader(SAMPLE_RATE * STREAM_SECONDS));
                for (int second = 0; second < STREAM_SECONDS; second++) {
                    out.write(tone(SAMPLE_RATE, second * SAMPLE_RATE));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            listeners.decrementAndGet();
            ex.close();
        }
    }

    /** A file of FILE_SECONDS of tone with its length and real content type. */
    private void file(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith(".wav")) {
            send(ex, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        int samples = SAMPLE_RATE * FILE_SECONDS;
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.sendResponseHeaders(200, 44 + samples * 2L);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(wavHeader(samples));
            for (int done = 0; done < samples; done += SAMPLE_RATE) {
                out.write(tone(Math.min(SAMPLE_RATE, samples - done), done));
            }
        } catch (IOException gone) {
            // the client stopped reading
        }
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] wavHeader(int samples) {
        int dataBytes = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    /** 16-bit mono samples of a 440 Hz sine, starting at sample number `from`. */
    static byte[] tone(int samples, int from) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * (from + i) / SAMPLE_RATE) * 8000);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}
