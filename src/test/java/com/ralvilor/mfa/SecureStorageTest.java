package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

public class SecureStorageTest extends RunningApp {
    @Test
    public void keepsValuesInThePreferencesFileNamedByTheManifest() throws Exception {
        call("SecureStorage_setStorageValue", "{\"key\":\"best_score\",\"value\":\"1200\"}");

        assertEquals("1200", call("SecureStorage_getStorageValue", "{\"key\":\"best_score\"}").getString("result"));
        assertEquals("1200", activity.getSharedPreferences("mfa_storage", Context.MODE_PRIVATE).getString("best_score", null));
    }

    @Test
    public void anUnsetKeyReadsEmpty() throws Exception {
        assertEquals("", call("SecureStorage_getStorageValue", "{\"key\":\"never_set\"}").getString("result"));
    }
}
