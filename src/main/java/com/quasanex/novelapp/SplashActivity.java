/*
 * Shows an animated splash screen and then opens MainActivity. onCreate inflates the layout and
 * starts the entrance animations. 800 ms later, four status messages follow 500 ms apart, pushing
 * the progress bar to 25, 50, 75 and 100 percent. 600 ms after the last one, the whole content
 * fades out before navigation. Every path ends in goToMain, which the navigated flag lets act
 * once. A 4-second fallback plus catch blocks around each stage move the user on even if the
 * layout or an animation fails.
 */
package com.quasanex.novelapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class SplashActivity extends AppCompatActivity {

    public TextView titleView;
    public TextView sloganView;
    public TextView statusView;
    public ProgressBar progressBar;
    public ImageView logoImageView;
    public LinearLayout loadingContainer;

    /**
     * Bound to the main looper so posted steps run on the UI thread. Every pending step lives in
     * this one handler, which lets goToMain and onDestroy cancel them all in one call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The fallback timer, the fade-out's end callback and every error path can each call goToMain,
     * so this flag keeps navigation to one time.
     */
    public boolean navigated = false;

    public final String[] statusMessages = {
        "正在初始化...",
        "加载配置...",
        "准备AI服务...",
        "即将就绪..."
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fallback: leave the splash screen even if the animation sequence never completes
        handler.postDelayed(() -> goToMain(), 4000);

        // The fallback is already armed when inflation is tried. The normal path ends near 3150 ms
        // (800 + 3 × 500 + 600 + 250), well under its 4000 ms.
        try {
            setContentView(AppResources.LayoutRes.activity_splash);
        } catch (Exception e) {
            goToMain();
            return;
        }

        // A missing id gives null here. playEntranceAnimations then throws, and the catch below
        // turns that into immediate navigation.
        logoImageView = findViewById(AppResources.IdRes.logoImageView);
        titleView = findViewById(AppResources.IdRes.titleTextView);
        sloganView = findViewById(AppResources.IdRes.sloganTextView);
        loadingContainer = findViewById(AppResources.IdRes.loadingContainer);
        progressBar = findViewById(AppResources.IdRes.progressBar);
        statusView = findViewById(AppResources.IdRes.statusTextView);

        try {
            playEntranceAnimations();
        } catch (Exception e) {
            goToMain();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending step, the fallback included, so no callback runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    public final void playEntranceAnimations() {
        // Start values match the animators' from-values so views stay hidden during their start
        // delays instead of flashing at full opacity.
        logoImageView.setAlpha(0f);
        logoImageView.setScaleX(0.8f);
        logoImageView.setScaleY(0.8f);
        titleView.setAlpha(0f);
        titleView.setTranslationY(20f);
        sloganView.setAlpha(0f);
        sloganView.setTranslationY(15f);
        loadingContainer.setAlpha(0f);

        FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();

        AnimatorSet logoAnim = new AnimatorSet();
        logoAnim.playTogether(
            ObjectAnimator.ofFloat(logoImageView, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(logoImageView, View.SCALE_X, 0.8f, 1f),
            ObjectAnimator.ofFloat(logoImageView, View.SCALE_Y, 0.8f, 1f)
        );
        logoAnim.setDuration(600);
        logoAnim.setInterpolator(interpolator);

        AnimatorSet titleAnim = new AnimatorSet();
        titleAnim.playTogether(
            ObjectAnimator.ofFloat(titleView, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(titleView, View.TRANSLATION_Y, 20f, 0f)
        );
        titleAnim.setDuration(500);
        titleAnim.setStartDelay(200);
        titleAnim.setInterpolator(interpolator);

        AnimatorSet sloganAnim = new AnimatorSet();
        sloganAnim.playTogether(
            ObjectAnimator.ofFloat(sloganView, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(sloganView, View.TRANSLATION_Y, 15f, 0f)
        );
        sloganAnim.setDuration(500);
        sloganAnim.setStartDelay(350);
        sloganAnim.setInterpolator(interpolator);

        ObjectAnimator loadingAnim = ObjectAnimator.ofFloat(loadingContainer, View.ALPHA, 0f, 1f);
        loadingAnim.setDuration(400);
        loadingAnim.setStartDelay(500);
        loadingAnim.setInterpolator(new DecelerateInterpolator());

        // All four start together and are staggered only by their start delays: logo at 0, title
        // at 200, slogan at 350, loading row at 500 ms.
        logoAnim.start();
        titleAnim.start();
        sloganAnim.start();
        loadingAnim.start();

        // Status steps begin at 800 ms, while the loading row, visible from 500 ms, is still
        // fading in.
        handler.postDelayed(this::startStatusSequence, 800);
    }

    public final void startStatusSequence() {
        int totalSteps = statusMessages.length;
        for (int i = 0; i < totalSteps; i++) {
            final int step = i;
            // Step i runs 500 × i ms after this call: 0, 500, 1000 and 1500 ms for the four
            // messages.
            handler.postDelayed(() -> showProgressStep(step, totalSteps), 500L * i);
        }
    }

    public final void showProgressStep(int step, int totalSteps) {
        if (navigated) return;
        try {
            fadeSetText(statusView, statusMessages[step]);
            // Progress for step index s of n is (s + 1) / n × 100, truncated to an int. With four
            // messages, steps 0 to 3 give 25, 50, 75 and 100.
            int targetProgress = (int) ((step + 1) / (float) totalSteps * 100);
            // Animates from the bar's current value, so each step continues from wherever the
            // previous 400 ms animation has reached.
            ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), targetProgress);
            progressAnim.setDuration(400);
            progressAnim.setInterpolator(new DecelerateInterpolator());
            progressAnim.start();

            // Only the last step schedules the fade-out, 600 ms later, which leaves its 400 ms
            // progress animation time to finish.
            if (step == totalSteps - 1) {
                handler.postDelayed(this::fadeOutContent, 600);
            }
        } catch (Exception e) {
            goToMain();
        }
    }

    /**
     * Dims to half opacity over 100 ms, swaps the text when that ends, then restores full opacity
     * over 150 ms; a null view is ignored.
     */
    public final void fadeSetText(final TextView tv, final String text) {
        if (tv == null) return;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(tv, View.ALPHA, 1f, 0.5f);
        fadeOut.setDuration(100);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tv.setText(text);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tv, View.ALPHA, 0.5f, 1f);
                fadeIn.setDuration(150);
                fadeIn.start();
            }
        });
        fadeOut.start();
    }

    public final void fadeOutContent() {
        if (navigated) return;
        // Fades the activity's content root rather than single views, so the whole screen
        // disappears together.
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) { goToMain(); return; }
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f);
        fadeOut.setDuration(250);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        // Navigation happens when the 250 ms fade ends; if that callback never comes, the 4000 ms
        // fallback still navigates.
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                goToMain();
            }
        });
        try {
            fadeOut.start();
        } catch (Exception e) {
            goToMain();
        }
    }

    public final void goToMain() {
        // isFinishing keeps an activity that is already closing from starting MainActivity.
        if (navigated || isFinishing()) return;
        navigated = true;
        // Cancels the fallback and any queued steps so nothing runs after navigation.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Fades MainActivity in, with no exit animation for the splash.
        overridePendingTransition(android.R.anim.fade_in, 0);
        finish();
    }
}
