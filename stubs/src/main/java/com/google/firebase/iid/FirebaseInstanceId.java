// Stand-in for Firebase's FirebaseInstanceId: a local random token, kept in the app's preferences, in place of one issued by Google.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Null until FirebaseApp.initializeApp has run. */
    public synchronized String getToken() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) return null;
        SharedPreferences preferences = app.getApplicationContext().getSharedPreferences("firebase_instance_id", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
