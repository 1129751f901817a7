/*
 * Gson wrapper whose data key holds a single InstaProfile.
 */
package com.lantaro.core.api.insta.models;

public class InstaUserProfileResponce {

    public InstaProfile data;
}
