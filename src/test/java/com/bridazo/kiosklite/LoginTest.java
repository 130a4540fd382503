/*
 * Checks the login screen that MainActivity shows when no session is stored. It covers the local
 * refusal of a blank id, submitting from the password field's done action, and showing the API's
 * refusal. Each test builds the activity after FakeApi.reset, and no test saves a session
 * beforehand.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;

    @Before
    public void start() {
        FakeApi.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void type(String id, String pw) {
        ((EditText) activity.findViewById(R.id.login_id)).setText(id);
        ((EditText) activity.findViewById(R.id.login_pw)).setText(pw);
    }

    @Test
    public void withNoSessionLoginShowsAndAnEmptyIdIsRefused() {
        assertNotNull(activity.findViewById(R.id.login_button));
        // An id made only of spaces counts as empty and is refused before any request is sent.
        type("  ", "secret");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.login_empty), FakeApi.text(activity, R.id.login_error));
        assertTrue(FakeApi.requests.isEmpty());
    }

    @Test
    public void goodLoginFromThePasswordKeyKeepsTheSessionAndOpensSetup() {
        FakeApi.ok("/api/auth/company", "{\"apiToken\":\"tok-1\",\"company\":{\"name\":\" 한빛학원 \"}}");
        // The id is expected to be sent trimmed to admin while the password keeps its inner space.
        // The company name arrives padded but must be stored trimmed.
        type(" admin ", "pw 1");
        ((EditText) activity.findViewById(R.id.login_pw)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The login request is asynchronous; the setup screen appears once the token is saved.
        FakeApi.await(() -> activity.findViewById(R.id.setup_start) != null);

        Session session = new Session(activity);
        assertEquals("tok-1", session.getToken());
        assertEquals("한빛학원", session.getCompanyName());
        String[] req = FakeApi.requests.get("/api/auth/company");
        // No token exists yet, so the login request carries no api_key header.
        assertNull(req[0]);
        assertTrue(req[2], req[2].contains("\"principal\":\"admin\"") && req[2].contains("\"credentials\":\"pw 1\""));
    }

    @Test
    public void refusedLoginShowsTheApiMessageAndEnablesTheButtonAgain() {
        FakeApi.refuse("/api/auth/company", 400, "아이디 또는 비밀번호가 달라요.");
        type("admin", "wrong");
        activity.findViewById(R.id.login_button).performClick();
        // The button is disabled as soon as the request starts and re-enabled only when the reply
        // is handled, which is the moment the await waits for.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        FakeApi.await(() -> activity.findViewById(R.id.login_button).isEnabled());

        // The refusal text comes from error.message in the failure envelope.
        assertEquals("아이디 또는 비밀번호가 달라요.", FakeApi.text(activity, R.id.login_error));
        assertFalse(new Session(activity).isLoggedIn());
    }
}
