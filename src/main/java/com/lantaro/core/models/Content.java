/*
 * Represents one content item as a Cupboard table row through TableClass that is also
 * Serializable, holding text, links, media, location, engagement and seen/read state behind the
 * IContent getters and setters. Fields marked @Ignore stay in memory only and are not written to
 * the table. Beyond plain accessors it derives values: shareUrl falls back to url, getImage turns
 * https into http, and hasImage and isEmpty build on getImage. populateMDColor turns a bitmap into
 * a material color through Palette and MaterialColors, and populateMDColorAsync runs it on a
 * background thread. Equality and hashing use serverId when it is present.
 */
package com.lantaro.core.models;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;

import com.lantaro.core.api.insta.models.InstaLocation;
import com.lantaro.core.base.utils.CommonUtils;
import com.lantaro.core.provider.cupboard.TableClass;
import com.lantaro.core.utils.colors.MaterialColors;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

import timber.log.Timber;

public class Content extends TableClass implements Serializable, IContent {
    /**
     * Log tag passed to the Timber calls in populateMDColor.
     */
    private static String tag = Content.class.getSimpleName();

    /**
     * id from server
     */
    public String serverId = null;

    public long date = 0;
    /**
     * type and stream hold enum ordinals, starting at TEXT and FEEDLY; their setters store any int
     * without a range check.
     */
    public int type = ContentType.TEXT.ordinal();
    public String title = null;
    public String source = null;

    /**
     * source id from server
     */
    public String sourceId = null;

    public String text = null;
    public String url = null;
    public String imageUrl = null;
    /**
     * Holds a SeenType ordinal, starting at NOT_SEEN.
     */
    public int seen = SeenType.NOT_SEEN.ordinal();
    /**
     * isUnread compares this against ReadType.UNREAD.ordinal(), so it holds ReadType ordinals.
     */
    public int read = 0;
    /**
     * Backs getLoadedDate and setLoadedDate despite the different name.
     */
    public long loadedTime = 0;
    public int color = 0;
    public int stream = ContentStream.FEEDLY.ordinal();
    public String sourceIcon = null;
    /**
     * Media and location fields use concrete types, so their setters below cast the interface
     * arguments.
     */
    public ContentMedia sourceImage = null;
    public ContentMedia contentImage = null;
    public ContentMedia contentVideo = null;
    public InstaLocation location = null;
    public String shareUrl = null;
    public int engagement = 0;
    public boolean hasLiked = false;

    /**
     * position and open are in-memory view state only, excluded from Cupboard persistence.
     */
    @Ignore
    public int position = 0;

    @Ignore
    public boolean open = false;

    public Content() {
    }

    /**
     * The image value goes into imageRes1, which is not persisted, and imageUrl stays null, so
     * hasImage is false for items built this way.
     */
    public Content(String source, String ttl, String txt, String ires) {
        this.source = source;
        this.title = ttl;
        this.text = txt;
        this.imageRes1 = ires;
    }

    /**
     * Fills the fields a feed item provides; seen, read, type, stream and the media fields keep
     * their defaults.
     */
    public Content(String serverId, String source, String sourceId, String ttl, String txt, String url, String image, long date) {
        this.serverId = serverId;
        this.source = source;
        this.sourceId = sourceId;
        this.title = ttl;
        this.text = txt;
        this.url = url;
        this.imageUrl = image;
        this.date = date;
    }

    @Ignore
    public String imageRes1 = null;

    @Ignore
    public String imageRes2 = null;

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public void setSource(String src) {
        this.source = src;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String getSourceIcon() {
        return sourceIcon;
    }

    @Override
    public void setSourceIcon(String sourceIcon) {
        this.sourceIcon = sourceIcon;
    }

    @Override
    public IContentMedia getSourceImage() {
        return sourceImage;
    }

    /**
     * The argument must be a ContentMedia or null, because any other IContentMedia implementation
     * throws ClassCastException; the content image and video setters follow the same rule.
     */
    @Override
    public void setSourceImage(IContentMedia sourceImage) {
        this.sourceImage = (ContentMedia) sourceImage;
    }

    @Override
    public IContentMedia getContentImage() {
        return contentImage;
    }

    @Override
    public void setContentImage(IContentMedia image) {
        this.contentImage = (ContentMedia) image;
    }

    @Override
    public IContentMedia getContentVideo() {
        return contentVideo;
    }

    @Override
    public void setContentVideo(IContentMedia video) {
        this.contentVideo = (ContentMedia) video;
    }

    @Override
    public IContentLocation getLocation() {
        return location;
    }

    /**
     * Only an InstaLocation or null is accepted; any other IContentLocation type fails the cast.
     */
    @Override
    public void setLocation(IContentLocation location) {
        this.location = (InstaLocation) location;
    }

    /**
     * Falls back to url when no share URL was set, so an item with only url "u" shares "u".
     */
    @Override
    public String shareUrl() {
        return shareUrl != null ? shareUrl : url;
    }

    @Override
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @Override
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Checks the rewritten value from getImage, which is empty only when imageUrl is null or
     * empty.
     */
    @Override
    public boolean hasImage() {
        return !TextUtils.isEmpty(getImage());
    }

    @Override
    public int getStream() {
        return stream;
    }

    @Override
    public void setStream(int stream) {
        this.stream = stream;
    }

    @Override
    public boolean isUnread() {
        return read == ReadType.UNREAD.ordinal();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public int getEngagement() {
        return engagement;
    }

    @Override
    public void setEngagement(int engagement) {
        this.engagement = engagement;
    }

    @Override
    public boolean hasLiked() {
        return hasLiked;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    /**
     * True only when title and text are both null or empty and there is no image; a title alone
     * makes the item non-empty.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(text) && !hasImage();
    }

    @Override
    public long getLoadedDate() {
        return loadedTime;
    }

    @Override
    public void setLoadedDate(long loadedDate) {
        this.loadedTime = loadedDate;
    }

    /**
     * Writes the _id field inherited from TableClass.
     */
    @Override
    public void setId(long id) {
        this._id = id;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(String id) {
        this.serverId = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getImage() {
        if (imageUrl != null) return imageUrl.replace("https", "http");
        return imageUrl;
    }

    @Override
    public void setImage(String imageUrl) {
        if (imageUrl != null) imageUrl.replace("https", "http");
        this.imageUrl = imageUrl;
    }

    @Override
    public int getSeen() {
        return seen;
    }

    @Override
    public void setSeen(int seen) {
        this.seen = seen;
    }

    @Override
    public int getRead() {
        return read;
    }

    @Override
    public void setRead(int read) {
        this.read = read;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Compact log form showing the database id, server id, seen state and the title shortened
        // to 30 by CommonUtils.choppedStr.
        return String.format("C:id=%d,sId=%s,s=%d,t=%s", this._id, this.serverId, this.seen, CommonUtils.choppedStr(this.title, 30));
    }

    /**
     * Runs populateMDColor in AsyncTask.doInBackground and then calls the listener from
     * onPostExecute with a null Palette. Listeners therefore read the result through getColor,
     * since the boolean outcome is not passed on. The color field is written from the background
     * thread.
     */
    public void populateMDColorAsync(final Bitmap bitmap, final Palette.PaletteAsyncListener asyncListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                populateMDColor(bitmap);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                asyncListener.onGenerated(null);
            }
        }.execute();
    }

    /**
     * Sets color from the bitmap and returns true only when a swatch was found and mapped. A null
     * bitmap sets the grey color and returns false. A null palette, no usable swatch or any
     * exception returns false and leaves color unchanged.
     */
    public boolean populateMDColor(Bitmap bitmap) {
        Timber.d(tag, "populateMDColor(bitmap:" + bitmap);
        boolean red;
        try {
            if (bitmap == null) {
                red = false;
                this.color = MaterialColors.getColor(MaterialColors.MDC_GREY).color;
            } else {
                // The first pass asks Palette for a single color, and its first swatch is
                // preferred.
                Palette palette = Palette.generate(bitmap, 1);
                if (palette == null) {
                    red = false;
                    Timber.d(tag, "populateMDColor palette=%s", palette);
                } else {
                    List<Palette.Swatch> paletteItems = palette.getSwatches();
                    Timber.d(tag, "populateMDColor paletteItems=%s", paletteItems);
                    Palette.Swatch color = null;
                    String colorName = "-";
                    if (paletteItems != null && paletteItems.size() > 0) {
                        color = paletteItems.get(0);
                        colorName = "first";
                    } else {
                        // The one-color pass produced no swatches, so this regenerates with the
                        // default color count; the named fallbacks below then read this second
                        // palette.
                        palette = Palette.generate(bitmap);
                        paletteItems = palette.getSwatches();
                        if (paletteItems != null && paletteItems.size() > 0) {
                            color = paletteItems.get(0);
                            colorName = "first";
                        }
                    }
                    // Named swatches are tried in a fixed order: vibrant, dark vibrant, muted,
                    // dark muted, light vibrant, light muted; colorName only labels the log line.
                    if (color == null) {
                        colorName = "V";
                        color = palette.getVibrantSwatch();
                        if (color == null) {
                            colorName = "DV";
                            color = palette.getDarkVibrantSwatch();
                            if (color == null) {
                                colorName = "M";
                                color = palette.getMutedSwatch();
                                if (color == null) {
                                    colorName = "DM";
                                    color = palette.getDarkMutedSwatch();
                                    if (color == null) {
                                        colorName = "LV";
                                        color = palette.getLightVibrantSwatch();
                                        if (color == null) {
                                            colorName = "MV";
                                            color = palette.getLightMutedSwatch();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Timber.d(tag, "populateMDColor color=" + color + " colorName=" + colorName);
                    if (color == null) {
                        red = false;
                    } else {
                        // The swatch RGB goes to MaterialColors.findColorByHue over the full
                        // MaterialColors set, and the matched entry's color is stored instead of
                        // the raw swatch color.
                        this.color = MaterialColors.findColorByHue(MaterialColors.getColors(), color.getRgb()).color;
                        red = true;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(tag, e, "Content: Error while populateMDColor: %s", e.getMessage());
            red = false;

        }
        return red;
    }


    /**
     * Because && binds tighter than ?:, the condition is the whole instanceof-plus-both-non-null
     * test, so a non-Content argument goes to super.equals rather than straight to false.
     */
    @Override
    public boolean equals(Object o) {
        // Items with server ids on both sides match by id; otherwise identity from super.equals
        // decides. hashCode follows the same rule.
        return o instanceof Content && ((Content) o).serverId != null && serverId != null ? serverId.equals(((Content) o).serverId) : super.equals(o);
    }

    @Override
    public int hashCode() {
        return serverId != null ? serverId.hashCode() : super.hashCode();
    }
}
