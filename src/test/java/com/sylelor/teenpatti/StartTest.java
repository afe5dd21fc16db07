/*
 * Robolectric tests on the game activity that GameTestBase provides: one checks that it registers
 * as the shared game instance, hosts a hidden PurchaseLayout, shows a progress dialog on a handler
 * message and runs work on a thread named GLThread; the other checks the JSON that
 * GSSylelorSDK.setPurchase hands to the native data client.
 */
package com.sylelor.teenpatti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.sylelor.GSGameInstance;
import com.sylelor.GSSylelorSDK;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameTestBase {
    @Test
    public void launchesGameInstance() throws Exception {
        assertSame(activity, GSGameInstance.getSharedInstance());
        PurchaseLayout layout = (PurchaseLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.isAttachedToWindow());
        assertFalse(layout.getIsVisible());

        // The message is only queued, so idle() has to run before the latest dialog is read.
        activity.getHandler().obtainMessage(GameInstance.GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0).sendToTarget();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        CompletableFuture<String> thread = new CompletableFuture<>();
        activity.runOnGLThread(() -> thread.complete(Thread.currentThread().getName()));
        // get waits at most 10 seconds, so a runnable that never runs fails the test with a
        // timeout instead of hanging it.
        assertEquals("GLThread", thread.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void setPurchaseAddsGameContext() throws Exception {
        GSSylelorSDK.setPurchase("{\"cmd\":\"buy\",\"value\":\"4.99\",\"items\":[1,2]}");
        String call = calls().lines().filter(l -> l.startsWith("GSDataClientNative.setPurchase(")).findFirst().get();
        // Takes the text between the first '(' and the last character, e.g. the JSON object inside
        // setPurchase({...}).
        JSONObject sent = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertFalse(sent.has("cmd"));
        assertEquals("4.99", sent.getString("value"));
        assertEquals(2, sent.getJSONArray("items").getInt(1));
        assertEquals("lobby", sent.getString("events_before_purchase"));
        assertEquals("", sent.getString("trigger"));
        assertEquals(7, sent.getInt("level"));
        assertEquals(0, sent.getInt("decision_duration"));
    }
}
