/*
 * Shows a premium upgrade screen whose title and button text depend on whether the free trial is
 * still unused. onViewCreated picks those texts, sets up the optional toolbar's back arrow, and
 * builds two feature descriptions, each with a bold headline over plain body text. The fragment is
 * its own click listener for the upgrade button. A click starts the subscription purchase, pops
 * this screen off the back stack, and logs that premium was opened. The back arrow only pops the
 * back stack.
 */
package com.ixbeto.glideapp.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.PremiumManager;

public class TryPremiumFragment extends Fragment implements View.OnClickListener
{

  /**
   * Builds "title\nbody" with only the title in bold. The span is set before the newline and body
   * are appended, so it covers characters 0 to title length. For example, "Calls" and "Free" give
   * "Calls\nFree" with bold on characters 0 to 5.
   */
  private Spanned boldTitleWithBody(String title, String body)
  {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    final StyleSpan bss = new StyleSpan(Typeface.BOLD);
    sb.append(title);
    sb.setSpan(bss, 0, sb.length(), 0);
    sb.append("\n");
    sb.append(body);
    return sb;
  }
  @Override
  public void onClick(View view)
  {
    // Only the upgrade button id is handled; a click from any other view falls through the switch
    // and does nothing.
    ArrayMap<String, Object> logData = new ArrayMap<>();
    switch (view.getId())
    {
      case R.id.TryPremiumButton:
        // The purchase is started with the activity before this fragment pops itself, so the
        // activity is still available for the call.
        PremiumManager.getInstance().startSubscriptionPurchase(getActivity());
        getActivity().getSupportFragmentManager().popBackStack();
        // The event carries platformType 1 and action -1.
        logData.put("platformType", 1);
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_701000_USER_OPENED_PREMIUM, -1, logData);
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_try_premium, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    TextView premiumTitle = (TextView) view.findViewById(R.id.premiumTitle);
    // isTrialUnused is asked once here for the title and again below for the button, so both texts
    // follow the same trial state only if it does not change in between.
    if (PremiumManager.getInstance().isTrialUnused())
    {
      premiumTitle.setText(R.string.upgrade_trial);
    } else
    {
      premiumTitle.setText(R.string.upgrade_no_trial);
    }

    TextView tryPremiumButtonText = (TextView) view.findViewById(R.id.TryPremiumButton);
    // This click registration is what routes button taps into onClick above.
    tryPremiumButtonText.setOnClickListener(this);
    if (PremiumManager.getInstance().isTrialUnused())
    {
      tryPremiumButtonText.setText(R.string.start_7_day_trial);
    } else
    {
      tryPremiumButtonText.setText(R.string.btn_upgrade_plus);
    }

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.AddContacts_toolbar);
    // A layout without this toolbar is tolerated; the screen then has no back arrow of its own.
    if (toolbar != null)
    {
      toolbar.setTitle(R.string.premium);
      toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_white_24dp, null));
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          getActivity().getSupportFragmentManager().popBackStack();
        }
      });
    }
    TextView call_desc = (TextView) view.findViewById(R.id.call_text);
    call_desc.setText(boldTitleWithBody(getString(R.string.calls_headline), getString(R.string.calls_desc)));
    TextView desk_desc = (TextView) view.findViewById(R.id.desktop_text);
    desk_desc.setText(boldTitleWithBody(getString(R.string.desktop_headline), getString(R.string.desktop_desc)));
  }
}
