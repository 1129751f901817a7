/*
 * Models one entry read from JSON and derives display values from it. The getters for source,
 * source id, text, url and image return a value set through the matching setter when present.
 * Otherwise they fall back to parsed fields such as origin, content, summary, alternates or the
 * image sources. getImageContent() picks one image by trying visual, the image url list, image
 * enclosures and thumbnails in that order, and getImageUrl() caches its url. Equality and hashing
 * use only the server id.
 */
package com.lantaro.core.api.feedly.models;

import android.support.annotation.Nullable;

import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.models.ContentMedia;
import com.lantaro.core.models.IContentMedia;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import timber.log.Timber;

/**
 * feed details
 */
public class FeedFeedly {

  @SerializedName("id")
  public String server_id;

  @SerializedName("crawled")
  public long createdInFeedly;

  @SerializedName("updated")
  public long updated;

  @SerializedName("published")
  public long date;

  @SerializedName("author")
  public String author;

  @SerializedName("summary")
  public ContentResponce summaryResponce;

  @SerializedName("content")
  public ContentResponce contentHtml;

  @SerializedName("alternate")
  @Nullable
  public List<AlternateHref> alternates;

  @SerializedName("visual")
  @Nullable
  public Visual visual;

  @SerializedName("imageUrls")
  public List<String> imageUrls;

  @SerializedName("keywords")
  @Nullable
  public List<String> keywords;

  @SerializedName("categories")
  @Nullable
  public List<IdLable> categories;

  @SerializedName("tags")
  @Nullable
  public List<IdLable> tags;

  @SerializedName("engagement")
  public int engagement;

  @SerializedName("engagementRate")
  public float engagementRate;

  @SerializedName("enclosure")
  @Nullable
  public List<Enclosure> enclosure;

  @SerializedName("thumbnail")
  @Nullable
  public List<Image> thumbnails;

  @SerializedName("origin")
  @Nullable
  public OriginSource origin;

  @SerializedName("title")
  public String title;

  @SerializedName("unread")
  public boolean unread;

  /**
   * Prefix matched against an enclosure type, so "image/png" or "image/jpeg" qualifies while
   * "audio/mpeg" does not.
   */
  String IMAGE_TYPE = "image/";
  String HTML_TYPE = "text/html";
  /**
   * Explicit overrides that take effect whenever they are non-null. getSourceIcon(), getUrl() and
   * getImageUrl() also store their computed fallback here, while getSource(), getSourceId() and
   * getText() recompute theirs on every call.
   */
  private String source = null;
  private String sourceId = null;
  private String sourceIcon = null;
  private String text = null;
  private String url = null;
  private String imageUrl = null;

  public int seen;

  public int read;

  public int color;

  public String getSourceIcon() {
    // Computed once from the origin page url and kept; without an origin the result stays null and
    // the lookup is tried again on the next call.
    if (sourceIcon == null && origin != null) {
      Timber.v("getSourceIcon %s - %s", source, origin.htmlUrl);
      sourceIcon = ImageUtils.getFavIcon(origin.htmlUrl);
    }
    Timber.v("getSourceIcon %s", sourceIcon);

    return sourceIcon;
  }

  public String getSource() {
    // Returns the origin title without storing it, so a later change of origin shows up.
    if (source == null && origin != null) {
      Timber.v("getSource %s - %s", source, origin.title);
      return origin.title;
    }
    Timber.v("getSource %s", source);
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getSourceId() {
    if (sourceId == null && origin != null) {
      Timber.v("getSourceId %s", origin.streamId);
      return origin.streamId;
    }
    Timber.v("getSourceId %s", sourceId);
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getText() {
    // Prefers content over summary: an entry with both returns the content text, one with only a
    // summary returns the summary, and one with neither returns null. A non-null content object
    // wins even if its text is null.
    if (text == null && contentHtml != null) {
      return contentHtml.content;
    }
    if (text == null && summaryResponce != null) {
      return summaryResponce.content;
    }
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getUrl() {
    // Uses only the first alternate link; a missing or empty list leaves url null, so the lookup
    // is retried on the next call.
    if (url == null && alternates != null && alternates.size() > 0) {
      url = alternates.get(0).href;
    }
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getImageUrl() {
    Timber.v("getContentImage: %s,%s,%s,%s", imageUrl, visual, imageUrls, enclosure);
    // Cached after the first non-null lookup, so later changes to visual or the image lists are
    // not picked up unless setImageUrl(null) clears it.
    if (imageUrl == null) {
      imageUrl = getImageContent().getUrl();
    }
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }


  @Override
  public String toString() {
    return "C:id="+server_id+","+ seen;
  }

  @Override
  public int hashCode() {
    // Hash and equality depend only on server_id, so two parsed copies of the same entry match in
    // sets and maps.
    return new HashCodeBuilder( 11, 249 )
        .append( server_id )
        .toHashCode( );
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof FeedFeedly)) {
      return false;
    }

    FeedFeedly rhs = (FeedFeedly) obj;
    return new EqualsBuilder().
        append(this.server_id, rhs.server_id)
        .isEquals();
  }

  /**
   * Created lazily and reused; each call updates this same object rather than building a new one.
   */
  IContentMedia imageContent;
  public IContentMedia getImageContent() {
    Timber.v("getImageContent: %s,%s,%s,%s", imageUrl, visual, imageUrls, enclosure);
    if (imageContent == null) {
      imageContent = new ContentMedia();
    }

    // The do-while(false) body runs once and lets each source end the search with break. The first
    // source that is present decides the result, even when none of its entries is usable.
    do {
      // look at visual first
      if (visual != null && ImageUtils.isNotEmpty(visual.url)) {
        imageContent.setUrl(visual.url);
        imageContent.setWidth(visual.width);
        imageContent.setHeight(visual.height);
        imageContent.setThumbnail(false);
        break;
      }
      // look for image in urls list
      if (imageUrls != null && imageUrls.size() > 0) {
        for (String iu : imageUrls) {
          if (ImageUtils.isNotEmpty(iu)) {
            imageContent.setUrl(iu);
            break;
          }
        }
        break;
      }
      // check enclosure
      if (enclosure != null && enclosure.size() > 0) {
        // Takes the first enclosure whose type starts with "image/" and that has a non-empty url.
        for (Enclosure e : enclosure) {
          if (e.type != null && e.type.startsWith(IMAGE_TYPE) && ImageUtils.isNotEmpty(e.url)) {
            imageContent.setUrl(e.url);
            break;
          }
        }
        break;
      }

      // check thumbnails
      if (thumbnails != null) {
        // With no break inside the loop, the last usable thumbnail wins. For three thumbnails
        // where only the last lacks a url, the second one is used.
        for (Image t : thumbnails) {
          if (t != null && ImageUtils.isNotEmpty(t.url)) {
            imageContent.setUrl(t.url);
            imageContent.setWidth(t.width);
            imageContent.setHeight(t.height);
            imageContent.setThumbnail(true);
          }
        }
        break;
      }
    } while (false);
    if (imageContent.getUrl() != null) {
      imageContent.setUrl(imageContent.getUrl().replace("https", "http"));
    }
    return imageContent;
  }
}
