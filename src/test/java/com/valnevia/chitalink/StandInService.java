package com.valnevia.chitalink;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test access to the stand-in services that stubs/run.sh starts, and a bounded wait. */
final class StandInService {
    private static String call(String method, String path, String body) throws IOException {
        URL url = new URL("http://localhost:" + System.getProperty("https.proxyPort") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String log() throws IOException {
        return call("GET", "/log", null);
    }

    /** Sets data of the stand-in, as key=value form fields; an empty value removes the key. */
    static void set(String form) throws IOException {
        call("POST", "/data", form);
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static boolean logHas(String entry) throws InterruptedException {
        return await(() -> {
            try {
                return log().contains(entry);
            } catch (IOException e) {
                return false;
            }
        });
    }
}
