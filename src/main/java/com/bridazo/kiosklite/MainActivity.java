/*
 * Runs a single-screen check-in kiosk with these stages: staff login, a choice of where to go
 * after a check-in, a home clock, a four-digit keypad, a picker for several matches, and a result
 * screen that returns on its own. Each stage is rebuilt by render() from the `screen` field into
 * the one root FrameLayout, and state lives in fields so a configuration change can redraw the
 * same stage. Network calls run on plain threads and post back to the main-looper handler.
 * switchTo() bumps `generation` and clears every handler callback, and each thread drops its reply
 * if the generation it captured no longer matches.
 */
package com.bridazo.kiosklite;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// One activity, whole-screen View swap. Confetti on a birthday check-in.
public class MainActivity extends Activity {

    /**
     * Length of the code that is submitted automatically; updateKeypad() lists exactly four slot
     * ids, so changing this also needs matching layout slots.
     */
    private static final int DIGITS = 4;
    private static final long KEYPAD_IDLE_MS = 30_000;
    private static final long RESULT_RETURN_MS = 4_000;
    /**
     * The reset is reposted after every tap, so each of the ten taps must come within this window
     * of the previous one, not within one window overall.
     */
    private static final long LOGOUT_TAP_WINDOW_MS = 3_000;
    private static final int LOGOUT_TAPS = 10;

    /**
     * Order of the stages the kiosk can show; render() maps each one to a layout and falls back to
     * home.
     */
    private enum Screen { LOGIN, SETUP, HOME, KEYPAD, SELECT, RESULT }
    /**
     * Picks the icon, circle colour and dwell time in renderResult().
     */
    private enum ResultKind { SUCCESS, CHECKOUT, BIRTHDAY, ALREADY, ERROR }

    /**
     * One student returned by the keypad match call, kept for the picker and the check-in request.
     */
    private static final class Candidate {
        final long studentSeq;
        final String name;
        final String callNumber;
        Candidate(long s, String n, String c) { studentSeq = s; name = n; callNumber = c; }
    }

    private Session session;
    private Voice voice;
    /**
     * Every UI update from a worker thread and every timer goes through this handler, which is why
     * switchTo() can cancel all pending work in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;

    private Screen screen = Screen.HOME;
    private int generation;                 // bumped on every screen change (drops stale results)
    /**
     * Self-reposting once-a-second tick for the home clock; it stops only when the handler's
     * callbacks are cleared.
     */
    private Runnable clockTick;

    // result data
    private ResultKind resultKind = ResultKind.SUCCESS;
    /**
     * Held in fields rather than passed to renderResult() so a re-render after rotation shows the
     * same outcome.
     */
    private String resultTitle = "", resultSub = "";

    // keypad state — lives here so it survives the re-render done on rotate/config change
    private final StringBuilder digits = new StringBuilder();
    /**
     * Reset to 0 by renderKeypad(), so after a rotation every digit already entered pops again.
     */
    private int shownDigits;     // digits already rendered, so only newly-entered slots pop
    /**
     * A non-empty value paints every slot red and triggers the shake in updateKeypad().
     */
    private String keypadError = "";
    /**
     * True while a match request is in flight; pressKey() ignores all keys and the spinner shows.
     */
    private boolean busy;

    /**
     * Each evaluation of a method reference creates a new object, so these are stored once;
     * removeCallbacks() can only cancel the exact instance that was posted.
     */
    private final Runnable idleToHome = this::showHome;
    private final Runnable resultToHome = this::afterResult;
    // 안내 문구가 어머니 번호를 묻는지(true) 학생 번호를 묻는지(false).
    private boolean motherNumber = true;

    // admin menu by ten taps on the academy name
    private int logoutTaps;
    /**
     * Posted after each tap on the academy name so a pause longer than the window starts the count
     * again.
     */
    private final Runnable resetLogoutTaps = () -> logoutTaps = 0;

    // ── lifecycle ─────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle s) {
        // Chooses the first stage: login without a session, setup when no after-check-in choice is
        // stored, otherwise home.
        super.onCreate(s);
        // 키오스크 화면이 꺼지지 않게 한다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Session must exist before render(), because every screen reads the token or company name
        // from it.
        session = new Session(this);
        voice = new Voice(this);

        // The only content view; each render replaces its single child, which callbacks later find
        // with getChildAt(0).
        root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.bg));
        setContentView(root);

        if (!session.isLoggedIn()) showLogin();
        else if (!session.hasAfterCheckin()) showSetup();
        else showHome();
    }

    /** The screen to return to after a result is acknowledged. */
    private void afterResult() {
        // Only the keypad setting goes back to the keypad; any other stored value, including none,
        // goes home.
        if (Session.AFTER_KEYPAD.equals(session.getAfterCheckin())) showKeypad();
        else showHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on resume and on focus gain because the system can show the bars again after a
        // dialog or a swipe.
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        View d = getWindow().getDecorView();
        // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide again
        // without the app's help.
        d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls render() directly rather than switchTo(), so `generation` is unchanged and an
        // in-flight request still delivers its reply to the redrawn screen.
        render();   // re-inflate the current screen for the new configuration
    }

    /** Back returns to home; only home and login let the activity close. */
    @Override
    public void onBackPressed() {
        // Any other stage treats back as a return to home, so the kiosk cannot be left mid-flow.
        if (screen == Screen.HOME || screen == Screen.LOGIN) {
            super.onBackPressed();      // allow actually leaving from these two only
            return;
        }
        showHome();
    }

    @Override
    protected void onDestroy() {
        // Cancels the clock, idle and result timers and pending thread replies, so none run after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        voice.release();
        super.onDestroy();
    }

    // ── navigation ────────────────────────────────────────────────────────

    private void showLogin() {
        switchTo(Screen.LOGIN);
    }

    private void showSetup() {
        switchTo(Screen.SETUP);
    }

    private void showHome() {
        switchTo(Screen.HOME);
        // Runs after switchTo() so the fetched mode can patch the home view that has just been
        // drawn.
        loadKeypadSettings();       // 백그라운드로. 모드가 바뀌면 보이는 화면의 문구를 고친다
    }

    /** 번호 설정을 가져와 안내 문구를 고친다. */
    private void loadKeypadSettings() {
        // Skipped without a session because the request needs a token. Only the value "STUDENT"
        // selects student numbers; a missing field or any other value selects the mother's number.
        // The reply is applied to whatever screen is current when it arrives, and the views are
        // touched only when the mode actually changes.
        if (session == null || !session.isLoggedIn()) return;
        new Thread(() -> {
            boolean mother;
            try {
                JSONObject s = Api.keypadSettings(session.getToken());
                mother = !"STUDENT".equals(s.optString("numberSource", "MOTHER"));
            } catch (Exception e) {
                // 못 가져오면 조용히 지금 값을 유지한다.
                return;
            }
            handler.post(() -> {
                if (motherNumber == mother) return;
                motherNumber = mother;
                applyNumberHint(root);
            });
        }).start();
    }

    /** 주어진 화면에 있는 안내 문구(홈, 키패드)를 현재 모드에 맞게 고친다. */
    private void applyNumberHint(View screenView) {
        // Each view is looked up by id and skipped when absent, so one method serves home, the
        // keypad and the root of any other screen.
        if (screenView == null) return;
        TextView home = screenView.findViewById(R.id.home_hint);
        if (home != null) home.setText(motherNumber ? R.string.home_hint : R.string.home_hint_student);
        TextView prompt = screenView.findViewById(R.id.keypad_prompt);
        if (prompt != null) prompt.setText(motherNumber ? R.string.keypad_prompt : R.string.keypad_prompt_student);
    }

    private void showKeypad() {
        // Entering the keypad always starts empty and unlocked, unlike a re-render, which keeps
        // these fields.
        digits.setLength(0);
        keypadError = "";
        busy = false;
        switchTo(Screen.KEYPAD);
    }

    private void showSelect(List<Candidate> candidates) {
        this.candidates = candidates;
        switchTo(Screen.SELECT);
    }

    private List<Candidate> candidates = new ArrayList<>();

    private void showResult(ResultKind kind, String title, String sub) {
        resultKind = kind;
        resultTitle = title;
        // A null subtitle becomes empty because renderResult() calls isEmpty() on it to hide the
        // line.
        resultSub = sub == null ? "" : sub;
        switchTo(Screen.RESULT);
    }

    /**
     * The generation is bumped before callbacks are cleared and the new view is drawn. Replies
     * already posted are removed here, and threads still running see a changed generation and give
     * up.
     */
    private void switchTo(Screen next) {
        generation++;
        handler.removeCallbacksAndMessages(null);
        screen = next;
        render();
    }

    private void render() {
        // Views are built fresh every time; no view reference survives a render, which is why
        // later callbacks look views up again through root.
        root.removeAllViews();
        View v;
        switch (screen) {
            case LOGIN: v = renderLogin(); break;
            case SETUP: v = renderSetup(); break;
            case KEYPAD: v = renderKeypad(); break;
            case SELECT: v = renderSelect(); break;
            case RESULT: v = renderResult(); break;
            default: v = renderHome(); break;
        }
        root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private View inflate(int res) {
        // Passing root lets the layout's own parameters resolve, while attachToRoot=false leaves
        // adding the view to render().
        return LayoutInflater.from(this).inflate(res, root, false);
    }

    // ── login ─────────────────────────────────────────────────────────────

    private View renderLogin() {
        View v = inflate(R.layout.screen_login);
        EditText id = v.findViewById(R.id.login_id);
        EditText pw = v.findViewById(R.id.login_pw);
        TextView err = v.findViewById(R.id.login_error);
        Button go = v.findViewById(R.id.login_button);

        // The id is trimmed but the password is sent exactly as typed; either one empty shows an
        // error without a request.
        Runnable attempt = () -> {
            String idVal = id.getText().toString().trim();
            String pwVal = pw.getText().toString();
            if (idVal.isEmpty() || pwVal.isEmpty()) {
                err.setText(R.string.login_empty);
                err.setVisibility(View.VISIBLE);
                return;
            }
            err.setVisibility(View.GONE);
            go.setEnabled(false);
            hideKeyboard(pw);
            // Captured before the thread starts so a reply that arrives after the user has moved
            // on is ignored.
            int gen = generation;
            new Thread(() -> {
                try {
                    JSONObject r = Api.login(idVal, pwVal);
                    String token = r.optString("apiToken", "");
                    // A success without a token is routed into the same catch path, so its message
                    // appears like any server error.
                    if (token.isEmpty()) throw new Api.ApiException("로그인 응답에 토큰이 없어요.", 0);
                    JSONObject company = r.optJSONObject("company");
                    String name = company == null ? "" : company.optString("name", "").trim();
                    // A blank or missing company name is replaced by a fixed fallback, so the home
                    // header is never empty.
                    session.save(token, name.isEmpty() ? "샘플학원" : name, idVal);
                    // A fresh login always passes through setup, so the after-check-in choice is
                    // asked again.
                    handler.post(() -> { if (gen == generation) showSetup(); });
                } catch (Exception e) {
                    handler.post(() -> {
                        if (gen != generation) return;
                        // Looked up again: a re-render on rotation may have replaced go and err.
                        TextView shown = root.findViewById(R.id.login_error);
                        root.findViewById(R.id.login_button).setEnabled(true);
                        shown.setText(messageOf(e));
                        shown.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
        };
        go.setOnClickListener(x -> attempt.run());
        // Any editor action on the password field submits, not just Done, but not while the
        // button is disabled for a pending login.
        pw.setOnEditorActionListener((tv, action, ev) -> { if (go.isEnabled()) attempt.run(); return true; });
        return v;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ── setup ─────────────────────────────────────────────────────────────

    private View renderSetup() {
        View v = inflate(R.layout.screen_setup);
        View optHome = v.findViewById(R.id.setup_home);
        View optKeypad = v.findViewById(R.id.setup_keypad);
        // One-element array so the click lambdas can change the pending choice; nothing is stored
        // until start is pressed. If the stored value matches neither constant, neither option
        // shows as selected.
        final String[] sel = { session.getAfterCheckin() };

        Runnable paint = () -> {
            optHome.setSelected(Session.AFTER_HOME.equals(sel[0]));
            optKeypad.setSelected(Session.AFTER_KEYPAD.equals(sel[0]));
        };
        optHome.setOnClickListener(x -> { sel[0] = Session.AFTER_HOME; bounce(x); paint.run(); });
        optKeypad.setOnClickListener(x -> { sel[0] = Session.AFTER_KEYPAD; bounce(x); paint.run(); });
        paint.run();

        v.findViewById(R.id.setup_start).setOnClickListener(x -> {
            session.setAfterCheckin(sel[0]);
            showHome();
        });
        return v;
    }

    // ── home ──────────────────────────────────────────────────────────────

    private View renderHome() {
        View v = inflate(R.layout.screen_home);
        TextView academy = v.findViewById(R.id.home_academy);
        TextView date = v.findViewById(R.id.home_date);
        TextView clock = v.findViewById(R.id.home_clock);

        academy.setText(session.getCompanyName());
        applyNumberHint(v);

        // Each run schedules the next one a second later; switchTo() and onDestroy() end the loop
        // by clearing the handler.
        clockTick = new Runnable() {
            @Override public void run() {
                Calendar now = Calendar.getInstance();
                date.setText(formatKoreanDate(now));
                clock.setText(formatClock(now));
                handler.postDelayed(this, 1000);
            }
        };
        clockTick.run();

        // ten quick taps on the academy name open the admin menu
        academy.setOnClickListener(x -> {
            // The admin menu opens on the tenth tap; a gap longer than the window resets the count
            // to zero.
            logoutTaps++;
            handler.removeCallbacks(resetLogoutTaps);
            if (logoutTaps >= LOGOUT_TAPS) {
                logoutTaps = 0;
                askLogout();
            } else {
                handler.postDelayed(resetLogoutTaps, LOGOUT_TAP_WINDOW_MS);
            }
        });

        v.findViewById(R.id.home_start).setOnClickListener(x -> showKeypad());
        return v;
    }

    private void askLogout() {
        // The item order matters: index 0 reopens setup and any other index asks to confirm
        // logout.
        String[] items = { getString(R.string.menu_after_checkin), getString(R.string.logout_title) };
        new AlertDialog.Builder(this)
                .setTitle(session.getCompanyName())
                .setItems(items, (d, which) -> {
                    if (which == 0) showSetup();
                    else confirmLogout();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(getString(R.string.logout_message, session.getCompanyName()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout_title, (d, w) -> {
                    // The session is cleared before login is drawn, so the login screen starts
                    // with no token.
                    session.clear();
                    showLogin();
                })
                .show();
    }

    // ── keypad ────────────────────────────────────────────────────────────

    private View renderKeypad() {
        View v = inflate(R.layout.screen_keypad);
        applyNumberHint(v);
        v.findViewById(R.id.header_back).setOnClickListener(x -> showHome());
        int[] keys = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
                R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 };
        // Each key captures its own digit string; key i gets the text of i.
        for (int i = 0; i < 10; i++) {
            final String d = String.valueOf(i);
            v.findViewById(keys[i]).setOnClickListener(x -> { bounce(x); pressKey(v, d); });
        }
        v.findViewById(R.id.key_back).setOnClickListener(x -> { bounce(x); pressKey(v, "back"); });

        // Starts the 30-second return to home as soon as the keypad is drawn, before any key is
        // pressed.
        touchIdle();
        shownDigits = 0;
        updateKeypad(v);
        return v;
    }

    /**
     * Every key press restarts this timer, so only a full idle window of silence returns home.
     */
    private void touchIdle() {
        handler.removeCallbacks(idleToHome);
        handler.postDelayed(idleToHome, KEYPAD_IDLE_MS);
    }

    private void pressKey(View v, String key) {
        // Back on an empty entry does nothing, and digits beyond the fourth are dropped. The
        // fourth digit submits at once; typing 1, 2, 3, 4 sends "1234" on the fourth press.
        if (busy) return;
        touchIdle();
        voice.tap();
        keypadError = "";
        if (key.equals("back")) {
            if (digits.length() > 0) digits.setLength(digits.length() - 1);
        } else if (digits.length() < DIGITS) {
            digits.append(key);
        }
        updateKeypad(v);
        if (digits.length() == DIGITS) {
            submitDigits(v, digits.toString());
        }
    }

    /**
     * Slot backgrounds follow an order of precedence: error first, then filled, then empty. Only
     * slots at or past shownDigits pop; with shownDigits 2 and three digits entered, only the
     * third slot animates.
     */
    private void updateKeypad(View v) {
        int[] slotIds = { R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4 };
        for (int i = 0; i < DIGITS; i++) {
            TextView slot = v.findViewById(slotIds[i]);
            boolean filled = i < digits.length();
            slot.setText(filled ? String.valueOf(digits.charAt(i)) : "");
            slot.setBackgroundResource(!keypadError.isEmpty() ? R.drawable.slot_bg_error
                    : filled ? R.drawable.slot_bg_filled : R.drawable.slot_bg);
            if (filled && i >= shownDigits) pop(slot);
        }
        // keypadFail() clears the digits before calling here while shownDigits still holds the
        // previous count, so a failed submit shakes the slot row, but an error redrawn after a
        // rotation (shownDigits 0) does not.
        if (!keypadError.isEmpty() && shownDigits > 0) shake(v.findViewById(R.id.slot1).getParent() instanceof View
                ? (View) v.findViewById(R.id.slot1).getParent() : v);
        shownDigits = digits.length();
        ((TextView) v.findViewById(R.id.keypad_error)).setText(keypadError);
        v.findViewById(R.id.keypad_busy).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets busy and redraws first so the spinner appears and the keys lock before the request
     * leaves.
     */
    private void submitDigits(View v, String pin) {
        busy = true;
        updateKeypad(v);
        int gen = generation;
        new Thread(() -> {
            try {
                JSONArray arr = Api.keypadMatch(session.getToken(), pin);
                List<Candidate> list = new ArrayList<>();
                // Missing fields become 0 or empty strings rather than failing the whole reply.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    list.add(new Candidate(o.optLong("studentSeq"), o.optString("name", ""),
                            o.optString("callNumber", "")));
                }
                handler.post(() -> {
                    if (gen != generation) return;
                    // No match clears the entry with an error. Several matches go to the select
                    // screen, and exactly one checks in directly.
                    // root's child, not v: a re-render on rotation may have replaced the keypad.
                    if (list.isEmpty()) keypadFail(root.getChildAt(0), getString(R.string.keypad_no_match));
                    else if (list.size() > 1) showSelect(list);
                    else checkin(list.get(0));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (gen != generation) return;
                    // A 401 or 403 ends the session instead of showing an error on the keypad.
                    if (isAuthError(e)) { expireSession(); return; }
                    keypadFail(root.getChildAt(0), messageOf(e));
                });
            }
        }).start();
    }

    /**
     * Unlocks and empties the entry, shows the message, plays the failure sound and restarts the
     * idle timer for the next attempt.
     */
    private void keypadFail(View v, String message) {
        busy = false;
        digits.setLength(0);
        keypadError = message;
        voice.failure();
        updateKeypad(v);
        touchIdle();
    }

    // ── multiple matches ──────────────────────────────────────────────────

    private View renderSelect() {
        // One row is inflated per candidate in reply order; tapping a row checks in that student.
        View v = inflate(R.layout.screen_select);
        v.findViewById(R.id.header_back).setOnClickListener(x -> showHome());
        LinearLayout list = v.findViewById(R.id.select_list);
        for (Candidate c : candidates) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_candidate, list, false);
            ((TextView) row.findViewById(R.id.candidate_avatar))
                    .setText(c.name.isEmpty() ? "?" : c.name.substring(0, 1));
            ((TextView) row.findViewById(R.id.candidate_name)).setText(c.name);
            // Show the phone number masked.
            ((TextView) row.findViewById(R.id.candidate_phone)).setText(maskPhone(c.callNumber));
            row.setOnClickListener(x -> checkin(c));
            list.addView(row);
        }
        // Return home if nobody picks within the idle window.
        handler.postDelayed(idleToHome, KEYPAD_IDLE_MS);
        return v;
    }

    // ── checkin ───────────────────────────────────────────────────────────

    private void checkin(Candidate c) {
        // Cancels pending timers and bumps the generation without changing screens, so the idle
        // return and any stale reply are dropped. A second tap before the reply arrives makes only
        // the newest request count.
        handler.removeCallbacksAndMessages(null);
        int gen = ++generation;
        new Thread(() -> {
            try {
                JSONObject r = Api.keypadCheckin(session.getToken(), c.studentSeq);
                String studentName = r.optString("studentName", "");
                // The server's name is preferred, and the candidate's name is used when the reply
                // has none.
                String name = studentName.isEmpty() ? c.name : studentName;

                // An empty class list means the student has no class to check into.
                JSONArray classes = r.optJSONArray("checkedClasses");
                // Only an empty list means no class; a missing list is treated as a normal
                // check-in.
                boolean noClass = classes != null && classes.length() == 0;

                boolean already = r.optBoolean("alreadyCheckedIn", false);
                boolean checkedOut = r.optBoolean("checkedOut", false);
                boolean birthday = r.optBoolean("birthday", false);
                // Explicit JSON nulls are mapped to empty text so the empty checks below treat
                // them like missing fields.
                String checkedAt = r.isNull("checkedAt") ? "" : r.optString("checkedAt", "");
                String leftAt = r.isNull("leftAt") ? "" : r.optString("leftAt", "");

                handler.post(() -> {
                    if (gen != generation) return;
                    // Checked in that order: no class, check-out, already left, already in,
                    // birthday, plain success. For example, alreadyCheckedIn true with leftAt
                    // "19:42" gives the already-left result with 오후 7시 42분. Both
                    // already-checked-in outcomes play no sound.
                    if (noClass) {
                        voice.failure();
                        showResult(ResultKind.ERROR, getString(R.string.result_no_class, name),
                                getString(R.string.result_no_class_sub));
                    } else if (checkedOut) {
                        voice.success(getString(R.string.tts_checkout, name));
                        showResult(ResultKind.CHECKOUT, getString(R.string.result_checkout, name),
                                getString(R.string.result_checkout_sub, formatKoreanTime(Calendar.getInstance())));
                    } else if (already && !leftAt.isEmpty()) {
                        showResult(ResultKind.ALREADY, getString(R.string.result_already_left, name),
                                getString(R.string.result_already_left_sub, formatServerTime(leftAt)));
                    } else if (already) {
                        showResult(ResultKind.ALREADY, getString(R.string.result_already, name),
                                checkedAt.isEmpty() ? "" : getString(R.string.result_already_sub, formatServerTime(checkedAt)));
                    } else if (birthday) {
                        voice.birthday(getString(R.string.tts_birthday, name));
                        showResult(ResultKind.BIRTHDAY, getString(R.string.result_birthday, name),
                                getString(R.string.result_birthday_sub, formatKoreanTime(Calendar.getInstance())));
                    } else {
                        voice.success(getString(R.string.tts_checkin, name));
                        showResult(ResultKind.SUCCESS, getString(R.string.result_success, name),
                                getString(R.string.result_success_sub, formatKoreanTime(Calendar.getInstance())));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (gen != generation) return;
                    if (isAuthError(e)) { expireSession(); return; }
                    voice.failure();
                    showResult(ResultKind.ERROR, getString(R.string.result_fail), messageOf(e));
                });
            }
        }).start();
    }

    // ── result ────────────────────────────────────────────────────────────

    private View renderResult() {
        View v = inflate(R.layout.screen_result);
        TextView icon = v.findViewById(R.id.result_icon);
        // Error is red, already is muted, birthday has its own colour, check-out is green and
        // success is blue.
        int circle = resultKind == ResultKind.ERROR ? R.color.red
                : resultKind == ResultKind.ALREADY ? R.color.text_muted
                : resultKind == ResultKind.BIRTHDAY ? R.color.birthday
                : resultKind == ResultKind.CHECKOUT ? R.color.green : R.color.blue;
        // mutate() gives this view its own copy of the drawable so the tint does not leak into
        // other views using the same background.
        icon.getBackground().mutate().setColorFilter(getResources().getColor(circle),
                PorterDuff.Mode.SRC_IN);
        icon.setText(resultKind == ResultKind.ERROR ? "!" : resultKind == ResultKind.BIRTHDAY ? "★" : "✓");

        TextView title = v.findViewById(R.id.result_title);
        title.setText(resultTitle);
        if (resultKind == ResultKind.BIRTHDAY)
            title.setTextColor(getResources().getColor(R.color.birthday));

        TextView sub = v.findViewById(R.id.result_sub);
        sub.setText(resultSub);
        sub.setVisibility(resultSub.isEmpty() ? View.GONE : View.VISIBLE);

        // A tap anywhere continues early, through the same afterResult() the timer uses.
        v.findViewById(R.id.result_root).setOnClickListener(x -> afterResult());

        popIn(icon, 0);
        riseIn(title, 120);
        riseIn(sub, 200);

        // Four seconds normally, six for a birthday so the confetti can play.
        long dwell = RESULT_RETURN_MS;
        if (resultKind == ResultKind.BIRTHDAY) {
            // Let the confetti play, but still return on its own so a kiosk never sticks here.
            ConfettiView confetti = new ConfettiView(this);
            confetti.setClickable(false);
            // Posted so it runs after render() has added the result view, leaving the confetti
            // layered on top. Because it is not clickable, taps still reach result_root, and the
            // next render removes it with everything else.
            root.post(() -> {
                root.addView(confetti, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                confetti.start();
            });
            dwell = 6_000;
        }
        // switchTo() cleared callbacks just before this render, so this is the only pending return
        // to home.
        handler.postDelayed(resultToHome, dwell);
        return v;
    }

    // ── animation helpers ─────────────────────────────────────────────────

    private static void bounce(View v) {
        // Cancelling first lets a rapid second tap restart the spring from the shrunken size.
        v.animate().cancel();
        v.setScaleX(0.86f); v.setScaleY(0.86f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new OvershootInterpolator(3f)).start();
    }

    /**
     * Used for a digit slot filling; it starts smaller and overshoots less than the key bounce.
     */
    private static void pop(View v) {
        v.animate().cancel();
        v.setScaleX(0.6f); v.setScaleY(0.6f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(new OvershootInterpolator(2.5f)).start();
    }

    /**
     * Scale and fade start together after the given delay so the result icon appears first.
     */
    private static void popIn(View v, long startDelay) {
        v.setScaleX(0.3f); v.setScaleY(0.3f); v.setAlpha(0f);
        v.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(startDelay).setDuration(420)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();
    }

    /**
     * The title and subtitle use staggered delays of 120 and 200 ms so they rise after the icon.
     */
    private static void riseIn(View v, long startDelay) {
        v.setAlpha(0f);
        v.setTranslationY(28f);
        v.animate().alpha(1f).translationY(0f).setStartDelay(startDelay).setDuration(360).start();
    }

    /**
     * Shakes side to side with shrinking swings and ends back at 0 so the row settles where it
     * started.
     */
    private static void shake(View parent) {
        ObjectAnimator a = ObjectAnimator.ofFloat(parent, "translationX",
                0, -18, 18, -12, 12, -6, 6, 0);
        a.setDuration(420);
        a.start();
    }

    // ── session expiry ────────────────────────────────────────────────────

    private boolean isAuthError(Exception e) {
        // Only an ApiException with status 401 or 403 counts; network and parse failures are shown
        // as ordinary errors.
        return e instanceof Api.ApiException && (((Api.ApiException) e).status == 401
                || ((Api.ApiException) e).status == 403);
    }

    /** Sends the kiosk to login and shows why. */
    private void expireSession() {
        // The session is cleared first, so the login screen drawn next carries no stale token.
        session.clear();
        showLogin();
        // showLogin() is synchronous, so the login view is already in the window.
        View v = root.getChildAt(0);
        // Guarded in case the login layout lacks the error view; the message is then simply not
        // shown.
        TextView err = v == null ? null : v.findViewById(R.id.login_error);
        if (err != null) {
            err.setText(R.string.error_expired);
            err.setVisibility(View.VISIBLE);
        }
    }

    private String messageOf(Exception e) {
        String msg = e.getMessage();
        // Falls back to the generic string when an exception carries no text, so the UI never
        // shows a blank error.
        return (msg == null || msg.isEmpty()) ? getString(R.string.error_generic) : msg;
    }

    // ── date / time ───────────────────────────────────────────────────────

    private static final String[] WEEKDAYS = {"일", "월", "화", "수", "목", "금", "토"};

    /**
     * MONTH is zero-based, hence the +1, and DAY_OF_WEEK runs from 1 for Sunday, which lines up
     * with WEEKDAYS after subtracting 1.
     */
    private static String formatKoreanDate(Calendar c) {
        // Calendar.DAY_OF_WEEK: SUNDAY=1
        return (c.get(Calendar.MONTH) + 1) + "월 "
                + c.get(Calendar.DAY_OF_MONTH) + "일 "
                + WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + "요일";
    }

    /**
     * A 12-hour clock with zero-padded minutes: 0:05 gives 오전 12:05, 12:00 gives 오후 12:00 and
     * 13:07 gives 오후 1:07.
     */
    private static String formatClock(Calendar c) {
        int h = c.get(Calendar.HOUR_OF_DAY);
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return (h < 12 ? "오전 " : "오후 ") + h12 + ":"
                + String.format("%02d", c.get(Calendar.MINUTE));
    }

    /**
     * Minutes are not padded here, so 9:05 gives 오전 9시 5분.
     */
    private static String formatKoreanTime(Calendar c) {
        int h = c.get(Calendar.HOUR_OF_DAY);
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return (h < 12 ? "오전 " : "오후 ") + h12 + "시 " + c.get(Calendar.MINUTE) + "분";
    }

    /** "19:42" -> "오후 7시 42분"; returns the input unchanged if it can't be parsed. */
    private static String formatServerTime(String hhmm) {
        // Only the first two colon-separated parts are read, so "19:42:10" also gives 오후 7시 42분. A
        // missing colon or a non-number throws a RuntimeException, and the raw text is returned
        // instead.
        try {
            String[] p = hhmm.split(":");
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
            return formatKoreanTime(c);
        } catch (RuntimeException e) { return hhmm; }
    }

    /** Keep the last four digits only. */
    private static String maskPhone(String raw) {
        // The head keeps at most three leading digits and never overlaps the tail. For example,
        // "02-123-4567" becomes "021-••••-4567". Exactly four digits give "-••••-" plus the four,
        // and fewer than four return the input as given.
        if (raw == null) return "";
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() < 4) return raw;
        String tail = digits.substring(digits.length() - 4);
        String head = digits.substring(0, Math.min(3, digits.length() - 4));
        return head + "-••••-" + tail;
    }
}
