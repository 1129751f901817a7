/*
 * Shows one full-page ImageView per content item inside a SwipeViewPager and reacts when each
 * image finishes loading. instantiateItem picks a remote image or falls back to a bundled asset,
 * records which content owns that url, and hands the view to the activity's image loader along
 * with one shared listener. When a bitmap arrives, the listener sets the page background and, if
 * the content has no colour yet, derives one on a background thread, saves it through
 * ContentManager, and asks the activity to recolour only if that image is still on screen. The
 * cachedViews map tracks live page views by position. onDestroy must be the last call, because it
 * nulls the adapter's state.
 */
package com.elvodex.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvodex.android.R;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.imageloader.ImageViewTagImpl;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;
import com.elvodex.android.provider.ContentManager;
import com.elvodex.android.widget.SuprematismView;
import com.elvodex.android.widget.SwipeViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private static String tag = ImagePagerAdapter.class.getSimpleName();

    private Context context;

    /**
     * refill clears and refills this same list, so the list passed to the constructor is changed
     * in place.
     */
    private List<IContent> contents = new ArrayList<IContent>();

    /**
     * Lets the load callback find the content for a url. If two items share a url, the later one
     * overwrites the entry.
     */
    private HashMap<String, Content> imageContents = new HashMap<String, Content>();
    
    /**
     * Holds only positions that are currently instantiated. Entries are added in instantiateItem
     * and removed in destroyItem.
     */
    private HashMap<Integer, View> cachedViews =  new HashMap<Integer, View>();

    private SwipeViewPager viewPager;

    private SwipeBase mActivity;
    private SuprematismView mSuprView;

    public ImagePagerAdapter(Context context, List<IContent> contents, LayoutInflater inflater, SwipeViewPager viewPager, SuprematismView suprView) {
        this.context = context;
        this.contents = contents;
        // The context must be a SwipeBase, or this cast throws; the image loader and the
        // recolouring both come from it.
        mActivity = (SwipeBase) context;

        this.viewPager = viewPager;
        this.mSuprView = suprView;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and is attached to the pager further down.
        ImageView imageView = (ImageView) inflater.inflate(R.layout.image_view, null);
        IContent content = contents.get(position);

        String image = content.getImage();
        // The cast assumes every item in the list is a Content.
        String res = ((Content) content).imageRes1;

        VLog.d(tag, "setImage:" + image + ",id=" + imageView.getId());
        // fall back to the bundled asset when no remote image is set
        if ((image == null || image.equals("")) && (res != null && !res.equals(""))) {
            image = "" + Uri.parse("file:///android_asset/" + res);
        }

        // The background stays transparent until the loader reports back; the listener then sets
        // white on success.
        imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        if (image != null && !image.equals("")) {

            try {
                VLog.d(tag, "setImage:" + image);
                imageView.setTag(new ImageViewTagImpl(image.toString()));

                // The content is registered before DisplayImage so the callback can look it up,
                // even if the loader answers at once.
                imageContents.put(image, (Content) content);
                mActivity.getImageLoader().DisplayImage(image, imageView, false, mOnBitmapLoadedListener, position);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // With neither a url nor an asset, the page is cleared and no load starts.
            imageView.setImageBitmap(null);
        }


        ((SwipeViewPager) collection).addView(imageView);
        cachedViews.put(position, imageView);
        
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself as the key, so identity comparison is enough.
        return arg0 == ((View) arg1);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((SwipeViewPager) collection).removeView((View) view);

        if (view != null) {
            ((ImageView) view).setImageBitmap(null);
        }
        
        // Keeps getCachedView from returning a view the pager has already dropped.
        cachedViews.remove(position);
    }

    /**
     * One listener serves every page. The url and view passed in tell the calls apart.
     */
    private ImageLoaderSV.OnBitmapLoadedListener mOnBitmapLoadedListener = new ImageLoaderSV.OnBitmapLoadedListener() {
        @Override
        public void onBitmapLoaded(final String url, final Bitmap btmp, ImageView imageView) {
            VLog.d(tag, "onBitmapLoaded:" + url + ", btmp=" + btmp);
            if (imageView != null) {
                try {
                    // A failed load leaves the page transparent; a loaded bitmap gets a white
                    // backing.
                    if (btmp == null) {
                        imageView.setBackgroundColor(context.getResources().getColor(
                                R.color.transparent));
                    } else {
                        imageView.setBackgroundColor(context.getResources().getColor(
                                R.color.white));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                final Content content = imageContents.get(url);
                // This reads the url of the page shown when the callback fires. onPostExecute
                // compares it with the loaded url after the background work.
                final String curentUrl = contents.get(viewPager.getCurrentItem()).getImage();

                // A colour of 0 is treated as "not yet computed", so the colour is derived at most
                // until one has been stored.
                if (btmp != null && content.getColor() == 0) {
                    VLog.d(tag, "onBitmapLoaded populateMDColor");
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... arg0) {
                            // The content is saved only when populateMDColor reports that it set a
                            // colour.
                            if (content.populateMDColor(btmp)) {
                                ContentManager.get(context).updateContent(content);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // only recolor when the loaded image is the one currently shown
                            if (curentUrl != null && url != null && url.equals(curentUrl) && btmp != null && mActivity != null) {
                                VLog.d(tag, "onBitmapLoaded changeSuprColors!!!");
                                mActivity.changeSuprColors(content);
                            } else {
                                VLog.d(tag, "onBitmapLoaded DONT updateSuprColor!!!"+curentUrl+"-"+url);
                            }
                        }
                    }.execute();
                } else {
                    VLog.d(tag, "onBitmapLoaded DONT populateMDColor");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    
    /**
     * Returns null for a position that is not currently instantiated.
     */
    public View getCachedView(int positon) {
       return  cachedViews.get(positon);
    }

    public void refill(List<IContent> list) {
        this.contents.clear();
        this.contents.addAll(list);
        // Makes the pager re-query getCount and its pages for the new data.
        notifyDataSetChanged();
    }

    /**
     * After this call contents is null, so the adapter cannot serve the pager any more.
     */
    public void onDestroy() {
        VLog.d(tag, "IPA: onDestroy:");
        contents.clear();
        contents = null;
        viewPager = null;
        mSuprView = null;
        cachedViews.clear();
        cachedViews = null;
        mActivity = null;
        context = null;
    }
}
