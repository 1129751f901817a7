package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in a method signature, and
 * android-all 35 lacks it, so WallpaperManager can't be used under SDK 35 without it. Only its name
 * is needed.
 */
public final class WallpaperDescription {
}
