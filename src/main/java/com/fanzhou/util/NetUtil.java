/*
 * HTTP helpers on HttpURLConnection: a GET that returns null on any I/O failure, and a POST of an
 * Apache HttpEntity that lets failures throw. Both set 15-second connect and read timeouts, read
 * the whole body through read, decode it as UTF-8 and disconnect when done.
 */
package com.fanzhou.util;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

    /** The body of a GET of the URL, or null when it can't be had. */
    public static String getString(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getInputStream sends the request and throws an IOException on an HTTP error status,
            // so an error status also ends in the null below.
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Posts the entity to the URL and gives the body of the answer; an answer that is no 2xx throws. */
    public static String postEntity(String url, HttpEntity entity) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try {
            // The body must be written and its stream closed before getInputStream, because
            // getInputStream sends the request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4096-byte chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
