// Stand-in for Firebase Cloud Messaging, a hosted push service that is not rebuilt here: it only
// records each subscribed topic in the log (tag "FirebaseMessaging"); no message is ever pushed.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to topic " + topic);
    }
}
