package com.syvirex.dmp.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.HashMap;

/**
 * Login tab for the web sign-in: its button starts the browser sign-in of the main activity, with
 * the "login_hint" argument (from a "pua" link) passed on to the sign-in page.
 */
public class DMPAuth0SignInTabFragment extends Fragment {

    public DMPAuth0SignInTabFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_auth0_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_auth0_sign_in).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Null once the fragment is detached; the tap is then ignored.
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Stays empty when there are no arguments or no hint, so no login_hint key is sent.
        HashMap<String, Object> params = new HashMap<>();
        Bundle args = getArguments();
        if (args != null && args.getString("login_hint") != null) {
            params.put("login_hint", args.getString("login_hint"));
        }

        // The main activity starts the browser sign-in; the result does not come back to this
        // fragment.
        FMSLog.i("DMPAuth0SignInTabFragment: starting the web sign-in");
        // No connection is named, so the sign-in page offers every way to sign in.
        activity.auth0WebAuth(null, "login", params);
    }
}
