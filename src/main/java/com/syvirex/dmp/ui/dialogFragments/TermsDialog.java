/*
 * Shows an HTML page full screen in a dialog. setContentHtml stores the markup, and onCreateView
 * loads it into the WebView and hides the button container and text view of the layout. onStart
 * stretches the window to the whole screen with a transparent background.
 */
package com.syvirex.dmp.ui.dialogFragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvirex.dmp.R;

public class TermsDialog extends DialogFragment
{
    WebView webViewTosContent; //initialized to null
    RelativeLayout relativeButtonContainer;
    TextView txtView;
    private String contentHtml = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style must be set before super.onCreate creates the dialog; Lollipop and later get a
        // Material full-screen theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tos, container, false);

        webViewTosContent = view.findViewById(R.id.webViewTosContent);
        relativeButtonContainer = view.findViewById(R.id.RelativeLayoutCustomDialogButtonContainer);
        relativeButtonContainer.setVisibility(View.GONE);
        txtView = view.findViewById(R.id.textView);
        txtView.setVisibility(View.GONE);

        // contentHtml is read only here, so a value set after the view exists appears only when
        // the view is recreated.
        if (contentHtml != null) {
            setWebViewContent(contentHtml);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void setWebViewContent(final String htmlData)
    {
        // A null base URL makes WebView load the page as about:blank, so relative paths in the
        // markup resolve against nothing; the text is read as UTF-8.
        webViewTosContent.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
    }

    public void setContentHtml(String value)
    {
        this.contentHtml = value;
    }
}
