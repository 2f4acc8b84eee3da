/*
 * Builds the ordered list of items to play from the JSON array sent to prepare. Each item's
 * assetId is paired with its url after Cordova's resource API has remapped it. Players then read
 * the items by index and size.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The items to play, in order, each with its URL resolved through Cordova's resource API.
 */
public class MediaItems {
    private final List<MediaItem> items = new ArrayList<>();

    public MediaItems(JSONArray mediaItems, CordovaInterface cordova, CordovaWebView webView) {
        for (int i = 0; i < mediaItems.length(); i++) {
            JSONObject item = mediaItems.optJSONObject(i);
            // Each element must be a JSON object, since optJSONObject gives null otherwise and the
            // call on it throws, so no list is built.
            Uri uri = webView.getResourceApi().remapUri(Uri.parse(item.optString("url")));
            items.add(new MediaItem(item.optString("assetId"), uri));
        }
    }

    public MediaItem get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public static class MediaItem {
        public final String assetId;
        public final Uri uri;

        MediaItem(String assetId, Uri uri) {
            this.assetId = assetId;
            this.uri = uri;
        }
    }
}
