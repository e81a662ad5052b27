package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
    public void withoutManifestMetaDataValuesGoToTheDefaultFile() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        call("SecureStorage_setStorageValue", "{\"key\":\"best_score\",\"value\":\"900\"}");

        assertEquals("900", call("SecureStorage_getStorageValue", "{\"key\":\"best_score\"}").getString("result"));
        assertEquals("900", activity.getSharedPreferences("SecureStorage", Context.MODE_PRIVATE).getString("best_score", null));
    }

    @Test
    public void anUnsetKeyReadsEmpty() throws Exception {
        assertEquals("", call("SecureStorage_getStorageValue", "{\"key\":\"never_set\"}").getString("result"));
    }
}
