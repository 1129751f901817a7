/* Stand-in for the ripple backport's DrawableHotspotTouch (not on Maven Central): a touch listener
 * that moves a LollipopDrawable's hotspot to the finger and sets its pressed state. Inside a
 * scroll container the press is shown only after a delay, and is dropped if the finger moves away
 * (a scroll). It never consumes the event. */
package codetail.graphics.drawables;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DrawableHotspotTouch implements View.OnTouchListener {
    private static final int[] PRESSED = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    private static final int[] RELEASED = {android.R.attr.state_enabled};

    private final LollipopDrawable drawable;
    private boolean insideScrollContainer;
    private int pressDelay;
    private float downX;
    private float downY;
    private Runnable pendingPress;

    public DrawableHotspotTouch(LollipopDrawable drawable) {
        this.drawable = drawable;
    }

    public void setInsideScrollContainer(boolean inside, int delayMillis) {
        insideScrollContainer = inside;
        pressDelay = delayMillis;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                drawable.setHotspot(downX, downY);
                if (insideScrollContainer) {
                    pendingPress = new Runnable() {
                        @Override
                        public void run() {
                            pendingPress = null;
                            drawable.setState(PRESSED);
                        }
                    };
                    v.postDelayed(pendingPress, pressDelay);
                } else {
                    drawable.setState(PRESSED);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drawable.setHotspot(event.getX(), event.getY());
                if (pendingPress != null) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                        cancelPending(v);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pendingPress != null) {
                    // a quick tap: show the press before releasing it
                    cancelPending(v);
                    drawable.setState(PRESSED);
                }
                drawable.setState(RELEASED);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPending(v);
                drawable.setState(RELEASED);
                break;
        }
        return false;
    }

    private void cancelPending(View v) {
        if (pendingPress != null) {
            v.removeCallbacks(pendingPress);
            pendingPress = null;
        }
    }
}
