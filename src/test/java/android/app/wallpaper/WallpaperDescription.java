package android.app.wallpaper;

/**
 * Stand-in for the SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * method signatures; the SDK 35 runtime lacks it, so WallpaperManager can't load without it.
 */
public final class WallpaperDescription {
}
