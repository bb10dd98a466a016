package com.melvotra.vocies61;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesAndAssetsLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(ctx.getDrawable(R.drawable.title_logo));
        assertTrue(ctx.getDrawable(R.drawable.tele_button_selector) instanceof StateListDrawable);
        ctx.getAssets().open("eldritch-base.cpk").close();
    }
}
