package com.melvotra.vocies61;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

class TelegramListener implements View.OnClickListener {
        final EldritchActivity activity;
        TelegramListener(EldritchActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            // Any failure, such as no app handling the link, is only logged so the tap cannot crash.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EldritchActivity.TELEGRAM_URL)));
            } catch (Exception e) { Log.w(EldritchActivity.TAG, "could not open telegram link", e); } 
        } 
    }
