/*
 * Passes a receiver, filter and export flag straight to the given activity's three-argument
 * registerReceiver and returns its result. There is one overload each for the main, last-returns
 * and debtor-selection screens. MainActivity calls it only on API 33 and above, where the
 * RECEIVER_EXPORTED flag exists.
 */
package com.solrinix.genempties;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrinix.genempties.view.LastReturnsActivity;
import com.solrinix.genempties.view.SelectDebMasterActivity;

public final class ReceiverRegistrar {
    public static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return context.registerReceiver(receiver, filter,exported);
    }

    public static Intent registerReceiver(LastReturnsActivity context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
            return context.registerReceiver(receiver, filter,exported);
    }
    public static Intent registerReceiver(SelectDebMasterActivity context, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return context.registerReceiver(receiver, filter,exported);
    }
}
