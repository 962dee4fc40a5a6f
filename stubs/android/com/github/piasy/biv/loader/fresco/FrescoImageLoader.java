// Stand-in for BigImageViewer's FrescoImageLoader, which cannot be had here; written from the app's callers only.
// It uses no Fresco: images are downloaded or copied to cache files on a background thread.
package com.github.piasy.biv.loader.fresco;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.metadata.ImageInfoExtractor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class FrescoImageLoader implements ImageLoader {
    private final Context context;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Future<?>> requests = new ConcurrentHashMap<>();

    private FrescoImageLoader(Context context) { this.context = context.getApplicationContext(); }

    public static FrescoImageLoader with(Context context) { return new FrescoImageLoader(context); }

    /** Calls back on the main thread: onCacheHit, onSuccess; or onStart, onProgress..., onCacheMiss, onFinish, onSuccess; or onFail. */
    @Override
    public void loadImage(int requestId, Uri uri, Callback callback) {
        cancel(requestId);
        requests.put(requestId, executor.submit(() -> {
            File file = cacheFile(uri);
            try {
                boolean hit = file.exists();
                if (!hit) {
                    main.post(callback::onStart);
                    download(uri, file, percent -> main.post(() -> callback.onProgress(percent)));
                }
                int type = ImageInfoExtractor.getImageType(file);
                main.post(() -> {
                    if (hit) callback.onCacheHit(type, file);
                    else { callback.onCacheMiss(type, file); callback.onFinish(); }
                    callback.onSuccess(file);
                });
            } catch (IOException | RuntimeException e) {
                if (!Thread.currentThread().isInterrupted()) main.post(() -> callback.onFail(e));
            } finally {
                requests.remove(requestId);
            }
        }));
    }

    @Override
    public void prefetch(Uri uri) {
        executor.submit(() -> {
            File file = cacheFile(uri);
            if (!file.exists()) download(uri, file, percent -> { });
            return null;
        });
    }

    @Override
    public void cancel(int requestId) {
        Future<?> f = requests.remove(requestId);
        if (f != null) f.cancel(true);
    }

    @Override
    public void cancelAll() {
        for (Integer id : requests.keySet()) cancel(id);
    }

    private interface Progress { void update(int percent); }

    /**
     * Cache files are named by a UUID built from the URI string and are never evicted, unlike
     * Fresco's size-bounded disk cache.
     */
    private File cacheFile(Uri uri) {
        String name = UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
        return new File(new File(context.getCacheDir(), "biv"), name);
    }

    /** Goes through a ".part" file, so an interrupted download leaves no cache file behind. */
    private void download(Uri uri, File target, Progress progress) throws IOException {
        File tmp = new File(target.getPath() + ".part");
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        long total = -1, done = 0;
        InputStream in;
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            total = connection.getContentLength();
            in = connection.getInputStream();
        } else {
            in = uri.getScheme() == null ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("cancelled");
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) progress.update((int) (done * 100 / total));
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(target)) throw new IOException("cannot move " + tmp + " to " + target);
    }
}
