package android.app.wallpaper

/**
 * Test-only: Robolectric 4.18.1's wallpaper shadow names this SDK 36 type in its method signatures, and
 * SDK 35's android-all lacks it, so WallpaperManager could not load. Nothing uses it.
 */
class WallpaperDescription
