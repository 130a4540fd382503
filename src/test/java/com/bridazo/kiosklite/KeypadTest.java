/*
 * Exercises the keypad screen: digit entry, the automatic match lookup after four digits, the
 * candidate list, expiry handling, rotation and the idle timeout. The setup logs in with the home
 * choice and taps start, so every test begins on an empty keypad. MATCH, CHECKIN and press are
 * shared with ResultTest.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 키패드, 여러 학생 중 고르기, 세션 만료. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    static final String MATCH = "/api/attendance/keypad-match";
    static final String CHECKIN = "/api/attendance/keypad-checkin";
    /**
     * Indexed by digit, so KEYS[3] is the key for 3.
     */
    static final int[] KEYS = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 };

    /**
     * Kept so a configuration change can recreate the activity; the field a must then be refreshed
     * from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void onTheKeypad() {
        FakeApi.reset();
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.save("tok-1", "한빛학원", "admin");
        session.setAfterCheckin(Session.AFTER_HOME);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        a.findViewById(R.id.home_start).performClick();
    }

    /** 숫자는 그 키를, 'b'는 지움 키를 누른다. */
    static void press(MainActivity a, String keys) {
        for (char k : keys.toCharArray()) {
            // Any character other than a digit or 'b' indexes outside KEYS and throws.
            a.findViewById(k == 'b' ? R.id.key_back : KEYS[k - '0']).performClick();
        }
    }

    private String slots() {
        // Reads the four slots in order and writes '_' for an empty one. After press "12b3" the
        // result is "13__".
        StringBuilder s = new StringBuilder();
        for (int id : new int[] { R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4 }) {
            String t = FakeApi.text(a, id);
            s.append(t.isEmpty() ? "_" : t);
        }
        return s.toString();
    }

    @Test
    public void fourDigitsWithOneMatchCheckThatStudentIn() {
        FakeApi.ok(MATCH, "[{\"studentSeq\":7,\"name\":\"김민준\",\"callNumber\":\"010-1234-5678\"}]");
        FakeApi.ok(CHECKIN, "{\"studentName\":\"김민준\",\"checkedClasses\":[\"수학\"]}");
        // The fourth digit sends the match request by itself. With exactly one candidate, the
        // check-in follows without any tap.
        press(a, "5678");
        FakeApi.await(() -> a.findViewById(R.id.result_title) != null);
        // In a recorded request, index 1 is the raw query, index 2 the body and index 0 the
        // api_key header.
        assertEquals("digits=5678", FakeApi.requests.get(MATCH)[1]);
        assertEquals("bearer tok-1", FakeApi.requests.get(CHECKIN)[0]);
        assertEquals("{\"studentSeq\":7}", FakeApi.requests.get(CHECKIN)[2]);
    }

    @Test
    public void noMatchShowsTheMessageAndEmptiesTheSlots() {
        FakeApi.ok(MATCH, "[]");
        press(a, "0000");
        String noMatch = a.getString(R.string.keypad_no_match);
        FakeApi.await(() -> noMatch.equals(FakeApi.text(a, R.id.keypad_error)));
        assertEquals("____", slots());
        // The busy indicator must be hidden again once the lookup ends.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.keypad_busy).getVisibility());
        // With no match, no check-in request is sent at all.
        assertNull(FakeApi.requests.get(CHECKIN));
    }

    @Test
    public void severalMatchesListEachMaskedAndATapChecksThatOneIn() {
        FakeApi.ok(MATCH, "[{\"studentSeq\":1,\"name\":\"김민준\",\"callNumber\":\"010-1234-5678\"},"
                + "{\"studentSeq\":2,\"name\":\"이서연\",\"callNumber\":\"15678\"},"
                + "{\"studentSeq\":3,\"name\":\"\",\"callNumber\":\"5678\"},"
                + "{\"studentSeq\":4,\"name\":\"박지호\",\"callNumber\":\"78\"}]");
        FakeApi.ok(CHECKIN, "{\"checkedClasses\":[\"수학\"]}");
        press(a, "5678");
        FakeApi.await(() -> a.findViewById(R.id.select_list) != null);
        LinearLayout list = a.findViewById(R.id.select_list);
        // Expected rows: the avatar is the first letter of the name, or '?' for an empty name.
        // Phone masking as the test expects: 010-1234-5678 shows as 010-••••-5678, 15678 as
        // 1-••••-5678, 5678 as -••••-5678, and 78 stays as is.
        String[][] shown = { { "김", "김민준", "010-••••-5678" }, { "이", "이서연", "1-••••-5678" },
                { "?", "", "-••••-5678" }, { "박", "박지호", "78" } };
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.candidate_avatar)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.candidate_name)).getText().toString());
            assertEquals(shown[i][2], ((TextView) row.findViewById(R.id.candidate_phone)).getText().toString());
        }

        // The check-in reply carries no studentName, so the title must use the name from the
        // tapped row (index 1, studentSeq 2).
        list.getChildAt(1).performClick();
        FakeApi.await(() -> a.findViewById(R.id.result_title) != null);
        assertEquals("{\"studentSeq\":2}", FakeApi.requests.get(CHECKIN)[2]);
        assertEquals(a.getString(R.string.result_success, "이서연"), FakeApi.text(a, R.id.result_title));
    }

    @Test
    public void a401OnTheKeypadShowsLoginWithExpiry() {
        FakeApi.refuse(MATCH, 401, "토큰이 만료됐어요.");
        press(a, "1234");
        FakeApi.await(() -> a.findViewById(R.id.login_button) != null);
        // A 401 shows the app's own expiry text rather than the API message, and it clears the
        // stored login.
        assertEquals(a.getString(R.string.error_expired), FakeApi.text(a, R.id.login_error));
        assertFalse(new Session(a).isLoggedIn());
    }

    @Test
    public void theBackKeyAndTheCapAndARotationKeepTheDigits() {
        press(a, "12b3");
        assertEquals("13__", slots());
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotation recreates the activity, so a is reassigned before the slots are read again.
        controller.configurationChange(turned);
        a = controller.get();
        assertEquals("13__", slots());

        // The 4 and 5 fill the slots and the 9 is dropped, because input is capped at four digits.
        press(a, "459");
        assertEquals("1345", slots());
        // The lookup runs in the background, so the test waits for the request to arrive.
        FakeApi.await(() -> FakeApi.requests.get(MATCH) != null);
        assertEquals("digits=1345", FakeApi.requests.get(MATCH)[1]);
    }

    @Test
    public void idleOrTheHeaderBackGoHomeFromTheKeypadAndTheList() {
        // 29 seconds of idleness keeps the keypad open; the 30th second returns home.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(a.findViewById(R.id.keypad_prompt));
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(a.findViewById(R.id.home_start));

        a.findViewById(R.id.home_start).performClick();
        a.findViewById(R.id.header_back).performClick();
        assertNotNull(a.findViewById(R.id.home_start));

        // Two candidates force the selection list; neither carries a callNumber.
        FakeApi.ok(MATCH, "[{\"studentSeq\":1,\"name\":\"가\"},{\"studentSeq\":2,\"name\":\"나\"}]");
        a.findViewById(R.id.home_start).performClick();
        press(a, "1111");
        FakeApi.await(() -> a.findViewById(R.id.select_list) != null);
        // The list also times out after 30 seconds and returns home without checking anyone in.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(a.findViewById(R.id.home_start));
        assertNull(FakeApi.requests.get(CHECKIN));
    }
}
