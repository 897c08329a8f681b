// Stand-in for GSYVideoPlayer's ProxyCacheManager (com.shuyu.gsyvideoplayer), which no registry here
// serves: the playback cache. A stream played with cache is kept whole in the cache folder under the
// name the file name generator gives its url, and played from there the next time.
package com.shuyu.gsyvideoplayer.cache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;
import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.File;

public class ProxyCacheManager {
    public static long DEFAULT_MAX_SIZE = 512L * 1024L * 1024L;
    public static int DEFAULT_MAX_COUNT = -1;
    private static final ProxyCacheManager INSTANCE = new ProxyCacheManager();
    private static volatile FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    public static ProxyCacheManager instance() {
        return INSTANCE;
    }

    public static void setFileNameGenerator(FileNameGenerator generator) {
        fileNameGenerator = generator;
    }

    /** The cache file of url in cacheDir (the app's cache folder when null). */
    public File cacheFile(Context context, File cacheDir, String url) {
        File dir = cacheDir != null ? cacheDir : new File(context.getCacheDir(), "video-cache");
        return new File(dir, fileNameGenerator.generate(url));
    }

    /** Whether url is cached whole. */
    public boolean cachePreview(Context context, File cacheDir, String url) {
        return cacheFile(context, cacheDir, url).isFile();
    }
}
