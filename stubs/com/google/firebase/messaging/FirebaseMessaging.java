// Stand-in for Firebase Cloud Messaging: its servers and Google Play services can't be had here.
// It keeps the topics subscribed on this device and refuses a blank topic name.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        boolean valid = topic != null && !topic.trim().isEmpty();
        if (valid) {
            topics.add(topic);
        }
        return new Task<>(valid);
    }

    /**
     * Firebase's class has no such getter; tests read the topics here.
     */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
