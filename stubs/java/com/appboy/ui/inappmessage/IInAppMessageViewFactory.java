// Stand-in for the Appboy SDK's in-app message view factory type (not served): builds the view that shows a message.
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.view.View;

import com.appboy.models.IInAppMessage;

public interface IInAppMessageViewFactory {

    View createInAppMessageView(Activity activity, IInAppMessage inAppMessage);
}
