/*
 * Reset button handler that calls the overlay's resetLayout. mTouchOverlay is always set here
 * because the panel is built after it.
 */
package com.melvotra.vocies61;

import android.view.View;

class ResetLayoutListener implements View.OnClickListener {
        final EldritchActivity activity;
        ResetLayoutListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            activity.mTouchOverlay.resetLayout(); 
        } 
    }
