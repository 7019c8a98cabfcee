package com.mivorio.dev137436.app223581;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream's figures from its SHOUTcast server's {@code /7.html} page in the background
 * and reports them on the main thread. The page holds, inside HTML tags,
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle};
 * the song title may itself contain commas. Any failure reports {@link StreamMetadata#empty()}.
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** SHOUTcast serves 7.html only to clients that look like a browser. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 5000;
    /** The page is one short line; more than this is not a 7.html page. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface MetadataListener {
        /** Called on the main thread unless the task was cancelled. */
        void onComplete(StreamMetadata result, String url);
    }

    private final MetadataListener listener;
    private volatile String url;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params != null && params.length > 0 ? params[0] : null;
        try {
            String page = fetch(pageUrl(url));
            return page != null ? parse(stripTags(page)) : StreamMetadata.empty();
        }
        catch (IOException | RuntimeException e) {
            // Unreachable station, malformed URL or an unexpected answer: no figures.
            e.printStackTrace();
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (listener != null) {
            listener.onComplete(result != null ? result : StreamMetadata.empty(), url);
        }
    }

    /** http://host:port/any/path gives http://host:port/7.html. */
    private static URL pageUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        String protocol = stream.getProtocol().toLowerCase(Locale.US);
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IOException("Not a web stream: " + streamUrl);
        }
        return new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The page's text, or null when it is too large; an IOException when the server fails. */
    private String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = HttpDownloader.openConnection(pageUrl.toString(), null, USER_AGENT, TIMEOUT_MS, TIMEOUT_MS);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return new String(out.toByteArray(), charsetOf(connection.getContentType()));
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /** The charset named in the Content-Type header, else UTF-8. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String param = part.trim();
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(param.substring(8).replace("\"", "").trim());
                    }
                    catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /** Removes the HTML tags and decodes the entities a song title may carry. */
    static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")
                .trim();
    }

    /**
     * Parses the seven comma-separated figures. The 7.html figures have no separate capacity, so
     * maxListeners (the server's listener limit) is also the capacity.
     */
    static StreamMetadata parse(String text) {
        String[] figures = text.split(",", 7);
        if (figures.length != 7) {
            return StreamMetadata.empty();
        }
        try {
            int currentListeners = Integer.parseInt(figures[0].trim());
            int status = Integer.parseInt(figures[1].trim());
            int peakListeners = Integer.parseInt(figures[2].trim());
            int maxListeners = Integer.parseInt(figures[3].trim());
            Integer.parseInt(figures[4].trim()); // uniqueListeners: checked, not shown
            int bitrate = Integer.parseInt(figures[5].trim());
            return new StreamMetadata(status, currentListeners, maxListeners, peakListeners,
                    maxListeners, bitrate, figures[6].trim());
        }
        catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
