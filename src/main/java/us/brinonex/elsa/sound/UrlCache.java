package us.brinonex.elsa.sound;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * One media cache for streamed audio and video, kept in cacheDir/media. SimpleCache allows only
 * one instance per folder, so every caller shares this one.
 */
public class UrlCache {
    private static final long MAX_CACHE_BYTES = 100L * 1024 * 1024;
    private static SimpleCache cache;

    private UrlCache() {
    }

    public static synchronized Cache get(Context context) {
        if (cache == null) {
            Context appContext = context.getApplicationContext();
            File directory = new File(appContext.getCacheDir(), "media");
            cache = new SimpleCache(directory, new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    new ExoDatabaseProvider(appContext));
        }
        return cache;
    }
}
