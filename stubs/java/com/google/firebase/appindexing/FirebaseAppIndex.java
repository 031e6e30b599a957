// Stand-in for Firebase App Indexing (on-device search, not served): the index is kept in memory for the life of the process, keyed by item URL.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    private final Map<String, Indexable> index = new LinkedHashMap<>();

    private FirebaseAppIndex() {
    }

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            if (indexable == null || indexable.getUrl() == null) {
                return Tasks.forException(new IllegalArgumentException("an indexable needs a URL"));
            }
        }
        for (Indexable indexable : indexables) {
            index.put(indexable.getUrl(), indexable);
        }
        return Tasks.forResult(null);
    }

    /** What the index holds now, in the order it was first put in (what the phone's search would find). */
    public synchronized List<Indexable> indexed() {
        return new ArrayList<>(index.values());
    }
}
