/*
 * Builds one card of a discover deck as a fragment, in one of four forms chosen by cardType: an
 * info card, an ad card, a user card or a fallback spinner card. newInstance copies the card
 * object's data into fields, and onCreateView inflates and fills the layout for that type.
 * onResume then loads the user avatar and wires the click targets, so it relies on the views that
 * onCreateView looked up. Clicks first refresh the user's cached database record and then pass to
 * the listener given to newInstance. showAd, detachAdTouches and removeAddedViews let AdsManager
 * fill the ad containers and clear them again.
 */
package com.ixbeto.glideapp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AdsManager;
import com.ixbeto.glideapp.managers.GlideLocationManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.DiscoverCardObject;
import com.ixbeto.glideapp.ui.DelayedTouchesLinearLayout;
import com.ixbeto.glideapp.ui.FillImageView;
import com.ixbeto.glideapp.ui.SpannableTextView;

import java.util.Calendar;

/**
 * Shared click handler for the card's own buttons, which are tagged with the user id before being
 * forwarded.
 */
public class DiscoverCardFragment extends Fragment   implements View.OnClickListener
{

    private FillImageView fillImageView;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Starts as 2, which falls to the default (spinner) branches, so a card built from a null
     * object or an unusable user object shows the spinner layout.
     */
    public int cardType = 2;
    private DelayedTouchesLinearLayout touchLayout;
    LinearLayout adContainer;

    private String name = "";
    /**
     * Compared only with 'm'; any other value, including the unset char 0, is shown and saved as
     * female.
     */
    private char gender;
    private String userId = null;
    /**
     * Holds the card user's age, copied from getAge(); it is shown only when greater than zero.
     */
    private int count = 0;
    /**
     * The card user's location; the device location is read separately when the view is built.
     */
    private Location location = null;
    private Calendar date = null;
    private ImageView adImageView;
    String imageUrl = null;
    private AdsManager adsManager = null;
    /**
     * Static, so one value is shared by every card instance; onCreateView reads both when choosing
     * whether to show a distance.
     */
    public static boolean hasFineLocation = false;
    public static boolean hasCoarseLocation = false;



    /**
     * Receives forwarded clicks; for spinner cards onResume casts it to
     * GladosDiscoverMainFragment, so for those cards it must be that type or null.
     */
    private View.OnClickListener listener = null;

    /**
     * Creates a card fragment for the given card object.
     *
     * @return new DiscoverCardFragment instance
     */
    public static Fragment newInstance(DiscoverCardObject cardObject,
                                       View.OnClickListener listener, AdsManager adsManager)
    {
        DiscoverCardFragment fragment = new DiscoverCardFragment();
        if (cardObject != null)
        {
            // Only the fields each type needs are copied; for example an ad card (3) gets
            // adsManager but no user data.
            switch (cardObject.getCardType())
            {
                case 3:
                    fragment.adsManager = adsManager;
                    fragment.cardType = cardObject.getCardType();
                    break;
                case 1:
                    // A user card with an empty id keeps cardType 2, so it is built as a spinner
                    // card instead of a user card.
                    if (!TextUtils.isEmpty(cardObject.getGlideId())) {
                        fragment.userId = cardObject.getGlideId();
                        fragment.name = cardObject.getUserName();
                        fragment.gender = cardObject.getGender();
                        fragment.count = cardObject.getAge();
                        fragment.location = cardObject.getLocation();
                        fragment.date = cardObject.getLastSeen();
                        fragment.imageUrl = GlideUser.buildAvatarUrl(
                                cardObject.getGlideId());
                        fragment.cardType = cardObject.getCardType();
                        fragment.adsManager = adsManager;
                    }
                    break;
                default:
                    fragment.cardType = cardObject.getCardType();
                    break;
            }
            // Set for any non-null card object, including one whose user branch was skipped.
            fragment.listener = listener;
        }

        return fragment;
    }


    /**
     * Looked up in onCreateView for user cards and given listeners and tags in onResume, so they
     * stay null for other card types.
     */
    private View badgeView = null;
    private View actionButton = null;
    private View nameView = null;

    private SpannableTextView infoText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View parentView;
        /**
         * Determine the type of card.
         */
        switch (cardType)
        {
            // Each type inflates its own layout, and the second switch below must use the same
            // cases because it looks up views that exist only in that layout.
            case 0:
                parentView = inflater.inflate(R.layout.discover_card_ad_info,
                        container, false);;
                break;
            case 3:
                parentView = inflater.inflate(R.layout.discover_card_ad,
                        container, false);;
                break;
            case 1:
                parentView = inflater.inflate(R.layout.discover_card,
                        container, false);;
                break;
            default:
                parentView = inflater.inflate(R.layout.discover_card_spinner,
                        container, false);;
                break;

        }

        Context context = parentView.getContext();

        /**
         * Set type and text views.
         */
        switch (cardType)
        {
            case 0:
                // This card forwards its button click through onClick, which falls to the default
                // case and reaches the listener without a tag.
                parentView.findViewById(R.id.ad_info_button).setOnClickListener(this);
                ViewGroup infoContainer = (ViewGroup) parentView.findViewById(R.id.ad_info_container);
                TextView infoTextView = (TextView) parentView.findViewById(R.id.ad_info_text);
                // The text depends only on the coarse permission, so a user with fine but not
                // coarse permission sees the not-shared message.
                if (Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    infoTextView.setText(R.string.discover_location_info);
                }
                else
                {
                    infoTextView.setText(R.string.discover_location_not_shared);
                }
                ViewGroup.LayoutParams params = infoContainer.getLayoutParams();
                // The info card is wider than a user card by one action offset on each side, and
                // 1.3 times as tall as it is wide; with a 960 px card and a 16 px offset, width is
                // 992 and height is (int) 1289.6 = 1289.
                params.width = getCardSize().x + 2 * (getResources().getDimensionPixelSize(
                        R.dimen.discover_action_offset));
                params.height = (int) (params.width * 1.3);
                break;
            case 3:
                touchLayout = parentView.findViewById(R.id.discover_card_content_layout_outer);
                break;
            case 1:
                String distance;
                // Shadows the location field; this is the device location, and the field is
                // referred to as this.location in the lines below.
                Location location = GlideLocationManager.getInstance().getLocation();
                if (this.location == null || location == null || hasCoarseLocation && hasFineLocation)
                {
                    distance = (String) getResources().getText(R.string.no_location_placeholder);
                } else
                {
                    // distanceTo returns meters; for example 3218.68 m gives 3218.68 / 1609.34 =
                    // 2.00 miles, or 3.22 km in metric.
                    float distanceInMeters = location.distanceTo(this.location);
                    if (GlideApplication.useImperialUnits())
                    {
                        double distanceInMiles = distanceInMeters / 1609.34;
                        if (distanceInMiles <= 0)
                        {
                            distance = (String) getResources().getText(R.string.card_distance_less_than_mile);
                        } else
                        {
                            // String.format uses the default locale, so the decimal separator
                            // follows the device settings, such as "2,00" in some locales.
                            String sDistanceInMiles = String.format("%.2f", distanceInMiles);
                            distance = getResources().getString(R.string.card_distance, sDistanceInMiles);
                        }
                    } else
                    {
                        double distanceInKiloMeters = distanceInMeters / 1000.0;
                        if (distanceInKiloMeters <= 0)
                        {
                            distance = (String) getResources().getText(R.string.card_distance_less_than_mile);
                        } else
                        {
                            String sDistanceInKilometers = String.format("%.2f", distanceInKiloMeters);
                            distance = getResources().getString(R.string.card_distance, sDistanceInKilometers);
                        }
                    }
                }
                String gen;

                // The label becomes, for example, "male, 27" when the age is 27, or just "female"
                // when the age is 0.
                if (gender== 'm')
                {

                    gen = (String) getResources().getText(R.string.male);
                }
                else
                {
                    gen = (String) getResources().getText(R.string.female);
                }

                if (count > 0)
                    gen = gen + ", " + String.valueOf(count);


                String seen;
                // Without a last-seen date a fixed string is used; otherwise a relative time span
                // built by Utils from the timestamp becomes the line.
                if (date == null)
                {
                    seen = getResources().getString(R.string.card_last_seen_no_ts);
                } else
                {

                    CharSequence time = Utils.getRelativeTimeSpan(date.getTimeInMillis(), 0L, 16384);
                    seen = "" + time;
                }

                // Joins distance, gender/age and last-seen with line breaks and drops empty parts,
                // so no blank lines appear; the last part has no trailing newline.
                String text = ""
                        + (TextUtils.isEmpty(distance) ? "" : distance + "\n") + (TextUtils.isEmpty(gen) ? "" : gen + "\n") + (TextUtils.isEmpty(seen) ? "" : seen);


                infoText = (SpannableTextView) parentView
                        .findViewById(R.id.discover_card_text_info);

                ImageView imageView = (ImageView) parentView.findViewById(R.id.discover_card_avatar_placeholder);

                ViewGroup.LayoutParams params1 = imageView.getLayoutParams();
                Point size = getCardSize();

                // The avatar is sized to the square from getCardSize, so it matches the card in
                // portrait, landscape and on tablets.
                params1.height = size.y;
                params1.width = size.x;
                imageView.setLayoutParams(params1);

                // Kept so setCardImage can place the bitmap loaded in onResume.
                adImageView = imageView;

                fillImageView = (FillImageView) parentView.findViewById(R.id.discover_action_fill_button);

                // A user already marked filled shows the filled state and takes no clicks;
                // otherwise clicks go to onClick, which sets the fill and then disables it.
                if (GladosDiscoverMainFragment.isUserFilled(userId))
                {
                    /** If view has already been filled, disable clicks */
                    fillImageView.setFill(true);
                    fillImageView.setClickable(false);
                } else
                {
                    fillImageView.setOnClickListener(this);
                }
                badgeView = (ImageView) parentView.findViewById(R.id.discover_action_hide);
                actionButton = (ImageView) parentView.findViewById(R.id.discover_action_chat);
                nameView = (TextView) parentView.findViewById(R.id.discover_info_name);

                // Clears earlier pieces so the name and details are not appended twice when the
                // view is built again.
                infoText.reset();
                // A name longer than 20 characters is cut to its first 19 plus "...", giving 22
                // characters. For example, a 25-character name becomes 19 characters followed by
                // "...". Only the displayed text is shortened; the field keeps the full
                // name.
                String shownName = name;
                if (name.length() > 20)
                {
                    shownName = name.substring(0, 19) + "...";
                }
                SpannableTextView.Piece.Builder pieceBuilder;

                /**
                 * Set the name string.
                 */
                String b;
                b = shownName + "\n";

                // The name is the first piece, white at 16 dp and ending in a newline, so the
                // detail text starts on the next line.
                pieceBuilder = new SpannableTextView.Piece.Builder(b);
                pieceBuilder.textColor(context.getResources().getColor(R.color.white));
                pieceBuilder.textSize(Utils.dpToPxInt(16));
                infoText.addPiece(new SpannableTextView.Piece(pieceBuilder));

                // The detail lines form the second piece, in a lighter colour and smaller at 13
                // dp.
                pieceBuilder = new SpannableTextView.Piece.Builder(text);
                pieceBuilder.textColor(context.getResources().getColor(R.color.white_smoke));
                pieceBuilder.textSize(Utils.dpToPxInt(13));

                infoText.addPiece(new SpannableTextView.Piece(pieceBuilder));

                infoText.display();
                break;
            default:
                // Spinner layout views, used by onResume to show loading or empty state.
                statusText = (TextView) parentView.findViewById(2131296516);
                progressBar = (ProgressBar) parentView.findViewById(2131296836);
                break;
        }

        return parentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Runs after the superclass so ad views added into the containers are taken out when this
        // card's view goes away.
        removeAddedViews();
    }


    public void showAd(@Nullable View parent)
    {

        // Returns before the view is created or after it is destroyed, because the containers are
        // looked up in it.
        View view = getView();
        if (view == null)
        {
            return;
        }

        Point size = getCardSize();

        // No banner for premium users, for cards narrower than 250 dp, or when the
        // showDiscoverBannerAd setting is false (it defaults to true).
        if (PremiumManager.getInstance().isPremium()
                || (Utils.pxToDp(size.x) < 250)
                || !SystemInfo.getBoolean("showDiscoverBannerAd", true)
                || PremiumManager.getInstance().isPremium()
                )
        {
            return;
        }

        // This local is the outer container that is made visible; the field set next is the inner
        // one that AdsManager fills and removeAddedViews later clears.
        LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.discover_ad_container);
        adContainer.setVisibility(View.VISIBLE);

        this.adContainer = (LinearLayout) view.findViewById(R.id.android_ads_container);


        // adsManager is set by newInstance only for ad cards and for user cards with a non-empty
        // id.
        adsManager.populateAd(this.adContainer);
    }


    static void setCardImage(DiscoverCardFragment card, Bitmap bitmap)
    {

        // Returns when the image arrives after the activity has gone or is finishing, so no view
        // of a closing screen is updated.
        if (card.getActivity() == null || card.getActivity().isFinishing())
        {
            return;
        }
        // Returns only when the fragment is both not visible and not added; an added but hidden
        // card still gets its image.
        if ((!card.isVisible()) && !card.isAdded())
        {
            return;
        }

        ImageView imageView = card.adImageView;


        // A null bitmap, as in the error callback, leaves the current image in place.
        if (imageView != null && bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
    }


    public void detachAdTouches()
    {
        // touchLayout is looked up only for ad cards (type 3), so this returns for every other
        // type.
        if (touchLayout == null)
        {
            return;
        }

        // Hands the ad card's content layout to AdsManager, which decides what ad to put in it.
        adsManager.populateNativeOrInterstitial(touchLayout);
    }

    public static Point getCardSize()
    {
        int[] size = Utils.getScreenSize();
        int height = size[1];
        int width = size[0];

        // The card is a square whose side comes from the screen height: 90% normally, 75% for
        // screens at most 800 px wide. For example, 1080x1920 gives 1728 and 720x1280 gives 960.
        int dimen = (int) (height * 0.9);

        if (width <= 800)
        {
            dimen = (int) (height * 0.75);
        }

        // On tablets a fixed dimension minus one action offset on each side replaces the
        // height-based size.
        if (GlideApplication.isTablet())
        {
            dimen = GlideApplication.instance.getResources().getDimensionPixelSize(R.dimen.discover_card_size_tablet) - 2 * GlideApplication.instance
                    .getResources().getDimensionPixelSize(R.dimen.discover_action_offset);
        }

        // Checked last, so landscape overrides both rules above; a 1920 px wide landscape screen
        // gives (int) (1920 * 0.675) = 1296.
        if (GlideApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            dimen = (int) (width * 0.675);
        }

        // Both sides are the same value, so callers treat the card as a square.
        return new Point(dimen, dimen);
    }

    /**
     * Removes the views that were added to the ad container layouts.
     */
    public void removeAddedViews()
    {
        if (touchLayout != null)
        {
            // Only children with id 2017 are removed here, and only children with id 1983 from
            // adContainer below; other children stay.
            int count = touchLayout.getChildCount();

            for (int i = 0; i < count; i++)
            {
                View view = touchLayout.getChildAt(i);
                if (view != null && view.getId() == 2017)
                {
                    touchLayout.removeView(view);
                }
            }
        }

        if (adContainer != null)
        {
            int count = adContainer.getChildCount();

            for (int i = 0; i < count; i++)
            {
                View view = adContainer.getChildAt(i);
                if (view != null && view.getId() == 1983)
                {
                    adContainer.removeView(view);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {


        // Runs for every click, before the view id is checked, and only when the user already
        // exists in the local database.
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        if (user != null)
        {

            user.setNameFirst(name.trim());
            user.setPicUrl(GlideUser.buildAvatarUrl(userId));
            // Gender is stored as 0 for 'm' and 1 for anything else, matching how onCreateView
            // picks the label.
            user.setGender(gender == 'm' ? (short) 0 : (short) 1);
            user.updateIdentifierType(15);
            user.setStatus(Diablo1DatabaseHelper.Status.COMPLETE);
            Diablo1DatabaseHelper.getInstance().updateUser(user, false);
        }
        switch (v.getId())
        {
            case R.id.discover_action_fill_button:
                if (!GlideApplication.isActionBlocked && !TextUtils.isEmpty(userId))
                {
                    /** Set userId on tag */
                    v.setTag(userId);
                    // The fill animates and then takes no more clicks, so one card sends at most
                    // one fill action to the listener.
                    fillImageView.animateToState(0);
                    fillImageView.setClickable(false);
                    if (listener != null)
                    {
                        listener.onClick(v);
                    }
                }
                break;
            case R.id.discover_action_hide:
                // Same guard as the fill button: nothing is forwarded while actions are blocked or
                // when the card has no user id.
                if (!GlideApplication.isActionBlocked && !TextUtils.isEmpty(userId))
                {
                    /** Set userId on tag */
                    v.setTag(userId);
                    if (listener != null)
                    {
                        listener.onClick(v);
                    }
                }
                break;
            default:
                // Other views, such as the chat button and name, forward without the tag being
                // changed here; their tags are set in onResume.
                if (listener != null)
                {
                    listener.onClick(v);
                }

        }
    }



    @Override
    public void onResume()
    {
        super.onResume();

        View parentView = getView();

        switch (cardType)
        {
            case 3:
                break;
            case 0:
                break;
            case 1:
                // Requests the avatar at most 200x200 px; Volley can call onResponse at once with
                // a null bitmap before the real one, and setCardImage ignores that null.
                GlideVolleyServer.getInstance().getImageLoader().get(imageUrl,
                        new ImageLoader.ImageListener()
                        {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                            {
                                setCardImage(DiscoverCardFragment.this, response.getBitmap());
                            }

                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Log.println(Log.WARN, "DiscoverCardFragment",
                                        "onErrorResponse(), - failed to load image, url = " + imageUrl);
                                // Passing null keeps the placeholder image shown.
                                setCardImage(DiscoverCardFragment.this, null);
                            }
                        }, 200, 200);
                // Listeners are set on each resume; setOnClickListener replaces the previous one,
                // so they do not stack.
                badgeView.setOnClickListener(this);
                actionButton.setOnClickListener(this);
                actionButton.setTag(R.id.discover_card_chat_button_id, userId);
                if (!TextUtils.isEmpty(name))
                {
                    actionButton.setTag(R.id.discover_card_chat_button_name, name);
                }
                nameView.setOnClickListener(this);
                nameView.setTag(userId);
                // The card's root view carries the user id in its tag, like the name view.
                parentView.setTag(userId);
                break;
            default:
                // The listener reports whether more cards are loading: loading shows the progress
                // bar, otherwise the "no more people" message is shown and the bar is hidden.
                if (listener != null && ((GladosDiscoverMainFragment) listener).isLoading())
                {
                    statusText.setText(R.string.loading);
                    progressBar.setVisibility(View.VISIBLE);
                } else
                {
                    statusText.setText(R.string.no_more_people_title);
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }

    }
}
