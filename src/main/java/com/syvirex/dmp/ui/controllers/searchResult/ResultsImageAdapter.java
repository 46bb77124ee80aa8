/*
 * Lays out image search results two to a row in a list. Row n shows items 2n and 2n+1. Each slot
 * loads its thumbnail from the reader data path, or a stock gallery icon if the file is missing.
 * Each slot also carries its document id as a view tag, so the shared click listener can open that
 * document in the main activity. Rows are recycled, and their ViewHolder is stored as the row
 * view's tag.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.io.File;
import java.util.ArrayList;

public class ResultsImageAdapter extends BaseAdapter {

	/**
	 * Custom ViewHolder class that references resource IDs.
	 */
	static class ViewHolder {
		ImageView imgView1;
		ImageView imgView2;

		ViewHolder(View rootView) {
			imgView1 = rootView.findViewById(R.id.list_item_result_img1);
			imgView2 = rootView.findViewById(R.id.list_item_result_img2);
		}
	}

	private final Context mContext;
	private final ArrayList<DMPDocument> mDataList;
	private final LayoutInflater mLayoutInflater;

	public ResultsImageAdapter(Context activityContext, ArrayList<DMPDocument> list) {
		mContext = activityContext;
		mDataList = list;

		mLayoutInflater = LayoutInflater.from(activityContext);
	}

	@Override
	public int getCount() {
		// Rows rounded up: 5 images give 2.5, which rounds to 3 rows; 4 give 2; an empty list
		// gives 0.
		return Math.round(mDataList.size() / 2.0f);
	}

	@Override
	public Object getItem(int position) {
		// Items are read directly from mDataList by position * 2 in getView, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A single debounced listener serves both slots. It reads the document id from the clicked
	 * view's tag, and it requires mContext to be a DMPMainActivity for the cast.
	 */
	FMSDebouncingOnClickListener onClickListener = new FMSDebouncingOnClickListener() {

		@Override
		public void doClick(View v) {
			FMSLog.v("ResultsImageAdapter getView(): onClickListener");

			DMPDocumentId documentId = (DMPDocumentId)v.getTag();
			((DMPMainActivity) mContext).openDocumentWithAnchorAndTitle(documentId, null, null, false);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;

		if (convertView == null) {
			// Inflating with the parent and false gives the row layout params without adding it to
			// the list itself.
			convertView = mLayoutInflater.inflate(R.layout.list_item_results_images, parent, false);
			mViewHolder = new ViewHolder(convertView);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// Thumbnails are read from the thumbnail folder under the reader data path; a missing file
		// shows the layout's placeholder picture.
		String imagePath = DMPStorageHelper.getvReaderDataPath() + "/thumbnail/"
								+ ((DMPImageDocument) mDataList.get(position * 2)).getThumbnailFilename();
		// The first slot's document id goes into the tag for the click listener.
		DMPDocumentId odd = mDataList.get(position * 2).getDocumentId();
		mViewHolder.imgView1.setTag(odd);
		mViewHolder.imgView1.setOnClickListener(onClickListener);

		File file = new File(imagePath);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			mViewHolder.imgView1.setImageBitmap(bitmap);
		} else {
			mViewHolder.imgView1.setImageResource(android.R.drawable.ic_menu_gallery);
		}

		// The second slot is filled only when its index exists; with 5 images, row 2 checks index
		// 5, which is not below 5.
		if ((position * 2) + 1 < mDataList.size()) {
			imagePath = DMPStorageHelper.getvReaderDataPath() + "/thumbnail/"
								+ ((DMPImageDocument) mDataList.get(position * 2 + 1)).getThumbnailFilename();
			DMPDocumentId even = mDataList.get(position * 2 + 1).getDocumentId();
			// A recycled row may have had its second slot hidden as the last row of an odd list.
			mViewHolder.imgView2.setVisibility(View.VISIBLE);
			mViewHolder.imgView2.setTag(even);
			mViewHolder.imgView2.setOnClickListener(onClickListener);

			file = new File(imagePath);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				mViewHolder.imgView2.setImageBitmap(bitmap);
			} else {
				mViewHolder.imgView2.setImageResource(android.R.drawable.ic_menu_gallery);
			}
		}
		else {
			// With exactly one result, the second image's whole parent layout is hidden so the
			// first image shows alone in the middle.
			if (mDataList.size() == 1) { // If there is only one result in view show it in the middle
			    LinearLayout layout = (LinearLayout)(mViewHolder.imgView2.getParent());
			    layout.setVisibility(View.GONE);
            } else {
                // Otherwise only the second image is hidden, and its parent layout stays in place.
                mViewHolder.imgView2.setVisibility(View.GONE);
            }
		}

		return convertView;
	}
}
