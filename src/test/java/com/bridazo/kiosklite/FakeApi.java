/*
 * Runs one local HTTP server per JVM, started in the static initializer, which answers each path
 * with the reply stored in replies and records the last request seen on that path in requests. The
 * initializer also sets the kiosk.api property, so tests touch FakeApi through reset before any
 * Api call. Tests set replies with reply, ok or refuse, drive the UI, then call await to pump the
 * main looper until background results arrive.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** 테스트 전용 학원 API: 127.0.0.1에서 경로마다 정해 둔 답을 돌려주고, 받은 요청을 적어 둔다.
 *  Api.BASE_URL은 Api가 처음 불릴 때 한 번 읽히므로, 그 전에 kiosk.api를 이 서버로 맞춘다. */
final class FakeApi {
    /** 경로 → {HTTP 상태, 본문}. */
    static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /** 경로 → {api_key 헤더, 쿼리, 본문}. */
    static final Map<String, String[]> requests = new ConcurrentHashMap<>();
    /**
     * Ephemeral port picked by the OS, because the server binds to port 0.
     */
    static final int port;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // put overwrites, so only the latest request per path is kept. A test that calls a
                // path twice sees only the second call.
                requests.put(path, new String[] { ex.getRequestHeaders().getFirst("api_key"),
                        ex.getRequestURI().getRawQuery(), body });
                Object[] r = replies.getOrDefault(path, new Object[] { 404, "" });
                // 상태 0은 답 없이 연결을 끊는다.
                if ((Integer) r[0] == 0) throw new IOException("dropped");
                byte[] out = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
                // -1 tells HttpServer there is no body; 0 would instead mean a chunked body of
                // unknown length.
                ex.sendResponseHeaders((Integer) r[0], out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            });
            server.start();
            port = server.getAddress().getPort();
            System.setProperty("kiosk.api", "http://127.0.0.1:" + port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private FakeApi() {}

    static void reply(String path, int status, String body) {
        replies.put(path, new Object[] { status, body });
    }

    /** 성공 봉투. */
    static void ok(String path, String response) {
        reply(path, 200, "{\"success\":true,\"response\":" + response + ",\"error\":null}");
    }

    /** 실패 봉투. */
    static void refuse(String path, int status, String message) {
        // The message is spliced into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        reply(path, status, "{\"success\":false,\"response\":null,\"error\":{\"message\":\"" + message + "\"}}");
    }

    /**
     * Clears canned replies and recorded requests but leaves the server and its port running for
     * the whole JVM.
     */
    static void reset() {
        replies.clear();
        requests.clear();
    }

    /** 백그라운드 요청이 끝나 메인 루퍼에 답이 올라올 때까지 루퍼를 돌린다. */
    static void await(BooleanSupplier done) {
        // Gives up after 5 seconds; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Robolectric does not run posted main-thread work on its own. Each pass idles the
            // looper before testing the condition, then sleeps 10 ms so the background request can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Returns null when the view is not in the current layout, which lets tests tell which
        // screen is showing.
        return v == null ? null : v.getText().toString();
    }
}
