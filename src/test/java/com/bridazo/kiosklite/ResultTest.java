/*
 * Covers the result screen after a keypad check-in: its title and subtitle, what text to speech
 * says, the birthday confetti, how long the result stays and which screen follows. The setup saves
 * a session that chooses home and makes the match reply a single student. checkIn therefore runs
 * through home, four digits and the automatic check-in. start must run first, because it builds
 * the activity and readies the speech engine that spoken() reads.
 */
package com.bridazo.kiosklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;


/** 출석 결과, 음성, 생일. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    /**
     * Pattern for a time shown as a morning or afternoon marker, then hour 시 and minute 분.
     */
    private static final String TIME = "오[전후] \\d+시 \\d+분";

    private Session session;
    private MainActivity a;

    @Before
    public void loggedIn() {
        FakeApi.reset();
        session = new Session(RuntimeEnvironment.getApplication());
        session.save("tok-1", "한빛학원", "admin");
        session.setAfterCheckin(Session.AFTER_HOME);
        FakeApi.ok(KeypadTest.MATCH, "[{\"studentSeq\":7,\"name\":\"김민준\",\"callNumber\":\"010-1234-5678\"}]");
    }

    private void start() {
        // 애니메이션이 가짜 시계를 앞당기지 않게, 곧바로 끝나게 한다.
        ValueAnimator.setDurationScale(0);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 시스템 음성 서비스가 하는 일: 한국어를 쓸 수 있게 하고 준비되었다고 알린다.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The language is registered before onInit, so it is already available when the activity
        // reacts to the ready signal.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** 대기 화면에서 번호를 눌러 출석하고(답이 있으면 그 답으로) {제목, 부제}를 돌려준다. */
    private String[] checkIn(String response) {
        // A null response leaves whatever reply the test set up beforehand, such as a refusal.
        if (response != null) FakeApi.ok(KeypadTest.CHECKIN, response);
        a.findViewById(R.id.home_start).performClick();
        KeypadTest.press(a, "5678");
        // Waits for either the result screen or the login screen, because an expired session leads
        // to login instead. On login, the returned title and subtitle are null.
        FakeApi.await(() -> a.findViewById(R.id.result_title) != null || a.findViewById(R.id.login_button) != null);
        return new String[] { FakeApi.text(a, R.id.result_title), FakeApi.text(a, R.id.result_sub) };
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private void after(int seconds) {
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** 결과가 seconds초 동안 머문 뒤 스스로 대기 화면으로 돌아가는지. */
    private void staysThenGoesHome(int seconds) {
        // Advances the fake clock one second short of the stay to show the result is still up,
        // then one more second to show it has gone home.
        after(seconds - 1);
        assertNotNull(a.findViewById(R.id.result_title));
        after(1);
        assertNotNull(a.findViewById(R.id.home_start));
    }

    @Test
    public void aCheckInShowsSuccessSpeaksAndReturnsHomeAfterFourSeconds() {
        start();
        String[] shown = checkIn("{\"studentName\":\"김민준\",\"checkedClasses\":[\"수학\"],\"checkedAt\":\"19:42\"}");
        assertEquals(a.getString(R.string.result_success, "김민준"), shown[0]);
        // The subtitle is matched against the format string with the time pattern substituted in.
        assertTrue(shown[1], shown[1].matches(a.getString(R.string.result_success_sub, TIME)));
        assertEquals(a.getString(R.string.tts_checkin, "김민준"), spoken());
        staysThenGoesHome(4);
    }

    @Test
    public void aTapReturnsToTheKeypadWhenSetupChoseIt() {
        session.setAfterCheckin(Session.AFTER_KEYPAD);
        start();
        checkIn("{\"checkedClasses\":[\"수학\"]}");
        // With the keypad choice, a tap on the result returns straight to the keypad instead of
        // waiting for the timeout.
        a.findViewById(R.id.result_root).performClick();
        assertNotNull(a.findViewById(R.id.keypad_prompt));
    }

    @Test
    public void aBirthdayShowsConfettiOnTopSpeaksAndStaysSixSeconds() {
        start();
        String[] shown = checkIn("{\"studentName\":\"김민준\",\"checkedClasses\":[\"수학\"],\"birthday\":true}");
        assertEquals(a.getString(R.string.result_birthday, "김민준"), shown[0]);
        assertEquals(a.getString(R.string.tts_birthday, "김민준"), spoken());
        // Idle lets the posted confetti insertion run before the view tree is read.
        shadowOf(a.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The confetti must be the last child of the content root, so it draws over the result.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ConfettiView);
        staysThenGoesHome(6);
    }

    @Test
    public void theBranchesGoInTheirOrder() {
        start();
        // Expected order: an empty checkedClasses wins over checkout, already checked in and
        // birthday. checkedOut wins over the rest. Next comes alreadyCheckedIn, using leftAt when
        // present, and birthday comes last. None of these replies has studentName, so the name
        // comes from the match reply.
        String[] s = checkIn("{\"checkedClasses\":[],\"checkedOut\":true,\"alreadyCheckedIn\":true,\"birthday\":true}");
        assertEquals(a.getString(R.string.result_no_class, "김민준"), s[0]);
        // Each after(4) lets the result time out back to home, so home_start exists for the next
        // checkIn.
        after(4);
        s = checkIn("{\"checkedOut\":true,\"alreadyCheckedIn\":true,\"leftAt\":\"20:05\",\"birthday\":true}");
        assertEquals(a.getString(R.string.result_checkout, "김민준"), s[0]);
        after(4);
        s = checkIn("{\"alreadyCheckedIn\":true,\"checkedAt\":\"19:42\",\"leftAt\":\"20:05\",\"birthday\":true}");
        assertEquals(a.getString(R.string.result_already_left, "김민준"), s[0]);
        // leftAt 20:05 is shown as afternoon 8시 5분. A value that is not a time, as in the case
        // below, is shown unchanged.
        assertEquals(a.getString(R.string.result_already_left_sub, "오후 8시 5분"), s[1]);
        after(4);
        s = checkIn("{\"alreadyCheckedIn\":true,\"checkedAt\":\"19:42\",\"birthday\":true}");
        assertEquals(a.getString(R.string.result_already, "김민준"), s[0]);
        assertEquals(a.getString(R.string.result_already_sub, "오후 7시 42분"), s[1]);
        after(4);
        s = checkIn("{\"alreadyCheckedIn\":true,\"checkedAt\":\"곧\"}");
        assertEquals(a.getString(R.string.result_already_sub, "곧"), s[1]);
        after(4);
        // checkedClasses가 없으면 수업 없음이 아니다.
        s = checkIn("{\"birthday\":true}");
        assertEquals(a.getString(R.string.result_birthday, "김민준"), s[0]);
    }

    @Test
    public void aFailedCheckInShowsTheApiMessageAndA403ExpiresTheSession() {
        start();
        FakeApi.refuse(KeypadTest.CHECKIN, 409, "잠시 후 다시 해 주세요.");
        String[] s = checkIn(null);
        // A failure other than expiry shows a generic title with the API message as the subtitle.
        assertEquals(a.getString(R.string.result_fail), s[0]);
        assertEquals("잠시 후 다시 해 주세요.", s[1]);

        after(4);
        FakeApi.refuse(KeypadTest.CHECKIN, 403, "권한이 없어요.");
        checkIn(null);
        // A 403 on check-in is handled like a 401: the login screen opens with the expiry text.
        assertEquals(a.getString(R.string.error_expired), FakeApi.text(a, R.id.login_error));
    }
}
