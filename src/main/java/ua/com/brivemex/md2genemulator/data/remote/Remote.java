/*
 * loadResources runs the whole exchange synchronously: one fetch of the resource list, then one
 * fetch per listed item in order. Each item is saved before the next one starts. A failed fetch or
 * parse throws and ends the loop, so earlier items keep their new text while later ones keep their
 * old text.
 */
package ua.com.brivemex.md2genemulator.data.remote;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.data.metadata.GameCatalog;
import ua.com.brivemex.md2genemulator.data.metadata.RetargetObject;
import ua.com.brivemex.md2genemulator.utils.java.FileUtils;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * Fetches the resource info from BuildHelper.DEFAULT_RES_INFO_URL, then each resource it lists,
 * and stores each resource's text in Prefs under its tag. Links inside the retargeting object and
 * the games catalog are resolved against the address they came from.
 */
public final class Remote {

    /**
     * Tags under which resource texts are stored in Prefs. A listed item whose tag matches none of
     * these is still saved exactly as fetched.
     */
    public enum Res {
        ADS("ads"),
        RETARGETING("retargeting"),
        GAMES("games");

        public final String tag;

        Res(String tag) {
            this.tag = tag;
        }
    }

    private Remote() {
    }

    /**
     * Blocking: call it off the main thread. Nothing is stored unless the resource info loads.
     */
    public static void loadResources() throws IOException {
        URL resInfoUrl = new URL(BuildHelper.DEFAULT_RES_INFO_URL);
        Gson gson = new Gson();
        ResInfo resInfo = gson.fromJson(fetch(resInfoUrl), ResInfo.class);
        if (resInfo == null || resInfo.resources == null) {
            throw new IOException("Empty resource info: " + resInfoUrl);
        }
        for (ResInfo.Item item : resInfo.resources) {
            // Relative item paths resolve against the resource info address, so a bare file name
            // becomes a sibling of that file, while an absolute address stays as it is.
            URL url = new URL(resInfoUrl, item.url);
            String text = fetch(url);
            // A blank retargeting text is stored unchanged, without parsing.
            if (Res.RETARGETING.tag.equals(item.tag) && !text.trim().isEmpty()) {
                RetargetObject retarget = gson.fromJson(text, RetargetObject.class);
                // An empty url stays empty rather than being resolved to the resource's own
                // address.
                if (!retarget.getUrl().isEmpty()) {
                    retarget.setUrl(new URL(url, retarget.getUrl()).toString());
                }
                text = gson.toJson(retarget);
            } else if (Res.GAMES.tag.equals(item.tag)) {
                GameCatalog catalog = gson.fromJson(text, GameCatalog.class);
                for (GameCatalog.Game game : catalog.games) {
                    // Resolved against the catalog's own address, so GamesDataManager later stores
                    // absolute links.
                    game.rom = new URL(url, game.rom).toString();
                    if (game.cover != null) game.cover = new URL(url, game.cover).toString();
                }
                text = gson.toJson(catalog);
            }
            Prefs.getInstance().saveString(text, item.tag);
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Ten-second limits on connecting and on each read make a stalled server end in an
        // exception instead of blocking forever.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            // Any status other than 200 throws, other 2xx codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return FileUtils.readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static class ResInfo {
        List<Item> resources;

        static class Item {
            String tag;
            String url;
        }
    }
}
