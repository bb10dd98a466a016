/*
 * Save button handler: it stores the overlay layout first, then turns edit mode off on the
 * overlay.
 */
package com.melvotra.vocies61;

import android.view.View;

class SaveLayoutListener implements View.OnClickListener {
        final EldritchActivity activity;
        SaveLayoutListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            activity.mTouchOverlay.saveLayout();
            activity.mTouchOverlay.setEditMode(false); 
        } 
    }
