/* Stand-in for Flipboard's bottomsheet "commons" IntentPickerSheetView (not on Maven Central): a
 * sheet with a title over a grid of the activities that can handle an intent (icon and label
 * each, in the order the PackageManager returns them). Tapping one reports it to the listener. */
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IntentPickerSheetView extends LinearLayout {

    private static final int COLUMNS = 4;

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    /**
     * One activity that handles the intent.
     */
    public static class ActivityInfo {
        private final ComponentName mComponentName;
        private final CharSequence mLabel;
        private final Drawable mIcon;

        ActivityInfo(ResolveInfo resolveInfo, PackageManager pm) {
            mComponentName = new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
            mLabel = resolveInfo.loadLabel(pm);
            mIcon = resolveInfo.loadIcon(pm);
        }

        /**
         * A copy of the given intent addressed to this activity.
         */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(mComponentName);
            return concrete;
        }
    }

    private final List<ActivityInfo> mItems = new ArrayList<>();
    private final OnIntentPickedListener mListener;

    public IntentPickerSheetView(Context context, Intent intent, String title,
                                 OnIntentPickedListener listener) {
        super(context);
        mListener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        if (resolved != null) {
            for (ResolveInfo info : resolved) {
                if (info.activityInfo != null) {
                    mItems.add(new ActivityInfo(info, pm));
                }
            }
        }

        int padding = dp(16);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(0xDE000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setVerticalSpacing(dp(8));
        grid.setPadding(0, 0, 0, padding);
        grid.setClipToPadding(false);
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onIntentPicked(mItems.get(position));
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                Context context = parent.getContext();
                cell = new LinearLayout(context);
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(dp(4), dp(8), dp(4), dp(8));

                ImageView icon = new ImageView(context);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(icon, new LayoutParams(dp(48), dp(48)));

                TextView label = new TextView(context);
                label.setTextColor(0x8A000000);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(4);
                cell.addView(label, lp);
            }
            ActivityInfo item = getItem(position);
            ((ImageView) cell.getChildAt(0)).setImageDrawable(item.mIcon);
            ((TextView) cell.getChildAt(1)).setText(item.mLabel);
            return cell;
        }
    }
}
