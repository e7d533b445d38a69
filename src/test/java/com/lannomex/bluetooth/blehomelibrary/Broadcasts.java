/*
 * Collects the library's local broadcasts for six device actions into a list and hands them out
 * strictly in arrival order. next() idles the main looper through DeviceStandIn.waitFor until one
 * is queued, then takes the first and fails if its action differs, so tests must consume every
 * broadcast the library sends. The constructor registers the receiver; close() unregisters it.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

// Test helper: collects the library's local broadcasts in order; next(action) waits for the next one and checks its action.
final class Broadcasts extends BroadcastReceiver {
    private final Context context;
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"CONNECTED", "DISCONNECTED", "USERLOGIN_SUCCESS", "OPERATE_COMPLETED", "OPERATE_PROMPT", "ERROR"})
            filter.addAction("com.lannomex.ACTION_DEVICE_" + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent next(String action) throws InterruptedException {
        // Waits up to 8000 ms of looper time for any broadcast, not specifically the wanted one.
        assertTrue("waiting for " + action, DeviceStandIn.waitFor(() -> !received.isEmpty(), 8000));
        Intent intent = received.remove(0);
        // If the unexpected broadcast carries a BleError, its code and message go into the failure
        // text, so a mismatch shows why the library failed.
        Object error = intent.getExtras() == null ? null : intent.getExtras().get("com.lannomex.ACTION_DEVICE_ERROR");
        String detail = error instanceof BleError ? ((BleError) error).getErrorCode() + " " + ((BleError) error).getErrorMessage() : "";
        assertEquals(detail, "com.lannomex.ACTION_DEVICE_" + action, intent.getAction());
        return intent;
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
