package com.lantaro.core.cfg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options kept in one SharedPreferences file. The map of options (key, type and default) comes
 * from an {@link ICfgMapCreater}; every put stores the value and tells the registered listeners.
 * Each process of the app holds its own values: a put also sends the changes in an app-private
 * broadcast, and the other processes store and tell them as if they had been put there. Only a
 * sender that holds the app's signature permission is heard.
 */
public abstract class CfgBase {

    private static final String ACTION_CHANGED = "com.lantaro.core.cfg.CHANGED";
    /** Suffix to the package name of the signature permission that a sender of changes holds. */
    private static final String PERMISSION_CHANGED = ".permission.CFG_CHANGED";
    private static final String EXTRA_PID = "pid";
    private static final String EXTRA_KEYS = "keys";
    private static final String EXTRA_VALUES = "values";

    private final String mPrefsName;
    private final Map<String, Option> mOptions = new HashMap<>();
    private final List<OnConfigChangedListener> mListeners = new ArrayList<>();
    private final Gson mGson = new Gson();
    private BroadcastReceiver mReceiver;

    protected CfgBase(@NonNull String prefsName) {
        mPrefsName = prefsName;
    }

    /**
     * Builds the options map and reads the stored values over the defaults.
     */
    public synchronized void load(@NonNull Context context, @NonNull ICfgMapCreater creater) {
        mOptions.clear();
        creater.onCreateMap(this, mOptions);
        SharedPreferences prefs = getPrefs(context);
        for (Option option : mOptions.values()) {
            option.value = read(prefs, option);
        }
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getIntExtra(EXTRA_PID, 0) != Process.myPid()) {
                        String[] keys = intent.getStringArrayExtra(EXTRA_KEYS);
                        String[] values = intent.getStringArrayExtra(EXTRA_VALUES);
                        Change[] changes = new Change[keys.length];
                        for (int i = 0; i < keys.length; i++) {
                            changes[i] = new Change(keys[i], mGson.fromJson(values[i], getOption(keys[i]).type), null);
                        }
                        put(context, changes, false);
                    }
                }
            };
            context.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(ACTION_CHANGED),
                    context.getPackageName() + PERMISSION_CHANGED, null);
        }
    }

    protected abstract void onConfigChanged(@NonNull Transaction t, @NonNull Option option);

    public abstract void onLowMemory();

    @NonNull
    public synchronized Option getOption(@NonNull String key) {
        Option option = mOptions.get(key);
        if (option == null) {
            throw new IllegalArgumentException("No option with key " + key);
        }
        return option;
    }

    public boolean getBoolean(@NonNull String key) {
        return (Boolean) getOption(key).getValue();
    }

    public int getInt(@NonNull String key) {
        return (Integer) getOption(key).getValue();
    }

    public long getLong(@NonNull String key) {
        return (Long) getOption(key).getValue();
    }

    public float getFloat(@NonNull String key) {
        return (Float) getOption(key).getValue();
    }

    public String getString(@NonNull String key) {
        return (String) getOption(key).getValue();
    }

    public Object getObject(@NonNull String key) {
        return getOption(key).getValue();
    }

    public void put(@NonNull Context context, @NonNull String key, @Nullable Object value) {
        put(context, key, value, null);
    }

    /**
     * @param ignored a listener that made the change and is not told of it, or null.
     */
    public void put(@NonNull Context context, @NonNull String key, @Nullable Object value,
                    @Nullable Object ignored) {
        put(context, new Change(key, value, ignored));
    }

    public void put(@NonNull Context context, @NonNull Change... changes) {
        put(context, changes, true);
    }

    /**
     * @param send whether the changes are sent on to the app's other processes: false for
     *             changes that came from one of them.
     */
    private void put(@NonNull Context context, @NonNull Change[] changes, boolean send) {
        List<Change> applied = new ArrayList<>(changes.length);
        synchronized (this) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            for (Change change : changes) {
                Option option = getOption(change.key);
                Object value = cast(option, change.value);
                if (value == null ? option.value == null : value.equals(option.value)) {
                    continue;
                }
                option.value = value;
                write(editor, option);
                applied.add(change);
            }
            editor.apply();
        }
        if (send && !applied.isEmpty()) {
            String[] keys = new String[applied.size()];
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = applied.get(i).key;
                values[i] = mGson.toJson(getOption(keys[i]).getValue());
            }
            context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName())
                    .putExtra(EXTRA_PID, Process.myPid()).putExtra(EXTRA_KEYS, keys).putExtra(EXTRA_VALUES, values));
        }
        Transaction t = new Transaction(context);
        for (Change change : applied) {
            Option option = getOption(change.key);
            onConfigChanged(t, option);
            for (OnConfigChangedListener listener : listenersCopy()) {
                if (listener != change.ignored) {
                    listener.onConfigChanged(t, option);
                }
            }
        }
    }

    public synchronized void registerListener(@NonNull OnConfigChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterListener(@NonNull OnConfigChangedListener listener) {
        mListeners.remove(listener);
    }

    private synchronized List<OnConfigChangedListener> listenersCopy() {
        return new ArrayList<>(mListeners);
    }

    private SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
    }

    @Nullable
    private Object cast(@NonNull Option option, @Nullable Object value) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (option.type == Integer.class) return number.intValue();
            if (option.type == Long.class) return number.longValue();
            if (option.type == Float.class) return number.floatValue();
        }
        return value;
    }

    private Object read(@NonNull SharedPreferences prefs, @NonNull Option option) {
        String key = option.key;
        if (!prefs.contains(key)) return option.defaultValue;
        if (option.type == Boolean.class) return prefs.getBoolean(key, false);
        if (option.type == Integer.class) return prefs.getInt(key, 0);
        if (option.type == Long.class) return prefs.getLong(key, 0);
        if (option.type == Float.class) return prefs.getFloat(key, 0);
        if (option.type == String.class) return prefs.getString(key, null);
        return mGson.fromJson(prefs.getString(key, null), option.type);
    }

    private void write(@NonNull SharedPreferences.Editor editor, @NonNull Option option) {
        String key = option.key;
        Object value = option.value;
        if (option.type == Boolean.class) editor.putBoolean(key, (Boolean) value);
        else if (option.type == Integer.class) editor.putInt(key, (Integer) value);
        else if (option.type == Long.class) editor.putLong(key, (Long) value);
        else if (option.type == Float.class) editor.putFloat(key, (Float) value);
        else if (option.type == String.class) editor.putString(key, (String) value);
        else editor.putString(key, mGson.toJson(value));
    }

    /**
     * One option: its key, the type of its value and the default used until a value is stored.
     */
    public static class Option {
        public final String key;
        public final Class<?> type;
        public final Object defaultValue;
        private volatile Object value;

        public Option(@NonNull String key, @NonNull Class<?> type, @Nullable Object defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * One value to store; {@code ignored} is the listener that is not told of it.
     */
    public static class Change {
        public final String key;
        public final Object value;
        public final Object ignored;

        public Change(@NonNull String key, @Nullable Object value, @Nullable Object ignored) {
            this.key = key;
            this.value = value;
            this.ignored = ignored;
        }
    }

    public static class Transaction {
        private final Context mContext;

        Transaction(@NonNull Context context) {
            mContext = context;
        }

        @NonNull
        public Context getContext() {
            return mContext;
        }
    }

    public interface OnConfigChangedListener {
        void onConfigChanged(@NonNull Transaction t, @NonNull Option option);
    }

    /**
     * Passes the changes of the keys it accepts on to the thread of the given looper.
     */
    public static abstract class UiThreadedConfigChangedListener implements OnConfigChangedListener {
        private final Handler mHandler;

        public UiThreadedConfigChangedListener(@NonNull Looper looper) {
            mHandler = new Handler(looper);
        }

        public abstract boolean onKeyCheck(@NonNull String key);

        public abstract void onUiThreadedConfigChanged(@NonNull Transaction t, @NonNull Option option);

        @Override
        public final void onConfigChanged(@NonNull final Transaction t, @NonNull final Option option) {
            if (!onKeyCheck(option.key)) {
                return;
            }
            if (Looper.myLooper() == mHandler.getLooper()) {
                onUiThreadedConfigChanged(t, option);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUiThreadedConfigChanged(t, option);
                    }
                });
            }
        }
    }

    /**
     * Keeps preferences of a screen and the options of the same keys in step, both ways. A change
     * put on another thread is shown on the main thread, which owns the screen.
     */
    public static class Syncer extends UiThreadedConfigChangedListener {

        /**
         * Converts between an option's value and what its preference shows.
         */
        public interface Setter {
            void updateSummary(@NonNull Preference preference, @NonNull Option option, @NonNull Object value);

            void setValue(@NonNull Preference preference, @NonNull Option option, @NonNull Object value);

            @NonNull
            Object getValue(@NonNull Object value);
        }

        private final Context mContext;
        private final CfgBase mCfg;
        private final Map<String, Item> mItems = new HashMap<>();
        private boolean mStarted;

        private static class Item {
            final Preference preference;
            final Setter setter;

            Item(Preference preference, Setter setter) {
                this.preference = preference;
                this.setter = setter;
            }
        }

        public Syncer(@NonNull Context context, @NonNull CfgBase cfg) {
            super(Looper.getMainLooper());
            mContext = context;
            mCfg = cfg;
        }

        public void sync(@NonNull PreferenceScreen screen, @NonNull Preference preference,
                         @NonNull Setter setter) {
            Item item = new Item(preference, setter);
            mItems.put(preference.getKey(), item);
            if (mStarted) {
                bind(item);
            }
        }

        public void start() {
            mStarted = true;
            mCfg.registerListener(this);
            for (Item item : mItems.values()) {
                bind(item);
            }
        }

        public void stop() {
            mStarted = false;
            mCfg.unregisterListener(this);
        }

        /**
         * Puts the preference's changes into the option, after the screen's own change listener
         * (set after sync) accepted them.
         */
        private void bind(@NonNull final Item item) {
            Preference.OnPreferenceChangeListener current = item.preference.getOnPreferenceChangeListener();
            final Preference.OnPreferenceChangeListener screenListener =
                    current instanceof Binder ? ((Binder) current).screenListener : current;
            item.preference.setOnPreferenceChangeListener(new Binder(item, screenListener));
            show(item);
        }

        private class Binder implements Preference.OnPreferenceChangeListener {
            final Item item;
            final Preference.OnPreferenceChangeListener screenListener;

            Binder(Item item, Preference.OnPreferenceChangeListener screenListener) {
                this.item = item;
                this.screenListener = screenListener;
            }

            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                if (screenListener != null && !screenListener.onPreferenceChange(p, newValue)) {
                    return false;
                }
                mCfg.put(mContext, p.getKey(), item.setter.getValue(newValue), Syncer.this);
                Option option = mCfg.getOption(p.getKey());
                item.setter.updateSummary(p, option, option.getValue());
                return true;
            }
        }

        @Override
        public boolean onKeyCheck(@NonNull String key) {
            return mItems.containsKey(key);
        }

        @Override
        public void onUiThreadedConfigChanged(@NonNull Transaction t, @NonNull Option option) {
            show(mItems.get(option.key));
        }

        private void show(@NonNull Item item) {
            Option option = mCfg.getOption(item.preference.getKey());
            item.setter.setValue(item.preference, option, option.getValue());
            item.setter.updateSummary(item.preference, option, option.getValue());
        }
    }
}
