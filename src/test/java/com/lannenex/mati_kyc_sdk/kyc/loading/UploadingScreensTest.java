/*
 * Checks the two upload result screens on their own, with Mati loaded. The progress screen
 * finishes with RESULT_OK a little after showSuccess, and the error screen's retry button finishes
 * with RESULT_CANCELED.
 */
package com.lannenex.mati_kyc_sdk.kyc.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The upload progress screens of the activity flow (other versions), started directly.
 */
public class UploadingScreensTest extends ServerTestBase {

    @Before
    public void init() throws Exception {
        initMati(null);
    }

    @Test
    public void progressScreenReturnsOkHalfASecondAfterTheSuccess() {
        Activity activity = Robolectric.buildActivity(UploadingUIActivity.class).setup().get();
        UploadingUIHelper.showSuccess(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Still open at 100 ms, so the timing is checked from both sides: closed by 600 ms, but
        // not at once.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void errorScreenRetryGoesBack() {
        Activity activity = Robolectric.buildActivity(UploadingErrorActivity.class).setup().get();
        // performClick returning true shows the retry button had a listener.
        assertTrue(activity.findViewById(R.id.action_retry).performClick());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
