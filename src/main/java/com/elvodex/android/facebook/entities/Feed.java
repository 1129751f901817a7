package com.elvodex.android.facebook.entities;

/**
 * A link post for a Facebook feed: name (title), caption, description, picture URL and link.
 */
public class Feed {

    private final String mName;
    private final String mCaption;
    private final String mDescription;
    private final String mPicture;
    private final String mLink;

    private Feed(Builder builder) {
        mName = builder.mName;
        mCaption = builder.mCaption;
        mDescription = builder.mDescription;
        mPicture = builder.mPicture;
        mLink = builder.mLink;
    }

    @Override
    public String toString() {
        return "Feed{name='" + mName + "', caption='" + mCaption + "', description='" + mDescription
                + "', picture='" + mPicture + "', link='" + mLink + "'}";
    }

    public static class Builder {
        private String mName;
        private String mCaption;
        private String mDescription;
        private String mPicture;
        private String mLink;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setCaption(String caption) {
            mCaption = caption;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setPicture(String picture) {
            mPicture = picture;
            return this;
        }

        public Builder setLink(String link) {
            mLink = link;
            return this;
        }

        public Feed build() {
            return new Feed(this);
        }
    }
}
