/*
 * A FrameLayout that holds a decor panel and a shade panel and forwards each IStatusBar call to
 * one of them. The decor panel is inflated from a stub whose layout depends on Cfg's
 * system-overlay setting. It also watches for a mostly vertical drag that starts in the upper two
 * thirds of the decor panel. If the decor is immersive, such a drag shows it and claims the
 * gesture from the ancestors. The drag flags span onInterceptTouchEvent and onTouchEvent and are
 * reset on up or cancel.
 */
package com.elvodex.android.views.statusbar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.IStatusBar;

import timber.log.Timber;

public class StatusBar extends FrameLayout implements IStatusBar {

    private int mTouchSlop;
    private float mTouchDownX;
    private float mTouchDownY;

    private boolean mInitialized;
    /**
     * mIsBeingDragged means this view has claimed the current gesture; mIsUnableToDrag means the
     * gesture was ruled out and is left to children.
     */
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;

    private ShadePanel mShadePanel;
    private DecorPanel mDecorPanel;

    private static final boolean DEBUG = true;

    public StatusBar(final Context context) {
        super(context);
        init();
    }

    public StatusBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (!mInitialized) {
            mInitialized = true;

            final ViewConfiguration vc = ViewConfiguration.get(getContext());
            mTouchSlop = vc.getScaledTouchSlop();
        }
    }

    /**
     * Both panels are assigned in onFinishInflate, so this and every forwarding method below need
     * inflation to have finished.
     */
    public void reset(final boolean cloak) {
        mShadePanel.reset(cloak);
        mDecorPanel.reset(cloak);
    }

    @NonNull
    public final DecorPanel getDecorPanel() {
        return mDecorPanel;
    }

    @NonNull
    public final ShadePanel getShadePanel() {
        return mShadePanel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final ViewStub stub = (ViewStub) findViewById(R.id.stub_status_bar_decor);
        if (Cfg.getInstance().isSystemOverlay()) {
            stub.setLayoutResource(R.layout.status_bar_decor);
        }
        else {
            stub.setLayoutResource(R.layout.status_bar_decor_empty);
        }
        mDecorPanel = (DecorPanel) stub.inflate();
        mShadePanel = (ShadePanel) findViewById(R.id.shade_panel);
        // The shade panel receives a back reference to this status bar.
        mShadePanel.setStatusBar(this);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        if (DEBUG)  Timber.d("onInterceptTouchEvent [%s] [%fx%f] mIsBeingDragged[%b] mIsUnableToDrag[%b]", ev, x, y, mIsBeingDragged, mIsUnableToDrag);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down counts only if it starts no lower than two thirds of the decor panel's
                // height; for example, a 72-pixel panel gives a limit of 48.
                mIsUnableToDrag = y > mDecorPanel.getPanelHeight() / 1.5f;
                mIsBeingDragged = false;
                mTouchDownX = x;
                mTouchDownY = y;
                //fall through
            default:
                if (mIsBeingDragged) {
                    return true;
                } else if (mIsUnableToDrag) {
                    return false;
                }

                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        final float deltaX = ev.getX() - mTouchDownX;
                        final float deltaY = ev.getY() - mTouchDownY;

                        // A move is vertical when |dy| exceeds the slop and |dx| is under half of
                        // |dy|. With a slop of 24 and dy of 30, a dx of 10 qualifies; a dx of 20
                        // does not, and because 20 is also within the slop, the gesture stays
                        // undecided.
                        if (Math.abs(deltaY) > mTouchSlop &&
                                Math.abs(deltaX) < Math.abs(deltaY) / 2.0f) {
                            if (mDecorPanel.isImmersive()) {
                                Timber.e("Pulling the status bar decor panel from immersive mode.");
                                mDecorPanel.show();
                                mIsBeingDragged = true;
                                getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                // Do not need to catch up
                                mIsUnableToDrag = true;
                            }
                        } else if (Math.abs(deltaX) > mTouchSlop) {
                            mIsUnableToDrag = true;
                        }

                        break;
                }

                return mIsBeingDragged;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reports whether a drag was in progress and clears both flags for the next
                // gesture.
                final boolean result = mIsBeingDragged;
                mIsBeingDragged = false;
                mIsUnableToDrag = false;
                return result;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        Timber.d("onTouchEvent [%s] mIsBeingDragged[%b] mIsUnableToDrag[%b]", event, mIsBeingDragged, mIsUnableToDrag);

        final boolean result;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This is reached on down when no child took the event; the drag is claimed here
                // only if the down was in the allowed area and the decor is immersive.
                if (!mIsUnableToDrag) {
                    if (mDecorPanel.isImmersive()) {
                        mDecorPanel.show();
                        mIsBeingDragged = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                //fall through
            default:
                result = mIsBeingDragged;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Same reset as in onInterceptTouchEvent, in case the gesture ends here rather
                // than there.
                result = mIsBeingDragged;
                mIsBeingDragged = false;
                mIsUnableToDrag = false;
                break;
        }

        return result;
    }

    @Override
    public void setImmersive(final boolean immersive) {
        mDecorPanel.setImmersive(immersive);
    }

    @Override
    public void setClockShown(final boolean shown) {
        mDecorPanel.setClockShown(shown);
    }

    @Override
    public void setMessageShown(final boolean shown) {
        mDecorPanel.setMessageShown(shown);
    }

    @Override
    public void setBackgroundShown(final boolean shown) {
        mDecorPanel.setBackgroundShown(shown);
    }

    @Override
    public void setMessageText(@Nullable final CharSequence message) {
        mDecorPanel.setMessageText(message);
    }

    @Override
    public void show() {
        mDecorPanel.show();
    }

    @Override
    public void expand(final boolean animate) {
        mShadePanel.expand(animate);
    }

    @Override
    public void collapse(final boolean animate) {
        mShadePanel.collapse(animate);
    }

    @Override
    public boolean isExpanded() {
        return mShadePanel.isExpanded();
    }

    @Override
    public void hide() {
        mDecorPanel.hide();
    }

    /**
     * The rectangle is handed to the shade panel, which places the shared notifications.
     */
    @Override
    public void requestSharedNotificationsLocation(final int y, final int heightMax) {
        mShadePanel.requestLocateSharedNotifications(y, heightMax);
    }

    @Override
    public void collapseNotifications() {
        mShadePanel.collapseNotifications();
    }
}
