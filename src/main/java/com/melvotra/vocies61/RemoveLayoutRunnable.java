/*
 * Posted SPLASH_MS after the splash appears. It removes the splash root from SDL's static mLayout,
 * then adds the touch overlay and edit panel.
 */
package com.melvotra.vocies61;

import android.widget.FrameLayout;

class RemoveLayoutRunnable implements Runnable {
        final EldritchActivity activity;
        RemoveLayoutRunnable(EldritchActivity act, FrameLayout root) {
            this.activity = act; 
            this.root = root;
        }
        final FrameLayout root;
        @Override
        public void run() {
            try {
                EldritchActivity.mLayout.removeView(root); 
            } catch (Exception e) {}
            // Reached even if the removal throws.
            activity.addTouchOverlay(); 
        } 
    }
