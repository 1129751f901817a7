/* Stand-in for the ripple backport's LollipopDrawable (not on Maven Central): base class for the
 * drawables it hands out. It declares setHotspot so DrawableHotspotTouch can move the hotspot on
 * every API level; subclasses decide what the hotspot does. */
package codetail.graphics.drawables;

import android.graphics.drawable.Drawable;

public abstract class LollipopDrawable extends Drawable {

    @Override
    public void setHotspot(float x, float y) {
    }
}
