/*
 * Builds one AnimatorSet over the five splash views, which showSplash leaves at alpha 0. Each
 * animator is placed by its offset from the set's start. The views fade in one after another
 * between 300ms and 2100ms, hold, then all fade out together from 4400ms to 4800ms.
 * RemoveLayoutRunnable removes the root afterwards, at 5000ms.
 */
package com.melvotra.vocies61;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

class SplashAnimation implements Runnable {
            final EldritchActivity activity;
        SplashAnimation(EldritchActivity act, final View line, final ImageView logo, final ImageView subtitle, final ImageView ported, final ImageView tgBtn) {
            this.activity = act; 
            this.line = line; 
            this.logo = logo; 
            this.subtitle = subtitle; 
            this.ported = ported; 
            this.tgBtn = tgBtn;
        }
        final View line;
        final ImageView logo;
        final ImageView subtitle;
        final ImageView ported;
        final ImageView tgBtn;
        @Override
        public void run() {
            // A single set lets one start() drive the whole timeline.
            AnimatorSet set = new AnimatorSet();
            
            // Line fade-in
            ObjectAnimator lineFade = ObjectAnimator.ofFloat(line, "alpha", 0f, 1f);
            lineFade.setDuration(600);
            lineFade.setInterpolator(new DecelerateInterpolator());
            
            // Logo fade-in + stretch
            ObjectAnimator logoFade = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f);
            logoFade.setDuration(800);
            logoFade.setInterpolator(new DecelerateInterpolator());
            
            // The logo grows from 80% over 1000ms, outlasting its 800ms fade, so it is still
            // settling after it becomes opaque.
            ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, "scaleX", 0.8f, 1f);
            logoScaleX.setDuration(1000);
            logoScaleX.setInterpolator(new DecelerateInterpolator());
            
            ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, "scaleY", 0.8f, 1f);
            logoScaleY.setDuration(1000);
            logoScaleY.setInterpolator(new DecelerateInterpolator());
            
            // Subtitle fade-in
            ObjectAnimator subFade = ObjectAnimator.ofFloat(subtitle, "alpha", 0f, 1f);
            subFade.setDuration(500);
            subFade.setInterpolator(new DecelerateInterpolator());
            
            // Ported text fade-in
            ObjectAnimator portFade = ObjectAnimator.ofFloat(ported, "alpha", 0f, 1f);
            portFade.setDuration(500);
            portFade.setInterpolator(new DecelerateInterpolator());
            
            // Telegram button fade-in
            ObjectAnimator tgBtnFade = ObjectAnimator.ofFloat(tgBtn, "alpha", 0f, 1f);
            tgBtnFade.setDuration(500);
            tgBtnFade.setInterpolator(new DecelerateInterpolator());
            
            // Fade-out sequence
            ObjectAnimator lineFadeOut = ObjectAnimator.ofFloat(line, "alpha", 1f, 0f);
            lineFadeOut.setDuration(400);
            lineFadeOut.setInterpolator(new AccelerateInterpolator());
            
            ObjectAnimator logoFadeOut = ObjectAnimator.ofFloat(logo, "alpha", 1f, 0f);
            logoFadeOut.setDuration(400);
            logoFadeOut.setInterpolator(new AccelerateInterpolator());
            
            ObjectAnimator subFadeOut = ObjectAnimator.ofFloat(subtitle, "alpha", 1f, 0f);
            subFadeOut.setDuration(400);
            subFadeOut.setInterpolator(new AccelerateInterpolator());
            
            ObjectAnimator portFadeOut = ObjectAnimator.ofFloat(ported, "alpha", 1f, 0f);
            portFadeOut.setDuration(400);
            portFadeOut.setInterpolator(new AccelerateInterpolator());
            
            ObjectAnimator tgBtnFadeOut = ObjectAnimator.ofFloat(tgBtn, "alpha", 1f, 0f);
            tgBtnFadeOut.setDuration(400);
            tgBtnFadeOut.setInterpolator(new AccelerateInterpolator());
            
            // Chain animations with delays
            long delay = 300;
            // Each after(delay) counts from the set's start, not from the previous animator. Here
            // the line fades in from 300ms to 900ms.
            set.play(lineFade).after(delay);
            delay += 100;
            set.play(logoFade).after(delay);
            delay += 100;
            // delay is 500 here, so both scale animators start at 400ms together with logoFade.
            set.play(logoScaleX).after(delay - 100);
            set.play(logoScaleY).after(delay - 100);
            delay += 500;
            // The subtitle starts at 1000ms, ported at 1300ms and the button at 1600ms, each
            // lasting 500ms.
            set.play(subFade).after(delay);
            delay += 300;
            set.play(portFade).after(delay);
            delay += 300;
            set.play(tgBtnFade).after(delay);
            // Moves delay to 1900ms, while the button fade-in still runs until 2100ms.
            delay += 300;
            
            // Hold for 2500ms, then fade out
            delay += 2500;
            // delay is 4400ms here, so the fade-outs overlap nothing: every fade-in has ended by
            // 2100ms.
            set.play(logoFadeOut).after(delay);
            set.play(subFadeOut).after(delay);
            set.play(portFadeOut).after(delay);
            set.play(tgBtnFadeOut).after(delay);
            set.play(lineFadeOut).after(delay);
            
            // Runs on the main looper because showSplash posted this task through a main-thread
            // Handler.
            set.start(); 
        } 
    }
