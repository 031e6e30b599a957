// Stand-in for the Appboy SDK's in-app message type (marketing messages, not served): the message text only.
package com.appboy.models;

public interface IInAppMessage {

    String getMessage();
}
