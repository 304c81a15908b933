// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts delivered on the main thread (stubs/, see README).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers registered here get only intents sent through the same instance. Delivery is posted to
 * the main looper; a receiver unregistered before its turn comes is skipped.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Entry> entries = new ArrayList<Entry>();

    private static final class Entry {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Entry(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Each time the application context differs, this stub swaps in a new instance and drops
        // every registration made on the old one; the support library creates its single instance
        // once from the first application context and keeps it for the whole process.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (entries) {
            entries.add(new Entry(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Entry entry = entries.get(i);
                if (entry.receiver == receiver) {
                    entry.dead = true;
                    entries.remove(i);
                }
            }
        }
    }

    /** Returns true when at least one registered filter matches the intent. */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Entry> targets = new ArrayList<Entry>();
        synchronized (entries) {
            for (Entry entry : entries) {
                if (entry.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(entry);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Entry entry : targets) {
                    if (!entry.dead) {
                        entry.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
