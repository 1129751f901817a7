/*
 * Gson target for a user profile and its nested counts. None of the fields is annotated, so each
 * field name doubles as its JSON key. toString prints the id, username, full name, picture, bio,
 * website and counts.
 */
package com.lantaro.core.api.insta.models;

public class InstaProfile {

    public InstaProfileCount counts;
    public String website;
    public String bio;
    public String id;
    public String full_name;
    public String profile_picture;
    public String username;

    @Override
    public String toString() {
        return String.format("[InstaProfile:%s,%s,%s,[%s],[%s],%s,{%s}",
                id, username, full_name, profile_picture, bio, website, counts);
    }

    /**
     * Counts of media, follows and followers, each left at 0 when its key is missing from the
     * JSON.
     */
    public static class InstaProfileCount {
        public int media;
        public int follows;
        public int followed_by;

        @Override
        public String toString() {
            return String.format("counts[media:%d,follows:%d,followed_by:%d]",
                    media, follows, followed_by);
        }
    }
}
