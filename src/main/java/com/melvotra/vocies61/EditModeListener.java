package com.melvotra.vocies61;

import android.view.View;

class EditModeListener implements EldTouchOverlay.EditListener { 
        final EldritchActivity activity;
        EditModeListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onEditModeChanged(boolean editing) {
            if (activity.mEditPanel != null) {
                activity.mEditPanel.setVisibility(editing ? View.VISIBLE : View.GONE);
                // Inverse of OpacityListener's mapping: progress = (opacity - 0.15) * 100, rounded
                // so that float error cannot put the bar one step below the opacity it set.
                if (editing && activity.mOpacityBar != null)
                    activity.mOpacityBar.setProgress(Math.round((activity.mTouchOverlay.getOpacity() - 0.15f) * 100));
            }
        } 
    }
