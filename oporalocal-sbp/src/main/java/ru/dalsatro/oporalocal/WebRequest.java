/*
 * Sends the HTTP request described by a QueryDescription and returns the response as a JSON object
 * that always includes responseCode. The connection is cast to HttpsURLConnection, so the URL has
 * to use https. The method sets the method, the JSON content type, the optional SSL factory and
 * the Authorization header, and writes a non-empty body. It then reads a gzip or JSON response as
 * a JSON object. Otherwise it builds a message and code from the HTTP status. Failures are
 * rethrown with the URL, and the connection is always disconnected.
 */
package ru.dalsatro.oporalocal;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class WebRequest {

    public static JsonObject send(QueryDescription query) throws Throwable {
        URL url = new URL(query.getUrlRequest());
        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod(query.getMethodRequest());
            con.setRequestProperty(QueryDescription.HEAD_CONTENT_TYPE, QueryDescription.HEAD_CONTENT_JSON);
            //need only for ssl
            if (query.isUseSSL)
                con.setSSLSocketFactory(query.getSSLSocketFactory());

            // An empty header string means no Authorization header is sent. The getter is called
            // again to supply the value.
            if (!query.getAuthorizationHeader().isEmpty()) {
                con.setRequestProperty(QueryDescription.HEAD_AUTHORIZATION, query.getAuthorizationHeader());
            }
            con.setDoOutput(true);
            // Connecting may take up to 10 seconds and each read up to 60 seconds. Past either
            // limit an exception is thrown and rethrown below.
            con.setConnectTimeout(10000);
            con.setReadTimeout(60000);

            JsonObject body = query.getBodyRequest();
            System.out.println("request: " + url + " " + body);
            // An empty body {} is never written, which suits GET and DELETE calls.
            if (!body.isEmpty()) {
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(QueryDescription.CHARSET));
                    out.flush();
                }
            }
            // A status of 400 or more does not throw here. It is returned, so error bodies can be
            // read from the error stream.
            final int responseCode = con.getResponseCode();
            final String contentEncoding = con.getContentEncoding();
            final String contentType = con.getContentType();
            System.out.println("responseCode: " + responseCode + "; contentEncoding: " + contentEncoding + "; contentType: " + contentType);
            JsonObject joResult = null;
            String stResult = "";
            // Gzip is checked before content type, and a gzip body is always parsed as JSON.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                // A status from 400 up is read from the error stream, so bank error bodies are
                // still parsed as JSON; a 2xx body such as 201 comes from the input stream.
                try (GZIPInputStream in = new GZIPInputStream(responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream())) {
                    joResult = Json.createReader(new InputStreamReader(in, QueryDescription.CHARSET)).readObject();
                }
            } else if (contentType != null && contentType.toLowerCase().startsWith(QueryDescription.HEAD_CONTENT_JSON)) {
                try (InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream()) {
                    joResult = Json.createReader(new InputStreamReader(in, QueryDescription.CHARSET)).readObject();
                }
            } else if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
                // An HTML body is kept only for the log line below. It never reaches the returned
                // object.
                try (InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream()) {
                    stResult = new BufferedReader(new InputStreamReader(in, QueryDescription.CHARSET)).lines().collect(Collectors.joining("\n"));
                }
            }
            final JsonObjectBuilder job;
            // A parsed JSON response keeps all the bank's fields. Otherwise a status of 502 with
            // message "Bad Gateway" gives {"message":"Bad Gateway","code":"http_502"}.
            if (joResult != null)
                job = Json.createObjectBuilder(joResult);
            else {
                job = Json.createObjectBuilder();
                if (con.getResponseMessage() != null)
                    job.add("message", con.getResponseMessage());
                else {
                    job.add("message", "Ошибка при отправке запроса");
                    System.out.println("stResult: " + stResult);
                }
                job.add("code", "http_" + responseCode);
            }
            // This replaces any responseCode the bank sent, and IsHttpResponseOk relies on the key
            // being present.
            job.add("responseCode", responseCode);
            final JsonObject jo = job.build();
            System.out.println("response: " + jo);
            return jo;
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, including a JSON parse error or a non-https cast, becomes a Throwable
            // that names the URL. doWork turns it into a runtime error.
            throw new Throwable(String.format("Ошибка при отправке запроса по URL %s: %s", url, t.getMessage()), t);
        } finally {
            // This runs on both success and failure. It is skipped only when openConnection itself
            // failed.
            if (con != null) con.disconnect();
        }
    }
}
