/*
 * Moves cookies kept as JSON in an older preferences file into the app's HTTP cookie store, and
 * does nothing once a done flag is stored. migrate opens the preferences into the shared static
 * fields, reads the URI list and then the cookie list, clears the store and adds every cookie
 * under every URI. Both readers parse the same stored string again, an object with a URI array and
 * an object that maps cookie names to arrays of value, version and optional max age. Parse errors
 * are printed and give an empty or partial list instead of stopping the migration.
 */
package ru.brinetia.ktotam.app.migrator;

import android.content.Context;
import android.content.SharedPreferences;

import com.sup.dev.android.app.SupAndroid;
import com.sup.dev.android.libs.http.ToolsHttpCookieAndroid;
import com.sup.dev.android.tools.ToolsStorage;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigratorHttpCookies {
    private static final String APP_PREFERENCES = "ktotam_preferences";
    private static final String COOKIES_URI = "cookies_uri";
    private static final String COOKIES = "cookies";
    private static final String COOKIES_DATA = "cookies_data";
    protected static SharedPreferences sharedPreferences;
    protected static SharedPreferences.Editor editor;

    private JSONArray cookiesJsonArr = new JSONArray();
    private JSONObject cookiesRootJsonObj = new JSONObject();
    private JSONObject cookiesJsonObj = new JSONObject();

    private MigratorHttpCookies(){

    }

    public static void migrate() {
        // The flag is written only after all cookies are added, so an exception thrown midway
        // leaves it unset and the next call runs the migration again.
        if (ToolsStorage.INSTANCE.getBoolean("CookiesMigrator_done", false)) return;

        Context context = SupAndroid.INSTANCE.getAppContext();
        // getURIs and getCookiesFromSharedPrefs read these static fields, so the fields must be
        // set before either reader is called.
        sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        MigratorHttpCookies migrator = new MigratorHttpCookies();
        List<URI> uris = migrator.getURIs();

        // The store is cleared even when no URIs or cookies were found, so any cookies it held
        // before are dropped on the first run.
        ToolsHttpCookieAndroid.INSTANCE.getStore().removeAll();

        for (URI uri:uris) {
            // The cookie list is parsed again from preferences on each URI pass, and every cookie
            // goes under every URI, e.g. 2 URIs and 3 cookies give 6 add calls.
            for (HttpCookie cookie : migrator.getCookiesFromSharedPrefs()) {
                ToolsHttpCookieAndroid.INSTANCE.getStore().add(uri, cookie);
            }
        }

        ToolsStorage.INSTANCE.put("CookiesMigrator_done", true);
    }

    /**
     * Returns the URIs from the cookies_uri array. An absent key gives an empty list, while a
     * JSONException, such as a missing array, is printed and the URIs added before it are kept.
     */
    public List<URI> getURIs(){
        List<URI> cookiesUri = new ArrayList<>();

        try {
            if (sharedPreferences.contains(COOKIES_DATA)) {
                cookiesRootJsonObj = new JSONObject(sharedPreferences.getString(COOKIES_DATA, ""));
                JSONArray cookiesUriJsonArr = cookiesRootJsonObj.getJSONArray(COOKIES_URI);
                if (cookiesUriJsonArr.length() > 0) {
                    for (int i = 0; i < cookiesUriJsonArr.length(); i++) {
                        cookiesUri.add(URI.create(cookiesUriJsonArr.getString(i)));
                    }
                }
            }
        } catch (JSONException ex){
            ex.printStackTrace();
        }

        return cookiesUri;
    }

    /**
     * Builds one cookie per key of the cookies object, with the key as its name. The value array
     * holds the cookie value, then the version, then an optional max age that defaults to -1.
     */
    private List<HttpCookie> getCookiesFromSharedPrefs(){
        List<HttpCookie> cookies = new ArrayList<>();
        try{
            if (sharedPreferences.contains(COOKIES_DATA)) {
                cookiesRootJsonObj = new JSONObject(sharedPreferences.getString(COOKIES_DATA, ""));
                cookiesJsonObj = cookiesRootJsonObj.getJSONObject(COOKIES);
                if (cookiesJsonObj.length() > 0){
                    Iterator<String> keys = cookiesJsonObj.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        cookiesJsonArr = cookiesJsonObj.getJSONArray(key);

                        // Arrays with fewer than two elements are skipped, e.g. ["abc", 0, 3600]
                        // under key sid yields cookie sid=abc, version 0, max age 3600 seconds.
                        if (cookiesJsonArr.length() > 1){
                            String value = cookiesJsonArr.getString(0);
                            int version = cookiesJsonArr.getInt(1);
                            long maxAge = cookiesJsonArr.optLong(2, -1);

                            HttpCookie cookie = new HttpCookie(key, value);
                            cookie.setVersion(version);
                            cookie.setMaxAge(maxAge);

                            cookies.add(cookie);
                        }
                    }
                }
            }
        } catch (Exception tr){
            // Every exception is caught here, so one malformed entry ends the loop and the cookies
            // built before it are still returned.
            tr.printStackTrace();
        }
        return cookies;
    }


}
