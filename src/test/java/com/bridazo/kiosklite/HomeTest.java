/*
 * Drives MainActivity through setup, the home screen, the admin menu and the window rules, with a
 * session already saved. Each test starts from a fresh Session holding a token, an academy name
 * and an id. Tests that set an after-check-in choice skip setup and land on home; the first test
 * leaves the choice unset so that setup opens.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** 세팅, 대기 화면, 관리자 메뉴와 로그아웃, 화면 이동 규칙. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Session session;

    @Before
    public void loggedIn() {
        FakeApi.reset();
        // Saving before the activity is built makes MainActivity start logged in instead of on the
        // login screen.
        session = new Session(RuntimeEnvironment.getApplication());
        session.save("tok-1", "한빛학원", "admin");
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aTokenWithNoChoiceOpensSetupAndStartSavesTheChosenCard() {
        MainActivity a = start();
        View home = a.findViewById(R.id.setup_home);
        View keypad = a.findViewById(R.id.setup_keypad);
        // The home card is preselected. Tapping the keypad card moves the selection, but nothing
        // is stored until start is pressed.
        assertTrue(home.isSelected());
        keypad.performClick();
        assertTrue(keypad.isSelected());
        assertFalse(home.isSelected());
        assertFalse(session.hasAfterCheckin());

        a.findViewById(R.id.setup_start).performClick();
        assertEquals(Session.AFTER_KEYPAD, session.getAfterCheckin());
        // Start opens the home screen even though the keypad card was the one chosen.
        assertNotNull(a.findViewById(R.id.home_start));
    }

    @Test
    public void homeShowsTheAcademyDateAndTheNumberSourceHint() {
        session.setAfterCheckin(Session.AFTER_HOME);
        FakeApi.ok("/api/attendance/keypad-settings", "{\"numberSource\":\"STUDENT\"}");
        MainActivity a = start();
        assertEquals("한빛학원", FakeApi.text(a, R.id.home_academy));
        // Expected formats: the date as month, day and weekday in Korean, and the clock as a
        // morning or afternoon marker followed by h:mm.
        assertTrue(FakeApi.text(a, R.id.home_date).matches("\\d+월 \\d+일 [일월화수목금토]요일"));
        assertTrue(FakeApi.text(a, R.id.home_clock).matches("오[전후] \\d+:\\d\\d"));
        String student = a.getString(R.string.home_hint_student);
        // The number-source hint comes from the keypad-settings request on a background thread, so
        // the test waits for it rather than asserting at once.
        FakeApi.await(() -> student.equals(FakeApi.text(a, R.id.home_hint)));

        a.findViewById(R.id.home_start).performClick();
        // The STUDENT source also selects the keypad prompt text.
        assertEquals(a.getString(R.string.keypad_prompt_student), FakeApi.text(a, R.id.keypad_prompt));
    }

    @Test
    public void tenTapsOpenTheMenuAndLogoutAsksThenKeepsOnlyTheChoice() {
        session.setAfterCheckin(Session.AFTER_KEYPAD);
        MainActivity a = start();
        View academy = a.findViewById(R.id.home_academy);
        // Nine taps must open nothing; the tenth opens the admin menu.
        for (int i = 0; i < 9; i++) academy.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        academy.performClick();

        // Item index 1 is the logout entry, which opens a confirmation dialog that names the
        // academy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.logout_message, "한빛학원"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle runs the posted work that switches to the login screen.
        shadowOf(a.getMainLooper()).idle();

        assertNotNull(a.findViewById(R.id.login_button));
        assertFalse(session.isLoggedIn());
        // Logout clears the login but keeps the after-check-in choice.
        assertEquals(Session.AFTER_KEYPAD, session.getAfterCheckin());
    }

    @Test
    public void theScreenStaysOnWithBarsHiddenAndBackLeavesOnlyFromHome() {
        session.setAfterCheckin(Session.AFTER_HOME);
        MainActivity a = start();
        // Kiosk window rules: the keep-screen-on flag is set and both the navigation and status
        // bars are hidden. Other UI flags are masked out of the check.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));

        a.findViewById(R.id.home_start).performClick();
        // Back from the keypad returns home without finishing the activity; only a back press on
        // home finishes it.
        a.onBackPressed();
        assertNotNull(a.findViewById(R.id.home_start));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
