/*
 * Builds an acknowledgements screen from a string array resource that is read as pairs of title
 * and link. Each pair becomes a 44 dp text row followed by a 1 dp separator, and tapping a row
 * opens its link in a Custom Tab whose toolbar uses the bar color. The navigation bar gets the
 * screen title and a single right-side close button that dismisses the fragment. onCreateView only
 * inflates the layout, and onViewCreated fills it in.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSAcknowledgementsFragment extends FMSFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fms_hamburger_acknowledgements_layout,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        // With no attached activity there is no context for resources or new views, so the list
        // and the bar are left unbuilt.
        if (activity == null) {
            return;
        }

        LinearLayout layout = view.findViewById(R.id.acknowledgementsLayout);

        // The array holds title, link, title, link… so it must have an even number of items; with
        // four items, i takes 0 and 2 and two rows are built.
        String strings[] =
                activity.getResources().getStringArray(R.array.fms_acknowledgements);

        for (int i = 0; i < strings.length; i += 2) {

            final String title = strings[i];
            // Captured as a final local so the click lambda below opens this row's link rather
            // than the last one.
            final String link = strings[i+1];

            FMSTextView tv = new FMSTextView(activity);
            tv.setTextColor(FMSUtils.webColor("#000"));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // MarginLayoutParams carries the 10 dp side margins; with density 2.0 the row is 88 px
            // tall with 20 px on each side.
            ViewGroup.MarginLayoutParams params =
                    new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            FMSDevice.dpToPx(activity, 44));
            params.leftMargin = FMSDevice.dpToPx(activity, 10);
            params.rightMargin = params.leftMargin;
            tv.setLayoutParams(params);
            tv.setOnClickListener(v -> {
                // A new builder is made on each tap, so the toolbar color is read from resources
                // at tap time.
                CustomTabsIntent.Builder builder =
                        new CustomTabsIntent.Builder();
                builder.setToolbarColor(activity.getResources().getColor(
                        R.color.fmsBarColor));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(activity, Uri.parse(link));
            });
            layout.addView(tv);

            // The separator follows every row, including the last one.
            View separator = new View(activity);
            separator.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    FMSDevice.dpToPx(activity, 1)
            ));
            separator.setBackgroundColor(
                    activity.getResources().getColor(
                            R.color.fmsSeparatorColor));

            layout.addView(separator);
        }

        FMSNavigationBar navBar = view.findViewById(R.id.navigationBar);
        navBar.setTitle(getString(R.string.fms_acknowledgements_title));
        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
        // The close button uses the fms_x drawable and a debouncing listener, so rapid repeated
        // taps lead to one dismiss call.
        rightItems.add(new FMSBarButtonItem(activity,
                ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.fms_x, null),
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v)
                    {
                        dismiss(true, null);
                    }
                }));
        navBar.setRightItems(rightItems);
    }
}
