/*
 * Passes each selection change from the touch overlay to the activity's mSelectionLabel, for the
 * edit panel to show.
 */
package com.melvotra.vocies61;

class SelectionLabelListener implements EldTouchOverlay.SelectionListener {
        final EldritchActivity activity;
        SelectionLabelListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onSelectionChanged(String label, float scale) {
            // Same form as the overlay's edit hint; a null label means nothing is selected.
            activity.mSelectionLabel.setText(label == null ? "none" : label + "  x" + String.format("%.1f", scale));
        }
    }
