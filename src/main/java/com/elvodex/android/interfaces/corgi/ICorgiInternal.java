/*
 * Extends the public overlay contract with internal control: numeric state codes, show and hide
 * calls keyed by a token, direct unlock and app opening, and a set of state objects that can be
 * added to, replaced or removed.
 */
package com.elvodex.android.interfaces.corgi;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.cfg.Cfg;

import java.util.Set;

public interface ICorgiInternal extends ICorgi {
    /**
     * The state codes are not contiguous, because no constant takes the value 3.
     */
    int STATE_SHOWN = 1;
    int STATE_HIDDEN = 2;
    int STATE_BUBBLE = 4;
    int STATE_UNLOCKED = 5;
    int STATE_UNLOCKING = 6;
    int STATE_DESTROYED = 7;

    @Override
    @NonNull
    Cfg getCfg();

    /**
     * Ready-made string tokens that can be passed as the token argument of show and hide.
     */
    @NonNull
    static final String TOKEN_PHONE_CALL = "token:phone_call";
    @NonNull
    static final String TOKEN_ALARM = "token:alarm";
    @NonNull
    static final String TOKEN_ACDISPLAY = "token:acdisplay";
    @NonNull
    static final String TOKEN_MAIN_CORGI = "token:main_corgi";

    void show(@Nullable Object token);
    void hide(@Nullable Object token);
    void hide(@Nullable Object token, boolean animate);
    void hide(@Nullable Object token, boolean animate, @Nullable String message);
    void unlock(boolean animate);
    void openApp(@NonNull Intent intent, boolean isCaptive);
    void openApp(@NonNull App app);
    void setState(int state);
    int getState();

    void addStateObj(@Nullable Object stateObj);
    void setStateObj(@Nullable Object stateObj);
    void removeStateObj(@Nullable Object stateObj);
    /**
     * May return null, so callers must check before iterating.
     */
    @Nullable
    Set<Object> getStateSet();
}
