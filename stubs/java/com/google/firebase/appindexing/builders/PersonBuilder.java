// Stand-in for Firebase App Indexing (on-device search, not served): a person item.
package com.google.firebase.appindexing.builders;

public final class PersonBuilder extends IndexableBuilder<PersonBuilder> {

    PersonBuilder() {
        super("Person");
    }

    public PersonBuilder setTelephone(String telephone) {
        return put("telephone", telephone);
    }
}
