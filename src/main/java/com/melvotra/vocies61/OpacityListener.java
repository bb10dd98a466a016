/*
 * Turns the opacity bar's progress into the overlay's opacity. The bar runs 0..85, so opacity
 * spans 0.15..1.0.
 */
package com.melvotra.vocies61;

import android.widget.SeekBar;

class OpacityListener implements SeekBar.OnSeekBarChangeListener {
        final EldritchActivity activity;
        OpacityListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser skips EditModeListener's own setProgress, so syncing the bar never writes
            // back.
            if (fromUser) activity.mTouchOverlay.setOpacity(progress / 100f + 0.15f); 
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {} 
    }
