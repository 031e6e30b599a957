// Stand-in for the Wear Companion Library's list activity (obfuscated com.google.devrel.wcl.widgets.list.e, not served): shows the list that h() configures and hands the picked item to a(index, item).
package com.google.devrel.wcl.widgets.list;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class e extends Activity {

    /** The list to show. */
    public abstract h h();

    /** The item at index was picked. */
    public abstract void a(int index, String item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final h config = h();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.BLACK);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        if (config.header != null) {
            TextView header = new TextView(this);
            header.setText(config.header);
            header.setTextColor(Color.LTGRAY);
            header.setGravity(Gravity.CENTER);
            header.setPadding(padding, padding, padding, padding);
            list.addView(header);
        }

        for (int i = 0; i < config.items.length; i++) {
            final int index = i;
            TextView row = new TextView(this);
            row.setText(config.items[i]);
            row.setTextColor(Color.WHITE);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            if (config.icons != null && i < config.icons.length) {
                row.setCompoundDrawablesWithIntrinsicBounds(config.icons[i], 0, 0, 0);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a(index, config.items[index]);
                    if (config.finishOnSelect) {
                        finish();
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
