/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. A real token needs Google Play services
 * and Google's servers, which no machine here has: this one makes a registration token once for the
 * install, keeps it in the app's preferences and hands it back through a real Task.
 */
package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = AppGlobals.getInitialApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
