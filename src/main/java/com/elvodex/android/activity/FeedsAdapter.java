/*
 * Binds cursor rows into feed list items, one row per item. Column positions are looked up by name
 * in the constructor and on every swapCursor, then stored in static fields that bindView reads; a
 * missing column leaves -1 and is only logged. newView inflates feed_list_item and caches its
 * child views in a TagHolder set as the view tag. bindView fills a fresh Content from the row,
 * writes its text, seen state and image into those views, and keeps the Content on the holder.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvodex.android.R;
import com.elvodex.android.base.utils.VLog;
import com.elvodex.android.models.Content;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedsAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private  static String tag = FeedsAdapter.class.getName();

	private int sizeItem;
	/**
	 * Column positions are -1 until a cursor is indexed, or when the column is absent; being
	 * static, they hold the positions of the most recently indexed cursor.
	 */
	static int SEEN_INDEX = -1;
	static int ID_INDEX = -1;
	static int SERVER_ID_INDEX = -1;
	static int SOURCE_ID_INDEX = -1;
	static int SOURCE_NAME_INDEX = -1;
	static int IMAGE_URL_INDEX = -1;
	static int DATE_INDEX = -1;
	static int LOADED_DATE_INDEX = -1;
	static int TITLE_INDEX = -1;
	
	/**
	 * Per-view cache of child views, filled once in newView, plus the Content last bound into that
	 * view.
	 */
	public static class TagHolder {
		Content content;
		TextView  id;
		TextView  source;
		TextView  title;
		TextView  seen;
		ImageView image;
	}
	public FeedsAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = LayoutInflater.from(context);

		initIndex(c);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Indexing runs before the superclass swap, so any rebinding the swap triggers already
		// sees the new positions; a null cursor leaves the old positions as they were.
		initIndex(newCursor);
		return super.swapCursor(newCursor);
	}


	private void initIndex(Cursor c) {
		if( c != null ){

			SEEN_INDEX = c.getColumnIndex("seen");
			if(SEEN_INDEX<0){
				VLog.d(tag, "index of AdsCatentProvider.KEY_SEEN = "+SEEN_INDEX+", no column with title:seen");
			}
			DATE_INDEX = c.getColumnIndex("date");
			if(DATE_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_DATE = "+DATE_INDEX+", no column with title:date");
			}
			LOADED_DATE_INDEX = c.getColumnIndex("loaded_date");
			if(LOADED_DATE_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_LOADED_DATE = "+LOADED_DATE_INDEX+", no column with title:loaded_date");
			}
			ID_INDEX = c.getColumnIndex("_id");
			if(ID_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_ID = "+ID_INDEX+", no column with title:_id");
			}
			SERVER_ID_INDEX = c.getColumnIndex("serverId");
			if(SERVER_ID_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.SERVER_ID_INDEX = "+SERVER_ID_INDEX+", no column with title:serverId");
			}
			IMAGE_URL_INDEX = c.getColumnIndex("image_url");
			if(IMAGE_URL_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_IMAGE_URL = "+IMAGE_URL_INDEX+", no column with title:image_url");
			}
			SOURCE_NAME_INDEX = c.getColumnIndex("source_name");
			if(SOURCE_NAME_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_SOURCE_NAME = "+SOURCE_NAME_INDEX+", no column with title:source_name");
			}
			SOURCE_ID_INDEX = c.getColumnIndex("source_id");
			if(SOURCE_ID_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_SOURCE_ID = "+SOURCE_ID_INDEX+", no column with title:source_id");
			}
			TITLE_INDEX = c.getColumnIndex("title");
			if(TITLE_INDEX<0){
				VLog.d(tag, "index of AdsContentProvider.KEY_TITLE = "+TITLE_INDEX+", no column with title:title");
			}
		}
	}

	@Override
	public int getCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FeedsAdapter.TagHolder holder = (FeedsAdapter.TagHolder)view.getTag();
		// Nothing is written unless a cursor is attached and the view carries a holder.
		if(mCursor != null){
			Content content = new Content();
			if(holder != null){
				if(SOURCE_ID_INDEX>=0){
					content.setSource(cursor.getString(SOURCE_ID_INDEX));
				}
				if(SOURCE_NAME_INDEX>=0){
					content.setSource(cursor.getString(SOURCE_NAME_INDEX));
				}
				// Both the date and the loaded date are rendered with this pattern, joined by a
				// slash, under the source line.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(DATE_INDEX>=0){
					content.date = cursor.getLong(DATE_INDEX);
				}
				if(LOADED_DATE_INDEX>=0){
					content.loadedTime = cursor.getLong(LOADED_DATE_INDEX);
				}
					holder.source.setText(content.getSourceId()+": "+content.getSource()+"\n"+formatter.format(new Date(content.date))+"/"+formatter.format(new Date(content.loadedTime)));
				if(ID_INDEX>=0){
					content.setId(cursor.getInt(ID_INDEX));
				}
				if(SERVER_ID_INDEX>=0){
					content.serverId = cursor.getString(SERVER_ID_INDEX);
				}
				holder.id.setText(content.serverId+":");
				if(TITLE_INDEX>=0){
					content.title = cursor.getString(TITLE_INDEX);
				}
				holder.title.setText(content.title);
				if(SEEN_INDEX>=0){
					content.seen=cursor.getInt(SEEN_INDEX);
				}
				// A seen value of 1 shows Seen in pink, 2 shows Unlocked in green, and any other
				// value, such as 0, shows Not seen in blue_bright; for example, 2 gives the text
				// 2:Unlocked.
				holder.seen.setText(content.seen+":"+(content.seen==1? "Seen" : content.seen==2 ? "Unlocked" : "Not seen"));
				holder.seen.setTextColor(context.getResources().getColor(content.seen==1?R.color.pink:content.seen==2?R.color.green:R.color.blue_bright));
				if(IMAGE_URL_INDEX>=0){
					content.setImage(cursor.getString(IMAGE_URL_INDEX));
				}				
				// The placeholder is set first, so a reused view stops showing the previous row's
				// image while the new one loads; a null or empty URL gets black instead.
				holder.image.setImageResource(R.drawable.read_more_select_old);
				if ((content.getImage() != null) && (content.getImage().length() > 0)) {
					Glide.with(context).load(content.getImage()).into(holder.image);
				}else{
					holder.image.setImageResource(R.color.black);
				}
				// Kept on the holder, so code that has the view can read the bound row's data from
				// its tag.
				holder.content = content;
			} else {
				VLog.d(tag, "bindView: tagHolder is null");
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// With a null parent, the layout attributes on the item's root are not applied at
		// inflation.
		final View view = mInflater.inflate(R.layout.feed_list_item, null);

		FeedsAdapter.TagHolder tagHolder = new FeedsAdapter.TagHolder();
		tagHolder.title = (TextView ) view.findViewById(R.id.content_title);
		tagHolder.id = (TextView ) view.findViewById(R.id.content_id);
		tagHolder.seen = (TextView ) view.findViewById(R.id.read);
		tagHolder.source = (TextView ) view.findViewById(R.id.content_source);
		tagHolder.image = (ImageView ) view.findViewById(R.id.content_image);
		
		view.setTag(tagHolder);
		return view;
	}
}
