package com.syvirex.dmp.ui;

import android.content.res.Resources;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONObject;

/**
 * Placeholder object to hold home button data values during home button processing
 *
 */
public class DMPHomeButtonPlaceholder {

	public String type;
	public String contentId;
	public String title;
	public String identifier;
	public String pubtype;
	public int icon;
	public boolean isAFoldedCategory;

	/**
	 * Missing JSON keys become empty strings via optString, never null.
	 */
	public DMPHomeButtonPlaceholder (JSONObject json) {
		FMSApplication application = FMSApplication.getInstance();
		Resources res = application.getResources();
		String packageName = application.getPackageName();

		contentId = json.optString("content-id");
		pubtype = json.optString("pubtype");
		type = json.optString("type");
		title = json.optString("title");

		String rawIdentifier = json.optString("uuid");
		// Identifiers with this prefix name a string resource whose value becomes the identifier;
		// getIdentifier returns 0 when no such resource exists, and the raw identifier is kept.
		if (rawIdentifier.startsWith("uuid_home_button_")) {
			int identifierRID = res.getIdentifier(rawIdentifier, "string", packageName);
			identifier = identifierRID != 0 ? res.getString(identifierRID) : rawIdentifier;
		} else {
			identifier = rawIdentifier;
		}

		String iconrid = json.optString("icon");
		// An icon value of 0 means no icon; an unknown drawable name also yields 0.
		if (iconrid.isEmpty()) {
			this.icon = 0;
		} else {
			this.icon = res.getIdentifier(iconrid, "drawable", packageName);
		}
	}
}
