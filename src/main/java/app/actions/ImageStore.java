/*
 * Stores images as files under the app's files directory and serves downsampled bitmaps from a
 * shared in-memory cache. loadBitmap checks the file, then the cache, and decodes only when the
 * file's timestamp differs from the cached one. saveImage and evict change the file and then purge
 * every cached size of that id, so the next load decodes afresh. All three methods synchronize on
 * the instance they are called on.
 */
package app.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.common.Pair;
import app.text.StringUtils;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

// Persists images as filesDir/<id>.img and memoises their decoded bitmaps.
public final class ImageStore {

    /**
     * The synchronized methods lock on whichever instance is called, so going through this one
     * shared object keeps access to the static cache serialized.
     */
    public static final ImageStore instance = new ImageStore();

    // "id@maxPx" -> (lastModified, bitmap). An entry is reused only while the file's
    // lastModified still matches.
    public static final HashMap<String, Pair<Long, Bitmap>> cache = new HashMap<>();

    // file where an image with this id is persisted under filesDir.
    public static File fileFor(Context context, String id) {
        return new File(context.getFilesDir(), id.concat(".img"));
    }

    // Decode the stored image, downsampled by a power of two towards maxPx, or the
    // memoised bitmap when the file hasn't changed. null when there's no file or it
    // can't be decoded.
    public synchronized Bitmap loadBitmap(ContextWrapper context, String id, int maxPx) {
        File file = fileFor(context, id);
        if (!file.exists()) {
            return null;
        }
        // The same id loaded at two sizes gives two separate entries, for example "logo@256" and
        // "logo@1024".
        String key = id + "@" + maxPx;
        Pair<Long, Bitmap> cached = cache.get(key);
        if ((cached != null) && (cached.first == file.lastModified())) {
            return cached.second;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions without allocating pixels, and a file that is
        // not an image leaves them non-positive.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while halving again would still keep a side at or above maxPx.
        // Example: 4000x3000 with maxPx 1000 goes 1, 2, 4 and stops because 500 and 375 are both
        // below 1000, so it decodes at 1000x750.
        while ((bounds.outWidth / (sample * 2)) >= maxPx || (bounds.outHeight / (sample * 2)) >= maxPx) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bmp == null) {
            return null;
        }
        // The entry is stamped with the file's lastModified, so any later change to that timestamp
        // bypasses it.
        cache.put(key, new Pair<>(Long.valueOf(file.lastModified()), bmp));
        return bmp;
    }

    // Validate (it must decode) and write the bytes for id, then drop any cached
    // decode of it. Returns false for empty/oversized/undecodable input.
    public synchronized boolean saveImage(Context context, String id, byte[] bytes) throws IOException {
        // Empty input and anything over 8 MiB are rejected before any decoding work.
        if (bytes.length == 0 || bytes.length > 8_388_608) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode from memory checks the format before anything is written to disk.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        // Write to a temp file then rename it into place; if the rename fails, write
        // the target directly and remove the temp file.
        File tmp = new File(context.getFilesDir(), id.concat(".tmp"));
        AppUtils.writeBytes(tmp, bytes);
        File target = fileFor(context, id);
        if (!tmp.renameTo(target)) {
            AppUtils.writeBytes(target, bytes);
            tmp.delete();
        }
        // Drop any cached decode of id.
        ArrayList<String> stale = new ArrayList<String>();
        // Keys are collected first and removed afterwards, because removing from the HashMap while
        // iterating its keySet would throw ConcurrentModificationException.
        for (String key : cache.keySet()) {
            if (StringUtils.startsWith(key, id + "@")) {
                stale.add(key);
            }
        }
        for (String key : stale) {
            cache.remove(key);
        }
        return true;
    }

    // Delete the stored image for id and drop any cached decode of it.
    public synchronized void evict(Context context, String id) {
        fileFor(context, id).delete();
        ArrayList<String> stale = new ArrayList<String>();
        for (String key : cache.keySet()) {
            if (StringUtils.startsWith(key, id + "@")) {
                stale.add(key);
            }
        }
        for (String key : stale) {
            cache.remove(key);
        }
    }
}
