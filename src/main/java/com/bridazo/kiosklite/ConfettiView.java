/*
 * Draws 70 rounded rectangles that fall, sway and spin across the view. start() gives each piece a
 * random position, speed, size, spin and colour. A ValueAnimator then moves progress from 0 to 1
 * and invalidates the view on each frame. onDraw works out every piece's position, rotation and
 * alpha from progress alone, and a negative progress, which stop() restores, draws nothing.
 */
package com.bridazo.kiosklite;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Random;

/**
 * 화면 위로 색종이가 떨어지는 컨페티.
 * start()로 약 4.2초 동안 떨어지며 끝무렵 서서히 사라지고, stop()으로 지운다.
 */
public class ConfettiView extends View {

    private static final int COUNT = 70;
    private static final long DURATION_MS = 4200L;
    private static final int[] COLORS = {
            0xFF3182F6, 0xFFF04452, 0xFFFFC53D, 0xFF03A77F, 0xFFB46BFF, 0xFFFF8A3D
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] x = new float[COUNT];
    private final float[] y = new float[COUNT];
    private final float[] speed = new float[COUNT];
    private final float[] sway = new float[COUNT];
    private final float[] size = new float[COUNT];
    private final float[] spin = new float[COUNT];
    private final int[] color = new int[COUNT];
    private final RectF rect = new RectF();
    private ValueAnimator animator;
    private float progress = -1;   // -1 = 멈춤(화면에 안 그림)

    public ConfettiView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void start() {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < COUNT; i++) {
            x[i] = random.nextFloat();
            // Positions are fractions of the view size. y starts between -0.6 and 0, so pieces
            // begin above the top edge and come into view at different times.
            y[i] = -random.nextFloat() * 0.6f;
            speed[i] = 0.5f + random.nextFloat() * 0.6f;
            sway[i] = (random.nextFloat() - 0.5f) * 0.12f;
            // 6 to 14 dp converted to pixels, so pieces keep the same physical size on any screen
            // density.
            size[i] = (6 + random.nextFloat() * 8) * density;
            spin[i] = random.nextFloat() * 360f;
            color[i] = COLORS[random.nextInt(COLORS.length)];
        }
        // Cancelling the old animator stops a restarted burst from having two listeners writing
        // progress.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < COUNT; i++) {
            // For example, y = -0.3 and speed 1.0 at progress 0.5 give -0.3 + 0.8 = 0.5, which is
            // halfway down the view.
            float fall = y[i] + progress * speed[i] * 1.6f;   // 화면 높이 대비 낙하
            float py = fall * h;
            // A piece whose top is past the bottom edge is skipped.
            if (py > h + size[i]) continue;
            // Adding i to the sine phase keeps pieces from swaying in step. The sideways offset is
            // at most 6% of the width.
            float px = (x[i] + (float) Math.sin((progress * 6 + i) * 1.3f) * sway[i]) * w;
            paint.setColor(color[i]);
            // Fades out over the last 15%. At progress 0.9, alpha is 255 × 0.1 / 0.15 = 170, and
            // it reaches 0 at progress 1.
            paint.setAlpha(progress > 0.85f ? (int) (255 * (1 - progress) / 0.15f) : 255);
            canvas.save();
            canvas.rotate(spin[i] + progress * 540f, px, py);
            rect.set(px - size[i] / 2, py - size[i] / 3.5f, px + size[i] / 2, py + size[i] / 3.5f);
            canvas.drawRoundRect(rect, 2, 2, paint);
            canvas.restore();
        }
    }
}
