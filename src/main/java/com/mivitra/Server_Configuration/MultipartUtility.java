/*
 * Sends an HTTP POST whose multipart/form-data body holds text fields only, and returns the
 * response body line by line. The constructor opens the connection and its output stream at once,
 * so fields are added with addFormField and the request is ended with finish, in that order.
 * finish writes the closing boundary, reads the status and the body, and disconnects. A status
 * other than 200 becomes an IOException.
 */
package com.mivitra.Server_Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a multipart/form-data request and returns the response's lines. When the system property
 * "api.base.url" is set (for example http://127.0.0.1:8080), the request goes to its scheme, host
 * and port, keeping the given URL's path and query.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * Changes every millisecond; it goes in the Content-Type header, before each part and, with a
     * trailing --, after the last part.
     */
    public final String boundary = "===" + System.currentTimeMillis() + "===";
    public HttpURLConnection httpConn;
    public String charset;
    public OutputStream outputStream;
    public PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        // The 15000 ms default is used for both the connect and the read timeout.
        this(requestURL, charset, 15000);
    }

    public MultipartUtility(String requestURL, String charset, int timeoutMillis) throws IOException {
        this.charset = charset;
        URL url = new URL(requestURL);
        String baseUrl = System.getProperty("api.base.url");
        if (baseUrl != null && !baseUrl.isEmpty()) {
            // getFile() is the path plus query, so a URL whose path and query are /a/b?x=1
            // resolves against the base to the base's scheme, host and port followed by /a/b?x=1.
            url = new URL(new URL(baseUrl), url.getFile());
        }
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(timeoutMillis);
        httpConn.setReadTimeout(timeoutMillis);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so an unreachable host or a connect timeout surfaces as an
        // IOException from the constructor.
        outputStream = httpConn.getOutputStream();
        // Autoflush only fires on println, printf and format, not on append, which is why the
        // explicit flush calls are needed.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is written as the text null.
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The closing marker must follow every field; closing the writer also closes the request
        // stream, which has to happen before the response is read.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();
        // Sends the finished body and waits for the reply within the read timeout.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        // Line breaks are dropped; an empty body gives an empty list.
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}
