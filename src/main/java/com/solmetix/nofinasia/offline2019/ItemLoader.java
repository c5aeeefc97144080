package com.solmetix.nofinasia.offline2019;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server's status page, the "7.html" beside the stream
 * (a SHOUTCAST server's page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE inside the body). Executed with the stream's uri.
 */
public class ItemLoader extends TrackInfoTask<String, AudioItemResult> {

    public interface AudioLoadListener {
        void onResult(AudioItemResult result);

        /** uri is the stream's; errorCode is -1 when the page could not be fetched, -3 when it could not be read. */
        void onError(String uri, int errorCode);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioLoadListener listener;
    private String uri;
    private int errorCode;

    public ItemLoader(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItemResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // A SHOUTCAST server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        try {
            AudioItemResult result = new AudioItemResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItemResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
            result = AudioItemResult.empty();
        }
        listener.onResult(result);
    }
}
