/*
 * Registers itself with LocalBroadcastManager when built, for the listed actions, and appends each
 * matching intent to received in arrival order. Tests read that list, or names() for just the
 * action endings.
 */
package com.norvirix.souratalkahf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Records the local broadcasts of the given actions.
 */
final class Recorder extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Recorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter that lists DEFAULT also matches broadcasts that carry CATEGORY_DEFAULT. Intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last part of each action received, in order. */
    List<String> names() {
        // For example "...FileDownloader.broadcast.ERROR" becomes "ERROR".
        return received.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                .collect(Collectors.toList());
    }
}
