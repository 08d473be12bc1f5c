/*
 * Dialog that lists the users of an interactive classroom, one row per RoomUser with a terminal
 * icon, a nickname and a media-state icon. Callers pass the list through setUserList: the first
 * call builds the adapter, and later calls swap the list in and redraw.
 */
package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.school.R;
import com.edu.school.utils.RoomUser;

import java.util.ArrayList;

/*
 * Display the interactive classroom user list
 * */
public class InteractiveClsroomUserView extends Dialog {
	private static final String TAG = "InteractiveClsroomUserView";

	private ListView mListView;
	private LayoutInflater mInflater;
	private UserAdapter mUserAdapter;

	public InteractiveClsroomUserView(Context context) {
		super(context);
		init(context);
	}

	public InteractiveClsroomUserView(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	/**
	 * The adapter keeps the reference it is given, not a copy.
	 */
	public void setUserList(ArrayList<RoomUser> arrayList) {
		if (mUserAdapter == null) {
			mUserAdapter = new UserAdapter(arrayList, mInflater);
			mListView.setAdapter(mUserAdapter);
		} else {
			mUserAdapter.setRoomUserList(arrayList);
			mUserAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from both constructors after super, so the content view and list view exist before
	 * setUserList can be called.
	 */
	private void init(Context context) {
		setContentView(R.layout.interactive_clsroom_user_view);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		mInflater = LayoutInflater.from(context);

		mListView = (ListView) findViewById(R.id.user_list_view);
	}

	/*
	 * optimize the performance by using ViewHolder
	 */
	private static class UserAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<RoomUser> mRoomUserList;

		public UserAdapter(ArrayList<RoomUser> arrayList,
				LayoutInflater inflater) {
			this.mRoomUserList = arrayList;
			mInflater = inflater;
		}

		public void setRoomUserList(ArrayList<RoomUser> arrayList) {
			this.mRoomUserList = arrayList;
		}

		@Override
		public int getCount() {
			// A null list shows as empty instead of failing.
			return mRoomUserList == null ? 0 : mRoomUserList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the RoomUser at it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are inflated only when there is none to recycle; the holder stored as the view
			// tag saves the findViewById lookups when a row is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.interactive_clsroom_user_item, null);
				holder.mUserName = (TextView) convertView
						.findViewById(R.id.item_text);
				holder.mMediaState = (ImageView) convertView
						.findViewById(R.id.media_state);
				holder.mTerminalType = (ImageView) convertView
						.findViewById(R.id.item_terminal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RoomUser roomUser = mRoomUserList.get(position);

			// Terminal type 3 is a mobile device
			int terminal = roomUser.getUserInfo().getTerminalType();
			// Any terminal type other than 3 shows the PC icon.
			if (terminal == 3) {
				holder.mTerminalType
						.setImageResource(R.mipmap.ic_type_mobile);
			} else {
				holder.mTerminalType.setImageResource(R.mipmap.ic_type_pc);
			}
			
			holder.mUserName.setText(roomUser.getUserInfo().getNickName());
			
			// Media type 2 is video, 1 is audio; state 2 means sending
			int video = roomUser.getMediaState(2);
			int audio = roomUser.getMediaState(1);
			// The on icon shows when either stream is sending, for example video 2 with audio 0;
			// only when neither equals 2 is it off.
			if (video == 2
					|| audio == 2) {
				holder.mMediaState
						.setImageResource(R.mipmap.ic_media_state_on);
			} else {
				holder.mMediaState
				.setImageResource(R.mipmap.ic_media_state_off);
			}

			return convertView;
		}

		public class ViewHolder {
			TextView mUserName;
			ImageView mTerminalType;
			ImageView mMediaState;
		}
	}
}
