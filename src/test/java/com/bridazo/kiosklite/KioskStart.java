/*
 * Launches MainActivity on the host and prints every visible text in view-tree order, showing each
 * empty field as its hint in brackets. This lets a screen be looked at without a device.
 */
package com.bridazo.kiosklite;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 시작: 호스트(Robolectric)에서 MainActivity를 띄우고 연 화면의 글자를 찍는다. 테스트가 아니다.
 *  mvn -q test -Dtest=KioskStart [-Dkiosk.api=http://127.0.0.1:<port>] */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {

    @Test
    public void run() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint wrapped in brackets. A view with neither text nor
            // hint prints nothing.
            boolean hint = t.getText().length() == 0;
            CharSequence shown = hint ? t.getHint() : t.getText();
            if (shown != null && shown.length() > 0) System.out.println(hint ? "[" + shown + "]" : shown);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
