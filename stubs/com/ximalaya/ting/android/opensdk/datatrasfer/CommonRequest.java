/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: it serves the small catalogue in catalogue.json beside this class, with a cover picture for each radio and album (cover_<id>.png, one plain colour each), in pages of ten, answering on the main thread. */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioListById;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CommonRequest {
    private static final int PAGE_SIZE = 10;
    private static final Gson gson = new Gson();
    private static JsonObject catalogue;

    private static synchronized JsonObject catalogue() throws Exception {
        if (catalogue == null) {
            try (Reader reader = new InputStreamReader(CommonRequest.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
                catalogue = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Each radio and album has its cover beside the catalogue: a plain colour of its own.
            for (String kind : new String[]{"radios", "albums"}) {
                for (JsonElement item : catalogue.getAsJsonArray(kind)) {
                    JsonObject entry = item.getAsJsonObject();
                    String cover = CommonRequest.class.getResource("cover_" + entry.get(entry.has("dataId") ? "dataId" : "id").getAsString() + ".png").toString();
                    entry.addProperty("coverUrlSmall", cover);
                    entry.addProperty("coverUrlLarge", cover);
                }
            }
        }
        return catalogue;
    }

    private static <T> void answer(final Callable<T> query, final IDataCallBack<T> callback) {
        // The query runs inside the posted task, so the first reading of catalogue.json and every
        // search happen on the main thread here; the real SDK fetches off the main thread and
        // posts only the answer back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = query.call();
                } catch (Exception e) {
                    // Every failure, such as a page that is not a number or a missing "ids", comes
                    // back as code 400 with the exception's message, whatever went wrong.
                    callback.onError(400, String.valueOf(e.getMessage()));
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    /** Fills the paging fields of a list answer with the given page of items, named by key. */
    private static JsonObject page(List<JsonElement> items, String key, Map<String, String> params) {
        // Pages always hold ten items here and any "count" parameter is ignored, while the real
        // service takes the page size from "count".
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        JsonArray chosen = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            chosen.add(items.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add(key, chosen);
        answer.addProperty("currentPage", page);
        answer.addProperty("totalPage", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        answer.addProperty("totalCount", items.size());
        return answer;
    }

    private static List<JsonElement> tracksOf(String albumId) throws Exception {
        List<JsonElement> tracks = new ArrayList<>();
        for (JsonElement track : catalogue().getAsJsonArray("tracks")) {
            if (track.getAsJsonObject().getAsJsonObject("album").get("albumId").getAsString().equals(albumId)) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /** Tracks of "album_id" in catalogue order, or reversed for sort "desc". */
    public static void getTracks(final Map<String, String> params, IDataCallBack<TrackList> callback) {
        answer(new Callable<TrackList>() {
            @Override
            public TrackList call() throws Exception {
                String albumId = params.get("album_id");
                List<JsonElement> tracks = tracksOf(albumId);
                if ("desc".equals(params.get("sort"))) {
                    Collections.reverse(tracks);
                }
                JsonObject answer = page(tracks, "tracks", params);
                for (JsonElement album : catalogue().getAsJsonArray("albums")) {
                    if (album.getAsJsonObject().get("id").getAsString().equals(albumId)) {
                        answer.add("albumTitle", album.getAsJsonObject().get("albumTitle"));
                        answer.add("categoryId", album.getAsJsonObject().get("categoryId"));
                    }
                }
                return gson.fromJson(answer, TrackList.class);
            }
        }, callback);
    }

    /** Albums of "category_id" that carry "tag_name" (any album of the category when no tag is given). */
    public static void getAlbumList(final Map<String, String> params, IDataCallBack<AlbumList> callback) {
        answer(new Callable<AlbumList>() {
            @Override
            public AlbumList call() throws Exception {
                String tag = params.get("tag_name");
                List<JsonElement> albums = new ArrayList<>();
                for (JsonElement element : catalogue().getAsJsonArray("albums")) {
                    JsonObject album = element.getAsJsonObject();
                    if (album.get("categoryId").getAsString().equals(params.get("category_id"))
                            && (tag == null || album.getAsJsonArray("tagNames").contains(new JsonPrimitive(tag)))) {
                        album = album.deepCopy();
                        album.addProperty("includeTrackCount", tracksOf(album.get("id").getAsString()).size());
                        albums.add(album);
                    }
                }
                JsonObject answer = page(albums, "albums", params);
                answer.addProperty("categoryId", params.get("category_id"));
                answer.addProperty("tagName", tag);
                return gson.fromJson(answer, AlbumList.class);
            }
        }, callback);
    }

    /** The radios named in the comma-separated "ids", in that order; unknown ids are left out. */
    public static void getRadiosByIds(final Map<String, String> params, IDataCallBack<RadioListById> callback) {
        answer(new Callable<RadioListById>() {
            @Override
            public RadioListById call() throws Exception {
                JsonArray radios = new JsonArray();
                for (String id : params.get("ids").split(",")) {
                    for (JsonElement radio : catalogue().getAsJsonArray("radios")) {
                        if (radio.getAsJsonObject().get("dataId").getAsString().equals(id.trim())) {
                            radios.add(radio);
                        }
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("radios", radios);
                return gson.fromJson(answer, RadioListById.class);
            }
        }, callback);
    }
}
