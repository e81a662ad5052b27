package com.ralvilor.mfa;

import android.app.Activity;
import android.os.Bundle;

import gms.buildData.BuildData;
import gms.crashlyticsLog.CrashlyticsLogger;
import gms.deviceInfo.DeviceInfo;
import gms.netstate.NetState;
import gms.notifications.NotificationsService;
import gms.purchases.PurchasesService;
import gms.secureStorage.SecureStorage;
import gms.ui.UINative;
import gms.uuid.UuidGenerator;

/**
 * The app's start: registers every function that the native game calls through NativeBridge.
 */
public class AppActivity extends Activity
{
    private static AppActivity context;

    // Looked up by reflection from UINative and PurchasesService.
    public static Activity getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        BuildData.init(this);
        CrashlyticsLogger.init();
        DeviceInfo.init(this);
        NotificationsService.init(this, AlarmReceiver.class, getString(R.string.app_name));
        PurchasesService.init(this);
        SecureStorage.init(this);
        UINative.init(this);
        UuidGenerator.init(this);
        NetState.start(this);
    }

    @Override
    protected void onDestroy() {
        NetState.stop(this);
        UINative.stop();
        super.onDestroy();
    }
}
