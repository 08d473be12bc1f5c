/*
 * Dialog that shows a list of strings in the same layout as the classroom user list and passes
 * item taps to a listener the caller sets. Each row is a TextView built in code, styled with the
 * color, font size and row height that init reads from resources.
 */
package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.school.R;

import java.util.ArrayList;

public class KnowledgePointView extends Dialog{
	/**
	 * Static, so all instances share it, and each instance's init overwrites it.
	 */
	private static int ITEM_H;
	private ListView mListView;
	private int mColor;
	private int mFSize;
	private Context mContext;
	
	public KnowledgePointView(Context context) {
		super(context);
		// mContext must be set before init, which reads resources through it.
		mContext = context;
		init();
	}
	public KnowledgePointView(Context context, int theme) {
		super(context, theme);
		mContext = context;
		init();
	}
	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
	protected KnowledgePointView(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
		init();
	}
	public void setDataList(ArrayList<String> list) {
		// Every call builds a new adapter around the given list.
		mListView.setAdapter(new DataAdapter(list));
	}
	private class DataAdapter extends BaseAdapter {
		private ArrayList<String> mDataList;
		public DataAdapter(ArrayList<String> list) {
			mDataList = list;
		}
		@Override
		public int getCount() {
			// A null list shows no rows.
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Color, size, gravity and height are set only when a row is first created; a recycled
			// row keeps them and only gets new text.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(mContext);
				tv.setTextColor(mColor);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFSize);
				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, ITEM_H));
			}
			tv.setText(mDataList.get(position));
			return tv;
		}
		
	}

	private void init() {
		setContentView(R.layout.interactive_clsroom_user_view);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		mListView = (ListView) findViewById(R.id.user_list_view);
		Resources resources = mContext.getResources();
		mColor = resources.getColor(R.color.color_white);
		mFSize = resources.getDimensionPixelSize(R.dimen.font_size_small);
		ITEM_H = resources.getDimensionPixelSize(R.dimen.list_height);
	}
}
