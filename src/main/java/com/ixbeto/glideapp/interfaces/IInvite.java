/*
 * Declares callbacks for a tapped contact card and for sending an invite to a phone number.
 */
package com.ixbeto.glideapp.interfaces;

import android.view.View;

import com.ixbeto.glideapp.model.ContactGrouped;

public interface IInvite {

  void onContactClicked(View card, ContactGrouped contact);

  void sendInvite(String number);
}
