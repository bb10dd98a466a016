/*
 * Plus button handler: it grows the overlay's selected item by 0.1 through adjustSelectedScale,
 * the mirror of ScaleDownListener.
 */
package com.melvotra.vocies61;

import android.view.View;

class ScaleUpListener implements View.OnClickListener {
        final EldritchActivity activity;
        ScaleUpListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            activity.mTouchOverlay.adjustSelectedScale(0.1f); 
        } 
    }
