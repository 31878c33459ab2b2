package com.lordeno.v3;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The saved favourite channels, servers included (they are played from the favourites screen),
 * keyed by ChannelItem.getFavoriteKey() and kept in saving order in one file.
 */
public final class FavoritesStore {

    private static final String FILE_NAME = "castx_favorites.bin";

    private FavoritesStore() {
    }

    public static synchronized List<ChannelItem> read(Context context) {
        return new ArrayList<>(load(context).values());
    }

    /**
     * Adds the channel when it is absent and removes it when present; returns whether it is saved
     * after the call.
     */
    public static synchronized boolean toggle(Context context, ChannelItem item) {
        LinkedHashMap<String, ChannelItem> favorites = load(context);
        String key = item.getFavoriteKey();
        boolean saved = favorites.remove(key) == null;
        if (saved) {
            favorites.put(key, item);
        }
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            output.writeObject(favorites);
        } catch (Exception ignored) {
            return !saved;
        }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, ChannelItem> load(Context context) {
        File file = file(context);
        if (file.exists()) {
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                return (LinkedHashMap<String, ChannelItem>) input.readObject();
            } catch (Exception ignored) {
                // An unreadable file counts as no favourites.
            }
        }
        return new LinkedHashMap<>();
    }

    private static File file(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }
}
