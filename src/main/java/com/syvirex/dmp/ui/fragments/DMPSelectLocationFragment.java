/*
 * Lists the user's profiles as locations to switch between. The constructor copies the
 * application's profiles and sorts them by "customerName", ignoring case. onViewCreated sets the
 * toolbar and binds an adapter that draws one row per profile and puts a check mark on the
 * application's selected profile. Tapping a row while online starts web authentication with that
 * profile's number and pops this screen; tapping offline shows an alert instead. The close button
 * hands off to the activity's hamburger-close handler.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class DMPSelectLocationFragment extends DMPBaseFragment {


    private LayoutInflater inflater;
    private ListView listView;

    /**
     * A sorted copy taken once at construction; profiles the application gets later are not shown.
     */
    private final ArrayList<JsonObject> locations;

    public DMPSelectLocationFragment() {
        locations = new ArrayList<JsonObject>(DMPApplication.getInstance().getProfiles());
        // A profile without "customerName" sorts ahead of a named one: a missing name on the right
        // returns 1, which puts the left profile after it. Named profiles compare
        // case-insensitively, so "beta" and "Alpha" come out as Alpha, beta.
        Collections.sort(locations, (lhs, rhs) -> {
            JsonElement lhsName = lhs.get("customerName");
            JsonElement rhsName = rhs.get("customerName");
            if (rhsName == null) {
                return 1;
            } else if (lhsName == null) {
                return -1;
            } else {
                return lhsName.getAsString().compareToIgnoreCase(rhsName.getAsString());
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept so the adapter's getView can inflate rows after this method returns.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_select_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is DMPMainActivity. The reference is captured for the row
        // click handler.
        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        FMSNavigationItem toolbarItem = getNavigationItem();
        toolbarItem.setRightItems(getRightItems());
        toolbarItem.setTitle(getString(R.string.dmp_select_location_title));

        listView = view.findViewById(R.id.listView);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return locations.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call; convertView is not reused.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dmp_select_location_row,
                        parent, false);
                DMPApplication app = DMPApplication.getInstance();
                FMSTextView textView = layout.findViewById(R.id.textView);
                JsonElement customerElement = locations.get(position).get("customerName");
                if (customerElement != null) {
                    String customerName = customerElement.getAsString();
                    textView.setText(customerName);
                } else {
                    // A profile without a name shows an empty row label.
                    textView.setText("");
                }

                layout.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View clickedView) {

                        if (FMSUtils.isOnline()) {
                            JsonObject profile = locations.get(position);
                            HashMap<String,Object> parameters = new HashMap<>();
                            // The chosen profile's number is sent under the "eis-currentProfNum"
                            // parameter.
                            String prof = profile.get("profNumber").getAsString();
                            if (prof != null) {
                                parameters.put("eis-currentProfNum",prof);
                            }
                            activity.auth0WebAuth(null,"none", parameters);
                            // The screen is popped right after the authentication call, without
                            // waiting for its outcome.
                            getNavigationController().popFragment(true);
                        } else {
                            FMSAlertController controller = new FMSAlertController(activity,
                                    R.string.dmp_select_location_offline_alert_title,
                                    R.string.dmp_select_location_offline_alert_message,
                                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                            controller.addAction(new FMSAlertAction(R.string.fms_ok,
                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                            controller.show();
                        }
                    }
                });

                ImageView imageView = layout.findViewById(R.id.checkMark);


                // Gson's JsonObject equality compares members, so the check mark appears for a
                // profile with the same contents even when it is a different object.
                if (Objects.equals(app.getSelectedProfile(), locations.get(position))) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                return layout;
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();

        FMSBarButtonItem closeButton = newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    // The check on getActivity guards against a click arriving after the fragment
                    // has detached.
                    activity.handleHamburgerClose();
                }
            }

        });

        rightItems.add(closeButton);

        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
