/*
 * Static helpers for servlets and background code: reading JSON request bodies with optional gzip,
 * writing plain-text or JSON responses, CRC32 file checksums, platform description strings,
 * picking a random server from the pool, file extensions, and sleep/wait calls that swallow
 * interrupts. ROOT_DIR and HOST_NAME are fixed when the class loads, and SERVER_POOL is filled by
 * the context listener at startup.
 */
package ru.dalsatro.oporalocal.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import ru.dalsatro.oporalocal.config.Config;

public class Util {

    /**
     * Null when the environment variable is not set.
     */
    public static final String ROOT_DIR = System.getenv("OporaLocal");
    /**
     * Empty string if the lookup fails; the error goes to the root java.util.logging logger.
     */
    public static final String HOST_NAME = getLocalHostName();
    /**
     * Plain ArrayList with no synchronisation: it is filled once at startup and then only read.
     */
    public static final ArrayList<String> SERVER_POOL = new ArrayList<>();

    public static JsonObject readJson(HttpServletRequest req) throws Throwable {
        // Decompresses only when Content-Encoding is gzip, compared case-insensitively; readObject
        // throws if the body is not a JSON object.
        return Json.createReader(isGzip(req) ? new GZIPInputStream(req.getInputStream()) : req.getInputStream()).readObject();
    }

    public static boolean isGzip(HttpServletRequest request) {
        String encoding = request.getHeader("Content-Encoding");
        return encoding != null && encoding.equalsIgnoreCase("gzip");
    }

    public static void sendError(HttpServletResponse response, int errorCode, String errorMsg) throws Throwable {
        response.setContentType("text/plain");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Content type, encoding and status are set before the stream is opened, because they
        // cannot change once the body is committed.
        response.setStatus(errorCode);
        // Try-with-resources closes the stream, so nothing more can be written to this response
        // afterwards.
        try (ServletOutputStream out = response.getOutputStream()) {
            if (out != null) {
                out.write(errorMsg.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    public static void sendData(HttpServletResponse response, byte[] data, String contentType) throws Throwable {
        response.setContentType(contentType);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try (ServletOutputStream out = response.getOutputStream()) {
            if (out != null) {
                out.write(data);
                out.flush();
            }
        }
    }

    public static void sendData(HttpServletResponse response, JsonObject json) throws Throwable {
        sendData(response, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public static String getFileChecksum(File file) throws Throwable {
        if (!file.exists()) {
            // An empty file also yields "0", because the CRC32 of no bytes is 0, so the two cases
            // look the same.
            return "0";
        }
        CRC32 checksum = new CRC32();
        // Reads the whole file into memory at once.
        checksum.update(Files.readAllBytes(file.toPath()));
        return Long.toString(checksum.getValue());
    }

    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable t) {
            Logger.getLogger("").log(Level.SEVERE, null, t);
            return "";
        }
    }

    public static String getOs() {
        return System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " "
                + System.getProperty("os.arch");
    }

    public static String getJvm() {
        return System.getProperty("java.vm.vendor") + "\n"
                + System.getProperty("java.vm.name") + "\n"
                + System.getProperty("java.runtime.version");
    }

    public static String getServerRandom() {
        // Throws IllegalArgumentException when the pool is empty, because nextInt rejects a zero
        // bound.
        return SERVER_POOL.get(new Random().nextInt(SERVER_POOL.size()));
    }

    public static String getFileExt(String fileName) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "README" gives the whole name,
        // and "." splits into an empty array, so the check returns "".
        String[] part = fileName.split("\\.");
        return part.length > 0 ? part[part.length - 1] : "";
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) { }
    }

    /**
     * The caller must hold the monitor, as Synchro.run does, or wait throws
     * IllegalMonitorStateException, which is not caught here.
     */
    public static void wait(Object monitor, long millis) {
        try {
            monitor.wait(millis);
        } catch (InterruptedException e) { }
    }

    /**
     * Copies each entry into a new builder so that a caller can add or replace keys of an
     * immutable JsonObject.
     */
    public static JsonObjectBuilder jsonObjectToBuilder(JsonObject jo) {
        JsonObjectBuilder job = Json.createObjectBuilder();
        for (Map.Entry<String, JsonValue> entry : jo.entrySet()) {
            job.add(entry.getKey(), entry.getValue());
        }
        return job;
    }

    public static String getNodeRO() {
        // Uses a fixed default node name when Config.nodeRO is unset.
        return Config.nodeRO == null ? "db-node-1-2" : Config.nodeRO;
    }
}
