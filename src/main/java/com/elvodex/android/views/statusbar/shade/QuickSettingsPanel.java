/*
 * The quick settings shade: a header, a footer holding tiles in rows, a brightness slider, and
 * three shortcut buttons. init reads panel dimensions and builds the tiles, keeping only those
 * that report support. onFinishInflate wires the buttons, lays out the tile rows and places the
 * header and footer. requireLocateQs sets a target height; when it changes, refreshHeight turns
 * the progress (height over panel height) into translations for the header and footer. Attach and
 * detach register or unregister the brightness callbacks and resume or pause every tile.
 */
package com.elvodex.android.views.statusbar.shade;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import codetail.graphics.drawables.DrawableHotspotTouch;
import codetail.graphics.drawables.LollipopDrawable;
import codetail.graphics.drawables.LollipopDrawablesCompat;

import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.activities.MainActivity;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.utils.brightness.BrightnessController;
import com.elvodex.android.utils.brightness.ToggleSlider;
import com.elvodex.android.views.statusbar.shade.tiles.AirplaneModeTile;
import com.elvodex.android.views.statusbar.shade.tiles.BatterySaveTile;
import com.elvodex.android.views.statusbar.shade.tiles.BluetoothTile;
import com.elvodex.android.views.statusbar.shade.tiles.DeviceRotateTile;
import com.elvodex.android.views.statusbar.shade.tiles.FlashlightTile;
import com.elvodex.android.views.statusbar.shade.tiles.LocationTile;
import com.elvodex.android.views.statusbar.shade.tiles.MobileTile;
import com.elvodex.android.views.statusbar.shade.tiles.QuickSettingsTile;
import com.elvodex.android.views.statusbar.shade.tiles.WifiTile;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class QuickSettingsPanel extends FrameLayout
        implements ISubscriptable<QuickSettingsPanel.Callback>, View.OnClickListener {

    /**
     * Ensures dimensions are read and tiles created only once per instance.
     */
    private boolean mInitialized;

    private int mCfgOverlappingOffset;
    private int mCfgHeaderHeight;
    private int mCfgHeight;

    /**
     * Target height from requireLocateQs; refreshProps copies it into mHeight.
     */
    private int mRequiredHeight;

    private BrightnessController mBrightnessController;

    private View mHeaderView;
    private View mFooterView;

    /**
     * Listeners are kept in registration order; add does not reject duplicates, and remove drops
     * the first equal entry.
     */
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final List<QuickSettingsTile> mTiles = new ArrayList<>();
    private final QuickSettingsHost mHost = new QuickSettingsHost();
    /**
     * Starts at -1 so that the first refreshProps, with a required height of 0, still sees a
     * change and positions the header and footer.
     */
    private int mHeight = -1;

    public QuickSettingsPanel(Context context) {
        super(context);
        init();
    }

    public QuickSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    private void init() {
        if(!mInitialized) {
            mInitialized = true;
            Resources res = getResources();
            mCfgOverlappingOffset = res.getDimensionPixelSize(R.dimen.corgi_status_bar_stack_offset_overlapping);
            mCfgHeaderHeight = res.getDimensionPixelSize(R.dimen.corgi_status_bar_qs_header_height);
            mCfgHeight = res.getDimensionPixelSize(R.dimen.corgi_status_bar_qs_panel_height);

            // Tiles are created in this order, which is also the order they are laid out in the
            // rows.
            mTiles.add(new FlashlightTile(getContext(), mHost));
            mTiles.add(new WifiTile(getContext(), mHost));
            mTiles.add(new BluetoothTile(getContext(), mHost));
            mTiles.add(new DeviceRotateTile(getContext(), mHost));
            mTiles.add(new LocationTile(getContext(), mHost));
            mTiles.add(new MobileTile(getContext(), mHost));
            mTiles.add(new AirplaneModeTile(getContext(), mHost));
            mTiles.add(new BatterySaveTile(getContext(), mHost));

            filterTiles();
        }
    }

    /**
     * Iterates backward so that removing an entry does not shift the indices still to be checked.
     */
    private void filterTiles() {
        for(int i = mTiles.size() - 1; i >= 0; i--) {
            if(!mTiles.get(i).isSupported()) {
                mTiles.remove(i);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHeaderView = findViewById(R.id.header);
        mFooterView = findViewById(R.id.footer);

        // Each shortcut gets this panel as its click listener and its own ripple background; all
        // three ids must exist in the layout.
        for(int id : new int[]{R.id.battery, R.id.settings, R.id.corgi}) {
            View view = findViewById(id);
            view.setOnClickListener(this);
            initRipples(view);
        }

        mBrightnessController = new BrightnessController(getContext(), null, (ToggleSlider) findViewById(R.id.brightness));
        addTiles();

        // Header and footer were looked up above; refreshProps needs both, since refreshHeight
        // translates them.
        refreshProps();
    }

    /**
     * Splits the tiles into horizontal rows inside the footer's tiles container. When the panel
     * has no width yet, as before layout, it uses 4 columns and a width of 0, so the weights
     * divide each row. Example: 6 tiles in 4 columns give 6/4 = 1 row plus 1 for the remainder, so
     * 2 rows of 4 and 2. With a width of 1000 and a minWidth of 200 there are 5 columns, each 200
     * wide.
     */
    private void addTiles() {
        ViewGroup container = (ViewGroup) mFooterView.findViewById(R.id.tiles);

        int size = mTiles.size();
        int minWidth = (int) getResources().getDimension(R.dimen.corgi_status_bar_qs_title_size);
        int maxColumnCount = getWidth() <= 0 ? 4 : (getWidth() / minWidth);
        int rowCount = size / maxColumnCount + (size % maxColumnCount > 0 ? 1 : 0);
        int width = getWidth() <= 0 ? 0 :
                (getWidth() / maxColumnCount);
        LinearLayout rowLayout;
        View view;
        int index = 0;

        Timber.d("addTiles size[%d] minWidth[%d] maxColumnCount[%d] rowCount[%d]",
                size, minWidth, maxColumnCount, rowCount);
        int column;
        for (int row = 0; row < rowCount; row++) {
            // Only the last row can be short: it takes whatever is left after the full rows, for
            // example 6 - 1*4 = 2.
            int maxColumn = row == (rowCount - 1) ? size - row * maxColumnCount : maxColumnCount;
            rowLayout = new LinearLayout(getContext());
            // A weight sum equal to the number of tiles in the row, with weight 1 per tile, gives
            // each tile an equal share of the row.
            rowLayout.setWeightSum(maxColumn);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayoutParams.gravity = Gravity.CENTER;
            rowLayout.setLayoutParams(rowLayoutParams);

            for (column = 0; column < maxColumn && index < size; index++, column++) {
                Timber.d("addTileView i[%d] row[%d] column[%d] maxColumn[%d]", index, row, column, maxColumn);

                view = mTiles.get(index).getTileView();
                // Height uses the same dimension as the column minimum, and the weight of 1 lets
                // the width share stretch the tile.
                LinearLayout.LayoutParams layerParams = new LinearLayout.LayoutParams(
                        width, minWidth, 1);
                view.setLayoutParams(layerParams);
                rowLayout.addView(view, layerParams);
            }
            // Each row is added to the container only after all of its tiles are added.
            container.addView(rowLayout, rowLayoutParams);
        }
    }

    /**
     * Creates a separate ripple for each view and gives that same instance to the touch listener,
     * so the background the listener drives is the one shown.
     */
    private void initRipples(@NonNull View view) {
        LollipopDrawable ripple = (LollipopDrawable) LollipopDrawablesCompat.getDrawable(getResources(), R.drawable.ripple_circle_dark);
        ViewUtils.Compat.setBackground(view, ripple);
        view.setOnTouchListener(new DrawableHotspotTouch(ripple));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brightness callbacks and tile resume are tied to attachment; onDetachedFromWindow
        // reverses both before calling super.
        mBrightnessController.registerCallbacks();
        for(QuickSettingsTile tile : mTiles) {
            tile.onResume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mBrightnessController.unregisterCallbacks();
        for(QuickSettingsTile tile : mTiles) {
            tile.onPause();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Battery and settings open predefined apps, and the corgi button opens MainActivity by
     * explicit intent; clicks from any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.battery: {
                mHost.openApp(ICorgi.App.BATTERY);
                break;
            }
            case R.id.settings: {
                mHost.openApp(ICorgi.App.SETTINGS);
                break;
            }
            case R.id.corgi: {
                mHost.openApp(new Intent(view.getContext(), MainActivity.class));
                break;
            }
        }
    }

    public final int getPanelHeight() {
        return mCfgHeight;
    }

    public final int getPanelHeaderHeight() {
        return mCfgHeaderHeight;
    }

    /**
     * Fraction of the panel height currently shown. For example, a height of 300 in a 600 panel
     * gives 0.5. It is not clamped, so the initial -1 gives a small negative value.
     */
    public final float getProgress() {
        return ((float) mHeight) / getPanelHeight();
    }

    /**
     * Nothing moves until onFinishInflate has found the header and footer, which refreshHeight
     * translates.
     */
    public void requireLocateQs(int height) {
        mRequiredHeight = height;

        refreshProps();
    }

    private void refreshProps() {
        int height = mRequiredHeight;

        if (mHeight != height) {
            mHeight = height;
            refreshHeight();
        }
    }

    /**
     * The header slides with the fourth power of the remaining progress, and the footer's offset
     * follows the larger of the header's bottom plus the overlap and the current height. Example
     * with a header of 100, an overlap of 20, a panel of 600 and a height of 300: start 0.5, k
     * 0.0625, headerY -6.25, minBottom 113.75, minTop 300, footerY -300. At a height of 0 the
     * header sits at -100 and the footer at 20 - 600 = -580.
     */
    private void refreshHeight() {
        float start = 1 - getProgress();
        float k = start * start * start * start;
        float headerY = -k * getPanelHeaderHeight();
        float minBottom = getPanelHeaderHeight() + headerY + mCfgOverlappingOffset;
        float minTop = Math.max(minBottom, mHeight);
        float footerY = minTop - getPanelHeight();

        mHeaderView.setTranslationY(headerY);
        mFooterView.setTranslationY(footerY);
    }

    public int getCurHeight() {
        return mHeight;
    }

    /**
     * Declares no methods; it only types the listeners kept in mCallbacks.
     */
    public interface Callback {
    }
}
