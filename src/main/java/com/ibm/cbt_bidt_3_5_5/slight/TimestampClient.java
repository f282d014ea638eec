/*
 * Fetches the timestamp over one HTTP connection held in a field: open sets it up, getTimestamp
 * sends the request and reads the body, and close releases it, so calls must come in that order.
 */
package com.ibm.cbt_bidt_3_5_5.slight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current time from the timestamp server that "timestamp_url" names: the body of an
 * HTTP GET is the timestamp.
 */
public class TimestampClient {

    private HttpURLConnection connection;

    public void open(String url, boolean useCaches) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(useCaches);
        // Connecting and reading each give up after 5000 ms with an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
    }

    public String getTimestamp() throws IOException {
        // Asking for the response code sends the request; any status but 200 ends the call.
        if (connection.getResponseCode() != 200) {
            throw new IOException("timestamp server answered " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8").trim();
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
