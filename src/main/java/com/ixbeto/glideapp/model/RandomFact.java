/*
 * Returns a fun fact picked uniformly at random from a string-array resource that each instance
 * loads once, after the superclass constructor has run.
 */
package com.ixbeto.glideapp.model;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

public class RandomFact extends FunFact {

    public RandomFact(String username) {
        super(username);
    }

    final String[] facts =  GlideApplication.context.getResources().getStringArray(R.array.random_fact_timezone);

    @Override
    public String describe() {
        int index = Utils.random.nextInt(facts.length);
        String msg = facts[index];

        return msg;
    }
}
