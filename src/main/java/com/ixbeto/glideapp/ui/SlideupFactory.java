/*
 * Supplies the Appboy SDK with the view for an in-app message: it inflates the slide-up layout and
 * fills its text view with the message body.
 */
package com.ixbeto.glideapp.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.IInAppMessageViewFactory;
import com.ixbeto.glideapp.R;

public class SlideupFactory implements IInAppMessageViewFactory {
  @Override
  public View createInAppMessageView(Activity activity, IInAppMessage inAppMessage) {
      LayoutInflater inflater = activity.getLayoutInflater();
      // With no parent given, layout parameters on the layout's root are not applied here.
      View view = inflater.inflate(R.layout.inapp_slideup, null);
      TextView txtView = (TextView) view.findViewById(R.id.message_text_view);
      txtView.setText(inAppMessage.getMessage());
      return view;
  }
}
