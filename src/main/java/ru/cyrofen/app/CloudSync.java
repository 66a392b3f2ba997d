/*
 * Talks JSON over HTTP to a profile server whose base address comes from server(), with hash()
 * giving the key for each profile. Every call goes through request(), which opens one connection,
 * sends an optional UTF-8 body and maps the status. A 404 becomes null, which pull and pullSession
 * pass on as nothing stored, while versionInfo turns it into an IOException. Each call blocks
 * until the server answers or a timeout fires.
 */
package ru.cyrofen.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Облако профиля CyroFen: настройки, перенос входа и версия APK — JSON по HTTP.
 * Профиль определяет хэш почты и пароля; сам пароль не хранится и не передаётся.
 */
final class CloudSync {

    /** Адрес сервера; системное свойство cyrofen.server указывает на другой. */
    static String server() {
        return System.getProperty("cyrofen.server", "http://192.168.0.150:8080");
    }

    /**
     * Only the email is lowercased, so the case of the address does not matter while the password
     * stays case-sensitive. The newline separator keeps email "ab" with password "c" apart from
     * "a" with "bc". The 32-byte digest becomes 64 lowercase hex characters.
     */
    static String hash(String email, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((email.toLowerCase() + "\n" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        // Masking with 0xff turns a signed byte such as -1 into 255, printed as "ff"; %02x pads 10
        // to "0a", so every byte gives exactly two characters.
        for (byte value : digest) b.append(String.format("%02x", value & 0xff));
        return b.toString();
    }

    /** Настройки профиля или null, если на сервере их нет. */
    static JSONObject pull(String hash) throws IOException, JSONException {
        String body = request("GET", "/settings/" + hash, null);
        return body == null ? null : new JSONObject(body);
    }

    static void push(String hash, JSONObject payload) throws IOException {
        request("PUT", "/settings/" + hash, payload.toString());
    }

    static void pushSession(String hash, String plain) throws IOException {
        request("PUT", "/session/" + hash, plain);
    }

    static String pullSession(String hash) throws IOException {
        return request("GET", "/session/" + hash, null);
    }

    static JSONObject versionInfo() throws IOException, JSONException {
        String body = request("GET", "/version", null);
        // Unlike pull, a missing version is an error here, so callers get either a parsed object
        // or an exception.
        if (body == null) throw new IOException("Нет сведений о версии");
        return new JSONObject(body);
    }

    /** Ответ сервера; null — на сервере ничего нет (404), прочие ошибки — исключение. */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status. Only 404 is treated as
            // an empty result; any other non-2xx code, such as 500, becomes an IOException
            // carrying that code.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code / 100 != 2) throw new IOException("Сервер ответил " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) result.write(buffer, 0, read);
                // The bytes are collected first and decoded once, so a multibyte UTF-8 character
                // split across two 8 KiB reads still decodes correctly.
                return result.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
