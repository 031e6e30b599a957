/*
 * Base for fun facts: subclasses turn the stored text into a sentence in describe, on a worker
 * thread.
 */
package com.ixbeto.glideapp.model;

import androidx.annotation.WorkerThread;

public abstract class FunFact {
    final String text;

    public FunFact(String text) {
        this.text = text;
    }

    @WorkerThread public abstract String describe();
}
