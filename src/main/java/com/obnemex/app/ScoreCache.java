/*
 * Keeps a bounded, file-backed journal of smoothed scores keyed by network type, ISP or carrier,
 * time-of-day slot and tag. record blends each new score with the stored one, discounted by its
 * age, and then evicts surplus entries beyond 256 in the order given by SortKeyComparator. load
 * replaces the in-memory map from a JSON file, and save writes it back through a temporary file.
 * record, load and save all lock on the cache instance.
 */
package com.obnemex.app;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ScoreCache {
    /**
     * Maps key strings to ScoreEntry values and iterates in insertion order; putting an existing
     * key again keeps its original position.
     */
    public final LinkedHashMap entries;

    public final File file;

    /**
     * Hard cap that record enforces after each insertion; load does not enforce it.
     */
    public final int maxEntries;

    /**
     * One day, used as the half-life of an old score in record rather than as an expiry: no entry
     * is removed for age alone.
     */
    public final long ttlMs;

    public ScoreCache(File file) {
        this.file = file;
        this.maxEntries = 256;
        this.ttlMs = 86400000L;
        this.entries = new LinkedHashMap();
    }

    /**
     * Trims and lower-cases the network type and carrier with Locale.US, so the result does not
     * depend on the device locale, and uses "default" and "unknown" when they are blank; the tag
     * is used as is. E.g. (2, " WiFi ", "", "fra") gives "wifi|unknown|2|fra".
     */
    public static String buildKey(int timeBucket, String networkType, String ispOrCarrier, String tag) {
        String trimmed = StringsKt.trim(networkType).toString();
        Locale locale = Locale.US;
        String lowered = trimmed.toLowerCase(locale);
        String network = StringsKt.isBlank(lowered) ? "default" : lowered;
        String carrier = StringsKt.trim(ispOrCarrier).toString().toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(carrier, "toLowerCase(...)");
        String isp = StringsKt.isBlank(carrier) ? "unknown" : carrier;
        return new StringBuilder().append(network).append("|").append(isp).append("|").append(timeBucket).append("|").append(tag).toString();
    }

    public static void record(ScoreCache cache, String networkType, String ispOrCarrier, String tag, double score) {
        long now = System.currentTimeMillis();
        synchronized (cache) {
            Intrinsics.checkNotNullParameter(ispOrCarrier, "ispOrCarrier");
            Intrinsics.checkNotNullParameter(tag, "tag");
            // Blank tags and NaN or infinite scores are ignored entirely, so they neither create
            // entries nor add samples.
            if (!StringsKt.isBlank(tag) && !Double.isNaN(score) && !Double.isInfinite(score)) {
                // key includes the 4-hour slot of the day
                String key = buildKey((int) ((now / 3600000L % 24L + 24L) % 24L / 4L), networkType, ispOrCarrier, tag);
                ScoreEntry previous = (ScoreEntry) cache.entries.get(key);
                if (previous != null) {
                    // An age of zero or less, when the clock has not advanced or has gone back,
                    // leaves the previous score undiscounted.
                    long age = now - previous.updatedAtMs;
                    // blend with the previous score, which loses half its weight every ttlMs
                    score = score * 0.35 + previous.score * (age <= 0L ? 1.0 : Math.pow(0.5, (double) age / cache.ttlMs)) * 0.65;
                }
                Map entries = cache.entries;
                // samples counts the records accepted for this key and starts at 1 for a new key.
                ScoreEntry updated = new ScoreEntry(score, now, (previous != null ? previous.samples : 0) + 1);
                entries.put(key, updated);
                // Sorts all entries with SortKeyComparator(1) and removes the first size −
                // maxEntries of them; after a load of 300 entries, the next new key removes 45.
                if (cache.entries.size() > cache.maxEntries) {
                    Set set = cache.entries.entrySet();
                    Intrinsics.checkNotNullExpressionValue(set, "<get-entries>(...)");
                    Iterable surplus = CollectionsKt.take(CollectionsKt.sortedWith(set, new SortKeyComparator(1)), cache.entries.size() - cache.maxEntries);
                    // The keys are copied out before any removal, so the map is not changed while
                    // the sorted entries are still being read.
                    ArrayList keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(surplus, 10));
                    for (Map.Entry entry : (Iterable<Map.Entry>) surplus) {
                        keys.add((String) entry.getKey());
                    }
                    for (Object o : keys) {
                        Intrinsics.checkNotNullExpressionValue(o, "next(...)");
                        String staleKey = (String) o;
                        cache.entries.remove(staleKey);
                    }
                }
            }
        }
    }

    /** Blends one score into the journal entry for this network, carrier and tag (see the static form). */
    public final void record(String networkType, String ispOrCarrier, String tag, double score) {
        record(this, networkType, ispOrCarrier, tag, score);
    }

    /**
     * Leaves the map untouched when the file is missing, blank or not parseable, or when its root
     * is not an object or has no "entries" array; only after that array is found is the map
     * cleared and refilled.
     */
    public final synchronized void load() {
        if (!this.file.isFile()) {
            return;
        }
        try {
            String text = FilesKt.readText(this.file, Charsets.UTF_8);
            Serializable parsed;
            if (!StringsKt.isBlank(text)) {
                try {
                    parsed = new JsonParser(0, text).parseSerializable();
                } catch (Throwable th) {
                    parsed = (Serializable) ResultKt.createFailure(th);
                }
                if (parsed instanceof Result.Failure) {
                    parsed = null;
                }
            } else {
                parsed = null;
            }
            Map map = parsed instanceof Map ? (Map) parsed : null;
            JsonObject root = map == null ? null : new JsonObject(map);
            if (root == null) {
                return;
            }
            JsonArray entryArray = root.optArray("entries");
            if (entryArray == null) {
                return;
            }
            this.entries.clear();
            ArrayList values = entryArray.values;
            ArrayList entryObjects = new ArrayList();
            // Array items that are not objects are dropped here; below, entries with a blank key
            // or a non-numeric score are skipped.
            for (Object obj : values) {
                JsonObject jsonObject = obj instanceof JsonObject ? (JsonObject) obj : null;
                if (jsonObject != null) {
                    entryObjects.add(jsonObject);
                }
            }
            Iterator it = entryObjects.iterator();
            while (it.hasNext()) {
                JsonObject entryJson = (JsonObject) it.next();
                String key = entryJson.optString("key", "");
                if (!StringsKt.isBlank(key)) {
                    Object scoreValue = entryJson.values.get("score");
                    Number scoreNumber = scoreValue instanceof Number ? (Number) scoreValue : null;
                    if (scoreNumber != null) {
                        double score = scoreNumber.doubleValue();
                        Object updatedValue = entryJson.values.get("updated_at_ms");
                        Number updatedNumber = updatedValue instanceof Number ? (Number) updatedValue : null;
                        // A missing timestamp becomes 0, so the next record for that key sees a
                        // huge age and its old score counts for almost nothing.
                        long updatedAtMs = updatedNumber != null ? updatedNumber.longValue() : 0L;
                        int samples = entryJson.optInt(1, "samples");
                        this.entries.put(key, new ScoreEntry(score, updatedAtMs, samples));
                    }
                }
            }
        } catch (Throwable th) {
            // Errors are swallowed; load has no return value that reports them.
            ResultKt.createFailure(th);
        }
    }

    /** Writes the journal to its file. */
    public final synchronized void save() {
        try {
            File parentFile = this.file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            JsonObject jsonObject = new JsonObject(null);
            JsonArray jsonArray = new JsonArray(null);
            Iterator it = this.entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                ScoreEntry scoreEntry = (ScoreEntry) entry.getValue();
                JsonObject entryJson = new JsonObject(null);
                // JsonObject.put takes the value first and the field name second.
                entryJson.put(key, "key");
                entryJson.put(scoreEntry.score, "score");
                entryJson.put(scoreEntry.updatedAtMs, "updated_at_ms");
                entryJson.put(scoreEntry.samples, "samples");
                jsonArray.put(entryJson);
            }
            // Version 1 is written, but load does not read or check it.
            jsonObject.put(1, "version");
            jsonObject.put(jsonArray, "entries");
            // write to a temporary file first, then move it into place
            File tmpFile = new File(this.file.getParentFile(), this.file.getName() + ".tmp." + System.nanoTime());
            FilesKt.writeText(tmpFile, jsonObject.formatIndented(0, 0), Charsets.UTF_8);
            // renameTo can fail depending on the platform; the target is then written directly and
            // the temporary file deleted.
            if (!tmpFile.renameTo(this.file)) {
                FilesKt.writeText(this.file, jsonObject.formatIndented(0, 0), Charsets.UTF_8);
                tmpFile.delete();
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
