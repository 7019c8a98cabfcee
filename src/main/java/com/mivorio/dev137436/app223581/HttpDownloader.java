package com.mivorio.dev137436.app223581;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their responses into files.
 */
public final class HttpDownloader {

    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the size of a download and its progress; onProgress returning true stops the download.
     */
    public interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int progressStep();

        /** The content length, 0 when the server does not tell it. */
        void setTotalBytes(long value);

        /** Bytes written so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects and reads the response status, following redirects (also between http and
     * https, which HttpURLConnection does not do by itself). Accept and User-Agent are sent when
     * not null. A missing resource throws FileNotFoundException, any other status that is not a
     * success an IOException.
     */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectMs, int readMs)
            throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP url: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setInstanceFollowRedirects(false);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                    throw new FileNotFoundException(url.toString());
                }
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection;
        }
    }

    /**
     * True when the response's mime type, without its parameters, is one of the given types
     * (compared ignoring case). A response without a content type is acceptable.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null) return false;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        type = type.trim();
        for (String item : unacceptable) {
            if (type.equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting every listener.progressStep() bytes. When
     * onProgress asks to stop, what was written so far stays in the file. Streams are closed and
     * the connection is released either way.
     */
    public static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(Math.max(0, connection.getContentLength()));
        long step = Math.max(1, listener.progressStep());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[8192];
            long written = 0;
            long nextReport = step;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (written >= nextReport) {
                    nextReport = written + step;
                    if (listener.onProgress(written)) break;
                }
            }
            // Closed here so that a failing final write is an error of the download.
            out.close();
            out = null;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
