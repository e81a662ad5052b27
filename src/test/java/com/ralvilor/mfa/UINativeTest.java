package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gms.nativeBridge.NativeBridge;

import java.util.List;

import nativegame.NativeLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UINativeTest extends RunningApp {
    private static final String ALERT = "{\"title\":\"Quit?\",\"text\":\"Leave the game?\",\"okButtonText\":\"Yes\","
            + "\"cancelButtonText\":\"No\",\"neutralButtonText\":\"Later\"}";

    // Shows the alert as call callbackId, taps one of its buttons and gives the answers.
    private static List<JSONObject> tap(int callbackId, int button) throws Exception {
        NativeBridge.callAsync("ui_alert_view", ALERT, callbackId);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        return NativeLibrary.callbacks(callbackId);
    }

    @Test
    public void theAlertAnswersTheTappedButton() throws Exception {
        List<JSONObject> ok = tap(1, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, ok.size());
        assertEquals("ok", ok.get(0).getString("result"));
    }

    @Test
    public void cancelAndNeutralButtonsAnswerTheirOwnWord() throws Exception {
        assertEquals("cancel", tap(2, DialogInterface.BUTTON_NEGATIVE).get(0).getString("result"));
        assertEquals("neutral", tap(3, DialogInterface.BUTTON_NEUTRAL).get(0).getString("result"));
    }

    @Test
    public void backOnACancelableAlertAnswersCancel() throws Exception {
        NativeBridge.callAsync("ui_alert_view", ALERT.replace("}", ",\"isCancelable\":true}"), 6);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();

        assertEquals("cancel", NativeLibrary.callbacks(6).get(0).getString("result"));
    }

    @Test
    public void aMissingKeyShowsNoAlertAndAnswersCancel() throws Exception {
        NativeBridge.callAsync("ui_alert_view", "{\"title\":\"Quit?\",\"text\":\"Leave the game?\"}", 4);
        idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("cancel", NativeLibrary.callbacks(4).get(0).getString("result"));
    }

    @Test
    public void afterStopEveryAlertAnswersCancel() throws Exception {
        app.destroy();
        NativeBridge.callAsync("ui_alert_view", ALERT, 5);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("cancel", NativeLibrary.callbacks(5).get(0).getString("result"));
    }
}
