package com.bridazo.kiosklite;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 학원 API 클라이언트.
 *
 *  - POST /api/auth/company   : 아이디/비밀번호 로그인 → 회사 토큰
 *  - GET  /api/attendance/keypad-match?digits=
 *  - GET  /api/attendance/keypad-settings
 *  - POST /api/attendance/keypad-checkin
 *
 * 공통 규약: 모든 답이 {success, response, error} 봉투에 담겨 오고,
 * 인증은 'api_key' 헤더에 "bearer <token>" 형식으로 실어 보냅니다.
 * HttpURLConnection + org.json을 사용합니다.
 */
public final class Api {

    /**
     * Request paths all begin with "/", so they are appended to BASE_URL with no separator.
     */
    public static final String BASE_URL = BuildConfig.API_BASE_URL;

    /** 연결 실패(status 0) 또는 서버의 실패 응답(HTTP status)을 담는 예외. */
    public static class ApiException extends IOException {
        public final int status;
        public ApiException(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Api() {
    }

    /** POST /api/auth/company — principal(아이디)/credentials(비밀번호)로 회사 토큰 교환. */
    public static JSONObject login(String principal, String credentials)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("principal", principal);
        body.put("credentials", credentials);
        Object result = request("POST", "/api/auth/company", null, body);
        // A success with a null or non-object response gives an empty object, never null, so
        // callers can use opt* getters directly.
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /** GET /api/attendance/keypad-match — 입력한 숫자와 맞는 후보 목록. */
    public static JSONArray keypadMatch(String token, String digits)
            throws IOException, JSONException {
        // digits is URL-encoded before it goes into the query string.
        String path = "/api/attendance/keypad-match?digits=" + URLEncoder.encode(digits, "UTF-8");
        Object result = request("GET", path, token, null);
        return result instanceof JSONArray ? (JSONArray) result : new JSONArray();
    }

    /** GET /api/attendance/keypad-settings — 키패드 화면 설정. */
    public static JSONObject keypadSettings(String token) throws IOException, JSONException {
        Object result = request("GET", "/api/attendance/keypad-settings", token, null);
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /** POST /api/attendance/keypad-checkin — 선택한 학생(studentSeq) 출석 처리. */
    public static JSONObject keypadCheckin(String token, long studentSeq)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("studentSeq", studentSeq);
        Object result = request("POST", "/api/attendance/keypad-checkin", token, body);
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /**
     * 공통 HTTP 호출. 봉투가 {success, response, error}인 응답만 처리.
     * @return response 필드(JSONObject/JSONArray) 또는 null(본문 없는 성공)
     * @throws ApiException 연결 실패(status 0) 또는 success가 아닌 응답
     */
    private static Object request(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        int code;
        String raw;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BASE_URL + path);
            conn = (HttpURLConnection) url.openConnection();
            // API 21 미만은 TLS 1.1/1.2가 기본으로 켜져 있지 않아 전용 팩토리를 적용합니다.
            if (conn instanceof HttpsURLConnection
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((HttpsURLConnection) conn)
                        .setSSLSocketFactory(Tls.factory());
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // A null or empty token sends no api_key header, which is how login is called.
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("api_key", "bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] payload = body.toString().getBytes(UTF8);
                // Sends a Content-Length in bytes, not characters; each Korean character in the
                // JSON is 3 UTF-8 bytes.
                conn.setFixedLengthStreamingMode(payload.length);
                OutputStream out = conn.getOutputStream();
                out.write(payload);
                out.flush();
                out.close();
            }
            code = conn.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read; it may
            // be null, which gives an empty body.
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            raw = (stream == null) ? "" : readAll(stream);
        } catch (IOException e) {
            throw new ApiException("서버에 연결할 수 없어요. 인터넷 연결을 확인해 주세요.", 0);
        } finally {
            // A failed write or read also releases the socket.
            if (conn != null) conn.disconnect();
        }

        JSONObject env = null;
        try {
            // Only bodies that start with "{" are parsed; an HTML page or an empty body leaves env
            // null.
            if (raw.trim().startsWith("{")) {
                env = new JSONObject(raw);
            }
        } catch (JSONException e) {
            // 봉투가 아닌 본문 → 아래에서 status 기준 에러 처리
        }

        // 200이어도 봉투가 없거나 success가 아니면 에러.
        boolean transport = code >= 200 && code < 300
                && env != null && env.optBoolean("success", false);
        if (!transport) {
            String msg = null;
            if (env != null) {
                // Message order is error.message when error is an object, then error as text, then
                // a top-level message, then a generic text with the code, e.g. an HTML 502 gives
                // "(HTTP 502)".
                if (!env.isNull("error")) {
                    Object err = env.opt("error");
                    msg = (err instanceof JSONObject)
                            ? ((JSONObject) err).optString("message", null)
                            : (err == null ? null : String.valueOf(err));
                }
                if (msg == null || msg.isEmpty()) {
                    msg = env.optString("message", null);
                }
            }
            if (msg == null || msg.isEmpty()) {
                msg = "요청에 실패했어요 (HTTP " + code + ")";
            }
            // status holds the HTTP code from the reply, which keeps it apart from the
            // connection-failure 0.
            throw new ApiException(msg, code);
        }

        // isNull is also true for a missing key, so get() never throws here; both cases return
        // null.
        return env.isNull("response") ? null : env.get("response");
    }

    private static String readAll(InputStream in) throws IOException {
        // The body is always decoded as UTF-8, whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        reader.close();
        return sb.toString();
    }
}
