/*
 * Opens HTTP connections with one set of timeouts and redirect handling, and uses them to read a
 * page body, check that a URL answers, or read a file's size. Each public method builds its
 * connection through open, turns any I/O failure into a neutral result ("", false or -1) after a
 * debug log line, and disconnects in a finally block whatever happens.
 */
package com.renrovan.tubik.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP helpers on HttpURLConnection.
 */
public class HttpTools {
    /**
     * Used for both the connect and the read timeout, in milliseconds, so a call can wait up to 15
     * s in each phase.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The body of a GET, also for an error status (OAuth servers answer errors as JSON).
     * Any failure gives "".
     */
    public static String getContent(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(new URL(url), "GET");
            // A status of 400 or more makes getInputStream throw, so the error stream is read
            // instead; it can be null when the error carries no body.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
            } finally {
                in.close();
            }
            // Decodes the whole body as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException ex) {
            Logger.debug(HttpTools.class, ex);
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Falls back to the raw text only if the platform lacks UTF-8; URLEncoder turns spaces into
     * "+", not "%20".
     */
    public static String encodeForUTF8(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return text;
        }
    }

    /** True when the server answers a HEAD request for url without an error status. */
    public static boolean isUrlValid(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "HEAD");
            return connection.getResponseCode() < 400;
        } catch (IOException ex) {
            Logger.debug(HttpTools.class, ex);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The Content-Length of url from a HEAD request, or -1 when unknown. */
    public static long tryGetFileSize(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "HEAD");
            if (connection.getResponseCode() >= 400) return -1;
            String length = connection.getHeaderField("Content-Length");
            // A missing header gives -1; a value that is not a number is caught below as
            // NumberFormatException and also gives -1.
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (IOException | NumberFormatException ex) {
            Logger.debug(HttpTools.class, ex);
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
