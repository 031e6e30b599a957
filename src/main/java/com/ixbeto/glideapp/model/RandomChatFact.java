/*
 * Builds a chat fun fact about a user, picking at random between a weekday and a random stored
 * message, both read from the local database. The result is formatted into a string resource with
 * the user's first name, and the empty string means no fact was found.
 */
package com.ixbeto.glideapp.model;

import android.text.TextUtils;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class RandomChatFact extends FunFact {

    private final GlideUser user;

    public RandomChatFact(String username, GlideUser user) {
        super(username);
        this.user = user;
    }

    @Override
    public String describe() {
        String userFirstName = user.getDisplayFirstName(GlideApplication.context);


        String message;
        boolean getDayOfConvo = Utils.random.nextBoolean();
        if (getDayOfConvo) {
            int dayInt = Diablo1DatabaseHelper.getInstance().getWeekdayIndex(text);

            if(dayInt==-1)
                return "";

            // getWeekdays() is indexed by Calendar day constants, 1 for Sunday through 7, with
            // element 0 empty, so the returned index is used directly.
            String[] weekDays = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
            String day  = weekDays[dayInt];

            message = GlideApplication.context.getString(R.string.sidebar_funfacts_card_6,userFirstName,day);
        }
        else{
            String messageBody = Diablo1DatabaseHelper.getInstance().getRandomMessage(text);

            if(TextUtils.isEmpty(messageBody)){
                return "";
            }

            message = GlideApplication.context.getString(R.string.sidebar_funfacts_card_5,userFirstName,messageBody);
        }
        return message;
    }
}
