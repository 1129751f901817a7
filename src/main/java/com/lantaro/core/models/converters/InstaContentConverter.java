/*
 * Maps an InstaPost to InstaContent in the INSTAGRAM stream. For the image it prefers standard
 * resolution over thumbnail and records which one was used. For a video, when present, it prefers
 * low bandwidth over low resolution. The user's profile picture serves as both source icon and
 * source image, and the post type chooses VIDEO or IMAGE.
 */
package com.lantaro.core.models.converters;

import android.support.annotation.NonNull;

import com.lantaro.core.api.insta.models.InstaPost;
import com.lantaro.core.models.ContentMedia;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.ContentType;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.InstaContent;

import timber.log.Timber;

public class InstaContentConverter extends ContentConverter<InstaPost> {

    @Override
    public IContent convert(@NonNull InstaPost i) {
        Timber.v("insta convert from [%s]", i);
        String imageUrl = null;
        ContentMedia media = new ContentMedia();
        // If images is null, imageUrl stays null, but an empty ContentMedia is still set as the
        // content image. If both resolutions are missing, media keeps a null URL.
        if (i.images != null) {
            if (i.images.standard_resolution != null) {
                media.setUrl(i.images.standard_resolution.url);
                media.setWidth(i.images.standard_resolution.width);
                media.setHeight(i.images.standard_resolution.height);
                media.setThumbnail(false);
            } else if (i.images.thumbnail != null) {
                media.setUrl(i.images.thumbnail.url);
                media.setWidth(i.images.thumbnail.width);
                media.setHeight(i.images.thumbnail.height);
                media.setThumbnail(true);
            }
            imageUrl = media.getUrl();
        }
        // Caption text fills both the fourth and fifth arguments, and a missing caption gives null
        // for both. user, likes and type are read without null checks, so a post lacking them
        // throws NullPointerException.
        InstaContent content = new InstaContent(i.id
                , i.user.userName
                , i.user.userId
                , i.caption != null ? i.caption.text : null
                , i.caption != null ? i.caption.text : null
                , i.link
                , imageUrl
                , i.getDate());
        content.setStream(ContentStream.INSTAGRAM.ordinal());
        content.setContentImage(media);
        content.setSourceIcon(i.user.profilePicture);
        ContentMedia profileMedia = new ContentMedia();
        profileMedia.setUrl(i.user.profilePicture);
        content.setSourceImage(profileMedia);
        content.hasLiked = i.hasLiked;
        content.setEngagement(i.likes.count);
        // Only "video", in any letter case, gives VIDEO. Every other type gives IMAGE.
        content.setType(i.type.equalsIgnoreCase("video") ? ContentType.VIDEO.ordinal() : ContentType.IMAGE.ordinal());
        if (i.videos != null) {
            // A fresh object is used so the image media already set on content is not changed.
            media = new ContentMedia();
            if (i.videos.low_bandwidth != null) {
                media.setUrl(i.videos.low_bandwidth.url);
                media.setWidth(i.videos.low_bandwidth.width);
                media.setHeight(i.videos.low_bandwidth.height);
            } else if (i.videos.low_resolution != null) {
                media.setUrl(i.videos.low_resolution.url);
                media.setWidth(i.videos.low_resolution.width);
                media.setHeight(i.videos.low_resolution.height);
            }
            content.setContentVideo(media);
        }
        content.setLocation(i.location);
        Timber.v("insta convert to [%s]", content);
        return content;

    }

}
