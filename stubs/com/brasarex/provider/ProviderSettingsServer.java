package com.brasarex.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the app's web services at mailapp.example and billing.example, which cannot be had:
 * a small HTTP server on loopback for runs and tests.
 * GET /mm/app/provider/settings?domain=D answers, from a data file of domains, the JSON object that
 * ConnectionSettings.fromJson reads, or 404 for an unknown domain. Each line of the data file is a
 * domain, blanks, then that JSON object on one line; lines starting with # are comments. The file is
 * read on every request.
 * POST /mm/app/crash/report stores the body as one file in crashDir() and answers 200.
 * GET /mm/app/purchase/payload?accounts=A answers a fresh purchase payload bound to those accounts;
 * GET /mm/app/purchase/verify always answers false: no purchase is ever verified.
 * The app reads the addresses from the settings provider_settings_url, crash_report_url and billing_url.
 */
public class ProviderSettingsServer {

    private final HttpServer server;
    private final File dataFile;
    private final File crashDir;

    public ProviderSettingsServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        crashDir = Files.createTempDirectory("crash-reports").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mm/app/provider/settings", this::answerSettings);
        server.createContext("/mm/app/crash/report", this::storeCrashReport);
        server.createContext("/mm/app/purchase/payload", this::answerPayload);
        server.createContext("/mm/app/purchase/verify", exchange -> answer(exchange, 200, "false"));
        server.start();
    }

    /** The value for the setting provider_settings_url: the domain is appended to it. */
    public String providerUrl() {
        return baseUrl() + "/mm/app/provider/settings?domain=";
    }

    /** The value for the setting crash_report_url. */
    public String crashReportUrl() {
        return baseUrl() + "/mm/app/crash/report";
    }

    /** The value for the setting billing_url. */
    public String billingUrl() {
        return baseUrl() + "/mm/app/purchase";
    }

    public File crashDir() {
        return crashDir;
    }

    public void stop() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private static String parameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String value = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                value = URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8").trim().toLowerCase(Locale.US);
            }
        }
        return value;
    }

    private void answerSettings(HttpExchange exchange) throws IOException {
        String domain = parameter(exchange, "domain");
        String json = null;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (domain != null && parts.length == 2 && !parts[0].startsWith("#") && parts[0].equalsIgnoreCase(domain)) {
                json = parts[1];
            }
        }
        answer(exchange, json == null ? 404 : 200, json == null ? "" : json);
    }

    /** A new nonce and a digest of the accounts that asked, so each payload belongs to one request and its accounts. */
    private void answerPayload(HttpExchange exchange) throws IOException {
        String accounts = parameter(exchange, "accounts");
        if (accounts == null) {
            answer(exchange, 400, "");
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(accounts.getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, UUID.randomUUID() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void storeCrashReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Files.write(File.createTempFile("crash", ".txt", crashDir).toPath(), body);
        answer(exchange, 200, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
