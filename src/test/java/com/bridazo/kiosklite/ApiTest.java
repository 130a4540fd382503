/*
 * Checks how Api turns replies from the local FakeApi server into results or Api.ApiException, and
 * checks that Tls.factory() adds TLS 1.2 to sockets. Each test clears FakeApi first, so canned
 * replies and recorded requests never carry over between tests. The failure helper pairs one
 * canned reply on the keypad-settings path with one call and returns the exception, whose message
 * and status the tests then check.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String SETTINGS = "/api/attendance/keypad-settings";

    @Before
    public void clear() {
        FakeApi.reset();
    }

    /**
     * Registers the canned reply before the call, because FakeApi answers an unknown path with 404
     * and an empty body. Returns the thrown exception; fail throws, so the trailing return null is
     * never reached.
     */
    private static Api.ApiException failure(int status, String body) throws Exception {
        FakeApi.reply(SETTINGS, status, body);
        try {
            Api.keypadSettings("tok");
        } catch (Api.ApiException e) {
            return e;
        }
        fail("no ApiException");
        return null;
    }

    @Test
    public void failureMessagesComeInTheirOrderAndKeepTheStatus() throws Exception {
        // Message precedence the test expects: error.message first, then error when it is a plain
        // string, then the top-level message. A null error falls through to message.
        assertEquals("A", failure(400, "{\"success\":false,\"error\":{\"message\":\"A\"},\"message\":\"M\"}").getMessage());
        assertEquals("E", failure(400, "{\"success\":false,\"error\":\"E\",\"message\":\"M\"}").getMessage());
        assertEquals("M", failure(400, "{\"success\":false,\"error\":null,\"message\":\"M\"}").getMessage());
        // 200이어도 success가 아니면 실패다.
        Api.ApiException notSuccess = failure(200, "{\"success\":false,\"message\":\"M\"}");
        assertEquals(200, notSuccess.status);
        // A body that is not JSON yields a generic message that carries the HTTP status, here 502.
        Api.ApiException html = failure(502, "<html>Bad Gateway</html>");
        assertEquals("요청에 실패했어요 (HTTP 502)", html.getMessage());
        assertEquals(502, html.status);
        Api.ApiException expired = failure(401, "{\"success\":false,\"error\":{\"message\":\"만료\"}}");
        assertEquals(401, expired.status);
        assertEquals("만료", expired.getMessage());
    }

    @Test
    public void aBrokenConnectionGivesStatusZero() throws Exception {
        // FakeApi treats status 0 as a dropped connection with no response. This checks that a
        // transport failure surfaces as ApiException with status 0.
        assertEquals(0, failure(0, "").status);
    }

    @Test
    public void theBearerHeaderGoesOnlyWithAToken() throws Exception {
        // The value is read straight from the unwrapped response object, because ok() wraps it in
        // the success envelope.
        FakeApi.ok(SETTINGS, "{\"numberSource\":\"STUDENT\"}");
        assertEquals("STUDENT", Api.keypadSettings("tok-9").optString("numberSource"));
        // Index 0 of the recorded request is the api_key header. An empty token must send no
        // header at all, so the second call records null.
        assertEquals("bearer tok-9", FakeApi.requests.get(SETTINGS)[0]);
        Api.keypadSettings("");
        assertNull(FakeApi.requests.get(SETTINGS)[0]);
    }

    @Test
    public void tlsSocketsGainTls12AndKeepWhatWasEnabled() throws Exception {
        SSLSocketFactory plain = HttpsURLConnection.getDefaultSSLSocketFactory();
        // 기본 팩토리가 TLS 1.3만 켠 소켓을 내주는 옛 기기처럼 만든다.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            @Override public String[] getDefaultCipherSuites() { return plain.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return plain.getSupportedCipherSuites(); }
            @Override public Socket createSocket(Socket s, String h, int p, boolean a) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(String h, int p) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(String h, int p, InetAddress l, int lp) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress h, int p) throws java.io.IOException {
                SSLSocket s = (SSLSocket) plain.createSocket(h, p);
                s.setEnabledProtocols(new String[] { "TLSv1.3" });
                return s;
            }
        });
        // A loopback server socket with backlog 1 lets the TCP connect complete without accept().
        // The enabled protocols are read before any handshake, so no TLS peer is needed.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SSLSocket s = (SSLSocket) Tls.factory().createSocket(server.getInetAddress(), server.getLocalPort())) {
            List<String> enabled = Arrays.asList(s.getEnabledProtocols());
            assertTrue(enabled.toString(), enabled.contains("TLSv1.3") && enabled.contains("TLSv1.2"));
        } finally {
            // The default factory is JVM-wide, so it is restored even when the assertion fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(plain);
        }
    }
}
