package com.elvodex.android.upgrade;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.streams.Stream;

import timber.log.Timber;

/**
 * Brings the stored config and files of an older version up to date. App runs it once, when the
 * stored app version is older than the current one and not 0 (a fresh install stores 0).
 */
public class CorgiUpgrader {

    /**
     * Database files of earlier versions; the feeds now live in feeds2.db. DBOpenHelper drops the
     * same files, but only when feeds2.db itself is created or its schema changes.
     */
    private static final String[] OLD_DATABASES = new String[]{"ads.db", "feeds.db"};

    public CorgiUpgrader() {
    }

    public void upgrade(@NonNull Context context, int fromVersion) {
        Timber.i("upgrade from version %d", fromVersion);

        upgradeGuide(context);
        upgradeStream(context);
        dropOldDatabases(context);

        Timber.i("upgrade from version %d finished", fromVersion);
    }

    /**
     * "internal_guide" held the step of the old full-screen guide (an index, -1 when finished).
     * The current app no longer runs that guide and reads the key only as "the lock has been
     * prepared" (-1), so a stored step would never be finished. A user who upgrades has already
     * used the lock.
     */
    private void upgradeGuide(@NonNull Context context) {
        final Cfg cfg = Cfg.getInstance();
        if (cfg.getInt(Cfg.KEY_INTERNAL_GUIDE) != -1) {
            Timber.d("upgradeGuide: internal_guide %d -> -1", cfg.getInt(Cfg.KEY_INTERNAL_GUIDE));
            cfg.put(context, Cfg.KEY_INTERNAL_GUIDE, -1);
        }
    }

    /**
     * Stream ids are stored; ids of streams the app no longer has (Cfg still names twitter and
     * facebook) would make Stream.forId throw, so they fall back to Feedly.
     */
    private void upgradeStream(@NonNull Context context) {
        final Cfg cfg = Cfg.getInstance();
        final int streamId = cfg.getStreamId();
        if (streamId < 0 || streamId >= Stream.STREAMS.length) {
            Timber.d("upgradeStream: stream %d -> %d", streamId, Cfg.STREAM_ID_FEEDLY);
            cfg.put(context, Cfg.KEY_STREAM_ID_CURRENT, Cfg.STREAM_ID_FEEDLY);
        }
    }

    private void dropOldDatabases(@NonNull Context context) {
        for (String name : OLD_DATABASES) {
            // deleteDatabase returns false when there is no such file.
            boolean deleted = context.deleteDatabase(name);
            Timber.d("dropOldDatabase %s deleted[%b]", name, deleted);
        }
    }
}
