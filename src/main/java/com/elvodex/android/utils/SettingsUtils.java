/*
 * Reads and writes the app's settings in the default SharedPreferences of the context returned by
 * SwipeAppz.getAppContext(). Each getter supplies its own default when a key is absent. Each
 * setter opens an editor, puts its values and calls commit, which writes synchronously on the
 * calling thread. The GCM registration id is stored together with the app's versionCode, and
 * getRegistrationId compares that stored version with getAppVersion so that an id saved under
 * another build reads as empty.
 */
package com.elvodex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.plus.model.people.Person;
import com.elvodex.android.SwipeAppz;

public class SettingsUtils {


	
	/**
	 * These strings are the stored keys. Changing one means values already saved under the old
	 * name are no longer read by this class.
	 */
	public static final String PREFS_LOCKY_ENABLED = "PREFS_LOCKY_ENABLED";
	public static final String PREFS_SHOW_LOCKSCREEN = "PREFS_SHOW_LOCKSCREEN";
	
	public static final String PREFS_IS_SHOW_HELLO_SCREEN = "PREFS_IS_SHOW_HELLO_SCREEN";
	
	public static final String PREFS_GOOGLE_EMAIL = "PREFS_GOOGLE_EMAIL";
	public static final String PREFS_GOOGLE_USER_ID = "PREFS_GOOGLE_USER_ID";
	public static final String PREFS_GOOGLE_USER_NAME = "PREFS_GOOGLE_USER_NAME";
	public static final String PREFS_GOOGLE_USER_IMAGE = "PREFS_GOOGLE_USER_IMAGE";
	
	public static final String PREFS_VK_USER_ID = "PREFS_VK_USER_ID";
	public static final String PREFS_VK_TOKEN = "PREFS_VK_TOKEN";
	public static final String PREFS_VK_USER_FULL_NAME = "PREFS_VK_USER_FULL_NAME";
	public static final String PREFS_VK_USER_PHOTO_URL = "PREFS_VK_USER_PHOTO_URL";
	
	public static final String PREFS_SERVER_USER_ID = "PREFS_SERVER_USER_ID";
	public static final String PREFS_SERVER_API_SESSION_TOKEN = "PREFS_SERVER_API_SESSION_TOKEN";
	
	public static final String PREFS_SCREEN_WIDTH = "PREFS_SCREEN_WIDTH";
	public static final String PREFS_SCREEN_HEIGHT = "PREFS_SCREEN_HEIGHT";	
	
	public static final String PREFS_USER_BIRTHDAY = "PREFS_USER_BIRTHDAY";
	public static final String PREFS_USER_GENDER = "PREFS_USER_GENDER";
	
	public static final String PREFS_GCM_REG_ID = "PREFS_GCM_REG_ID";
	public static final String PREFS_APP_VERSION = "PREFS_APP_VERSION";
	
	public static final String PREFS_BALANCE = "PREFS_BALANCE";
	public static final String PREFS_ADD_NUM = "PREFS_ADD_NUM";
	public static final String PREFS_UDID = "PREFS_UDID";
	
	private static final String tag=SettingsUtils.class.getSimpleName();

	
	/**
	 * Looks up the default preferences on every call, so all getters and setters share one store.
	 * It relies on the context that SwipeAppz.getAppContext() returns.
	 */
	private static SharedPreferences getPrefs() {
		
		return PreferenceManager.getDefaultSharedPreferences(SwipeAppz.getAppContext());
        
    }
	
    
    public static boolean isLockEnabled(){
    	// Defaults to true, so the lock counts as enabled until setLockEnabled(false) is stored.
    	return getPrefs().getBoolean(PREFS_LOCKY_ENABLED, true);
    	
    }
    
    public static void setLockEnabled(boolean isLockEnabled){
    	SharedPreferences.Editor editor=getPrefs().edit();
		editor.putBoolean(PREFS_LOCKY_ENABLED, isLockEnabled);
		editor.commit();
    }
    
    public static boolean isShowLockScreen(){
    	
    	// Defaults to false when nothing was ever stored.
    	return getPrefs().getBoolean(PREFS_SHOW_LOCKSCREEN, false);
    	
    }
    
    public static void setShowLockScreen(boolean isLocked){
    	SharedPreferences.Editor editor=getPrefs().edit();
		editor.putBoolean(PREFS_SHOW_LOCKSCREEN, isLocked);
		editor.commit();
    }
    
    
    public static boolean isShowHelloScreen(){
    	
    	// Defaults to true, so the hello screen shows until setShowHelloScreen(false) is saved.
    	return getPrefs().getBoolean(PREFS_IS_SHOW_HELLO_SCREEN, true);
    	
    }
    
    public static void setShowHelloScreen(boolean isShowHellowScreen){
    	SharedPreferences.Editor editor=getPrefs().edit();
		editor.putBoolean(PREFS_IS_SHOW_HELLO_SCREEN, isShowHellowScreen);
		editor.commit();
    }
    

  
    /**
     * All four Google values go into one editor and one commit, so they are written together. The
     * stored name is the given name and family name joined by one space.
     */
    public static void saveAccountInfo(String account, Person currentPerson){
    	
    	SharedPreferences.Editor prefsEditor=getPrefs().edit();
    	prefsEditor.putString(PREFS_GOOGLE_EMAIL, account);
    	prefsEditor.putString(PREFS_GOOGLE_USER_ID, currentPerson.getId());
    	prefsEditor.putString(PREFS_GOOGLE_USER_NAME, currentPerson.getName().getGivenName()+" "+currentPerson.getName().getFamilyName());
    	prefsEditor.putString(PREFS_GOOGLE_USER_IMAGE, currentPerson.getImage().getUrl());
    	prefsEditor.commit();
    }

  
    /**
     * Parameters come as height then width, the reverse of the getter order below. Swapped
     * arguments at a call site would store swapped sizes without any error.
     */
    public static void setDisplayMetrics(int height,int width){
        
        SharedPreferences.Editor prefsEditor=getPrefs().edit();
        prefsEditor.putInt(PREFS_SCREEN_HEIGHT, height);
        prefsEditor.putInt(PREFS_SCREEN_WIDTH, width);
        prefsEditor.commit();
    }

    // GCM
    public static String getRegId(){
        // Returns the raw stored id with no version check, unlike getRegistrationId. It is empty
        // when no id was saved.
        return getPrefs().getString(PREFS_GCM_REG_ID, "");
    }
    

    
    
    public static String getGoogleEmail(){
    	String email=getPrefs().getString(PREFS_GOOGLE_EMAIL, "");
    	Log.d(tag, "getGoogleEmail:"+email);
    	return email;
    }
    
    public static String getGoogleUserId(){
    	return getPrefs().getString(PREFS_GOOGLE_USER_ID, "");
    }
    
    public static String getUserName(){
    	return getPrefs().getString(PREFS_GOOGLE_USER_NAME, "");
    }
    public static String getUserImageUrl(){
    	return getPrefs().getString(PREFS_GOOGLE_USER_IMAGE, "");
    }
    
    public static int getScreenWidth(){
    	// Falls back to 600 wide here, and to 800 high in getScreenHeight, when setDisplayMetrics
    	// has never run.
    	return getPrefs().getInt(PREFS_SCREEN_WIDTH, 600);
    }
    
    public static int getScreenHeight(){
        return getPrefs().getInt(PREFS_SCREEN_HEIGHT, 800);
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    public static void storeRegistrationId(String regId) {
    	// The current versionCode is saved beside the id so getRegistrationId can later tell
    	// whether the app version has changed.
    	int appVersion = getAppVersion();
    	Log.i(tag, "Saving regId on app version " + appVersion);
    	SharedPreferences.Editor editor=getPrefs().edit();
    	editor.putString(PREFS_GCM_REG_ID, regId);
    	editor.putInt(PREFS_APP_VERSION, appVersion);
    	editor.commit();
    }
	
	/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId() {
    	String registrationId=getPrefs().getString(PREFS_GCM_REG_ID, "");
    	// The four-character text null is handled the same as an absent id and returned as empty.
    	if(registrationId.isEmpty() || registrationId.equals("null")){
    		Log.i(tag, "Registration not found.");
    		registrationId="";
    	}else{
    		
    		// With Integer.MIN_VALUE as the default, an id stored without a version never matches
    		// a positive versionCode, so it is discarded too. Example: an id saved at version 3
    		// while the app is now at 4 returns empty.
    		int registeredVersion = getPrefs().getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                Log.i(tag, "App version changed.");
                registrationId="";
            }
    	}
    	
        return registrationId;
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion() {
        // Queries the app's own package, and rethrows NameNotFoundException unchecked so callers
        // get a plain int.
        try {
        	Context c=SwipeAppz.getAppContext();
            PackageInfo packageInfo = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


}
