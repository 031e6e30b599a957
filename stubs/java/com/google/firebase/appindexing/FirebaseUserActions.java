// Stand-in for Firebase App Indexing user actions (on-device search, not served): started actions are kept in memory until they end.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {

    private static FirebaseUserActions instance;

    private final List<Action> ongoing = new ArrayList<>();

    private FirebaseUserActions() {
    }

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        ongoing.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        for (int i = 0; i < ongoing.size(); i++) {
            Action started = ongoing.get(i);
            if (started.getType().equals(action.getType()) && started.getUrl().equals(action.getUrl())) {
                ongoing.remove(i);
                return Tasks.forResult(null);
            }
        }
        return Tasks.forException(new IllegalStateException("the action was not started: " + action));
    }
}
