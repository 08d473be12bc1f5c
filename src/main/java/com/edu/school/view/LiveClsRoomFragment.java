/*
 * Shows a pull-to-refresh list of live classrooms and opens PlayerActivity for a tapped entry. The
 * list arrives as JSON either through the LoginHelper result listener or through a broadcast. Both
 * paths end in onLivingRoomList, which parses the JSON into mLiveClsroom and hands it to the
 * adapter. The host calls onResumeFragment and onPauseFragment, and those calls go through
 * mHandler into doOnResume or doManualRefresh. The flags mFirstShow, mLoaded, mPullToRefresh,
 * networkAvailable and mIsBackground are shared by the handler, the receiver, the refresh listener
 * and the result callbacks, and they decide what each of them does.
 */
package com.edu.school.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.school.PlayerActivity;
import com.edu.school.R;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.LiveClassroomEntity;
import com.edu.school.utils.LoginHelper;
import com.edu.school.view.utils.IFragment;
import com.edu.school.view.utils.LiveClsroomAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class LiveClsRoomFragment extends Fragment implements IFragment {
	private static final int ON_RESUME = 1;
	private static final String TAG = "LiveClsRoomFragment";
	private RelativeLayout mNetworkView;
	private TextView mNetworkText;
	private boolean mPullToRefresh;
	private boolean mFirstShow = true;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private RelativeLayout mEmptyContent;
	private ImageView mEmptyImg;
	private TextView mEmptyText;
	private LoginHelper mLoginHelper;
	private boolean networkAvailable;
	private LiveClsroomAdapter mAdapter;
	private boolean mLoaded;
	private boolean mIsBackground = true;
	private BroadcastReceiver mBCReceiver;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private View mContentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLoginHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		// The inflated view is kept across view re-creation, so initView runs only once. The view
		// is detached from any earlier parent below because a View cannot be added to a second
		// parent.
		if (mContentView == null) {
			mContentView = inflater.inflate(R.layout.live_clsroom_fragment,
					container, false);
			initView();
		}
		ViewGroup parent = (ViewGroup) mContentView.getParent();
		if (parent != null) {
			parent.removeView(mContentView);
		}
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Using mContext as a guard means the receiver is registered at most once for this
		// fragment instance, even if the activity is created again.
		if (mContext == null) {
			mContext = getActivity();
			initBCReceiver();
		}
	}

	@Override
	public void onResumeFragment() {
		mIsBackground = false;
		networkAvailable = DataUtil.checkNetwork();
		// With network on the first visible resume, message 17 starts doManualRefresh after 100 ms
		// so the pull header is shown while loading. Every other case redraws at once from the
		// current state.
		if (mFirstShow && networkAvailable) {
			mHandler.sendEmptyMessageDelayed(17, 100);
		} else {
			mHandler.sendEmptyMessage(ON_RESUME);
		}
	}

	@Override
	public void onPauseFragment() {
		mIsBackground = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeBCReceiver();
		// Clears the listener set in initLoginHelper, so later list results are no longer passed
		// to this fragment.
		mLoginHelper.setLiveCourseResultListener(null);
	}

	/**
	 * Message ON_RESUME runs doOnResume and message 17 runs doManualRefresh, so both can be
	 * delayed with sendEmptyMessageDelayed.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ON_RESUME:
				doOnResume();
				break;

			case 17:
				doManualRefresh();
				break;
			}
		};
	};
	private ArrayList<LiveClassroomEntity> mLiveClsroom;

	protected void doManualRefresh() {
		// The flag is set before setRefreshing, so the OnRefreshListener, which skips while the
		// flag is set, sends no request of its own. The request comes 500 ms later from
		// doOnResume.
		mPullToRefresh = true;
		mPullRefreshListView.setRefreshing(true);
		mHandler.sendEmptyMessageDelayed(ON_RESUME, 500);
	}

	private void initLoginHelper() {
		mLoginHelper = LoginHelper.getInstance();
		mLoginHelper
				.setLiveCourseResultListener(new LoginHelper.LiveCourseResultListener() {

					@Override
					public void onLiveCourseResult(String jsonStr) {
						onLivingRoomList(jsonStr);
					}
				});
	}

	private void initBCReceiver() {
		mBCReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action
						.equals("anyv.broadcast.action.ftp_living_room_list")) {
					onLivingRoomList(intent.getStringExtra("json_data"));
				} else if (ConnectivityManager.CONNECTIVITY_ACTION
						.equals(action) && !mFirstShow) {
					onNetworkChanged();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("anyv.broadcast.action.ftp_living_room_list");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBCReceiver, filter);
	}

	private void closeBCReceiver() {
		if(mBCReceiver != null) {
			mContext.unregisterReceiver(mBCReceiver);
			mBCReceiver = null;
		}
	}

	/**
	 * If there is no network, a first show clears mFirstShow and sets a null list, which shows the
	 * cant_get_live empty view, and then the warning bar is shown. If there is network, a first
	 * show requests the list. A later resume with nothing loaded sets a null list, and a later
	 * resume after a load redraws the cached list.
	 */
	protected void doOnResume() {
		if (!networkAvailable) {
			if (mFirstShow) {
				mFirstShow = false;
				setClsroomList(null);
			}
			setNetworkViewState(true, R.string.no_network);
		} else {
			setNetworkViewState(false, 0);
			if (mFirstShow) {
				mFirstShow = false;
				mLoginHelper.reqLiveCourse(3);
			} else if (!mLoaded) {
				setClsroomList(null);
			} else {
				setClsroomList(mLiveClsroom);
			}
		}
	}

	protected void onLivingRoomList(String json) {
		// A null or empty string is treated as a failed request. mLoaded is set before parsing, so
		// later resumes redraw mLiveClsroom.
		if (json != null && !json.isEmpty()) {
			mLoaded = true;
			mLiveClsroom = DataParser.parseLiveClassroomListByJson(json);
			onRefreshComplete(R.string.refresh_success,
					R.mipmap.ic_refresh_success);
			setClsroomList(mLiveClsroom);
		} else {
			reqLiveClsroomFailed();
		}
	}

	protected void refreshLiveClsroom() {
		mPullToRefresh = true;
		// With no network, no request is sent and the pull header is closed without a message.
		if (networkAvailable) {

			mLoginHelper.reqLiveCourse(3);
		} else {
			onRefreshComplete();
		}
	}

	protected void reqLiveClsroomFailed() {
		// A failure keeps any list that was already loaded and only reports failure in the header.
		// The empty view changes only when nothing has loaded yet.
		if (!mLoaded) {
			setClsroomList(null);
		}
		onRefreshComplete(R.string.refresh_failed, R.mipmap.ic_refresh_failed);
	}

	protected void playLive(int position) {
		if (!networkAvailable) {
			toastToUser(R.string.no_network);
		} else {
			// position indexes mLiveClsroom directly, so it must match the adapter's order.
			LiveClassroomEntity clsroom = mLiveClsroom.get(position);
			Intent intent = new Intent(mContext, PlayerActivity.class);
			intent.putExtra("video_title", clsroom.getLiveName());
			intent.putExtra("video_src", 14);
			intent.putExtra("ltid", clsroom.getTid());
			mContext.startActivity(intent);
		}
	}

	protected void startNetworkSetting() {
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	protected void onNetworkChanged() {
		// Network changes that arrive while the fragment is hidden are ignored. The next
		// onResumeFragment checks the network again.
		if (!mIsBackground) {
			networkAvailable = DataUtil.checkNetwork();
			setNetworkViewState(!networkAvailable, R.string.no_network);
		}
	}

	private void onRefreshComplete(int... resId) {
		// Acts only while a pull refresh is pending, and clears the flag. No ids closes the header
		// plainly, and exactly two ids give the message and the icon. Any other count only clears
		// the flag.
		if (mPullToRefresh) {
			mPullToRefresh = false;
			if (resId == null || resId.length == 0) {
				mPullRefreshListView.onRefreshComplete();
			} else if (resId.length == 2) {
				mPullRefreshListView.onRefreshComplete(resId[0], resId[1]);
			}
		}
	}

	private void toastToUser(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	private void setNetworkViewState(boolean visible, int resId) {
		if (visible) {
			mNetworkText.setText(resId);
			mNetworkView.setVisibility(View.VISIBLE);
		} else {
			mNetworkView.setVisibility(View.GONE);
		}
	}

	private void setClsroomList(ArrayList<LiveClassroomEntity> list) {
		// A null list means no data, so the empty view shows cant_get_live. An empty list shows
		// no_live. A non-empty list leaves the empty view unchanged, and the ListView shows it
		// only when the adapter has no items. The adapter is created on the first call using the
		// inflater saved in onCreateView.
		if (list == null) {
			setLiveEmptyContent(false);
		} else if (list.size() == 0) {
			setLiveEmptyContent(true);
		}
		if (mAdapter == null) {
			mAdapter = new LiveClsroomAdapter(list, mLayoutInflater);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setClsroomList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setLiveEmptyContent(boolean emptyList) {
		int textId;
		if (emptyList) {
			textId = R.string.no_live;
		} else {
			textId = R.string.cant_get_live;
		}
		initEmptyContent();
		mEmptyImg.setImageResource(R.mipmap.ic_no_live);
		mEmptyText.setText(textId);
	}

	private void initEmptyContent() {
		// The empty view is inflated once and attached as the ListView's empty view. Later calls
		// only change its image and text.
		if (mEmptyContent == null) {
			mEmptyContent = (RelativeLayout) mLayoutInflater.inflate(
					R.layout.empty_content, null);
			mEmptyImg = (ImageView) mEmptyContent.findViewById(R.id.empty_img);
			mEmptyText = (TextView) mEmptyContent.findViewById(R.id.empty_text);
			mEmptyContent.setGravity(Gravity.CENTER);
			mListView.setEmptyView(mEmptyContent);
		}
	}

	private void initNetworkView() {
		mNetworkView = (RelativeLayout) mContentView.findViewById(R.id.network);
		mNetworkText = (TextView) mNetworkView.findViewById(R.id.waring_context);
		mNetworkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startNetworkSetting();
			}
		});
	}

	private void initView() {
		initNetworkView();

		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.classroom_list);
		ILoadingLayout proxy = mPullRefreshListView.getLoadingLayoutProxy(true,
				false);
		proxy.setTextTypeface(Typeface.DEFAULT);
		proxy.setTextColor(Color.WHITE);
		Resources resources = getResources();
		proxy.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimensionPixelSize(R.dimen.font_size_middle));
		proxy.setBKColor(resources.getColor(R.color.color_refresh_bg));
		proxy.setSubTextColor(Color.WHITE);
		proxy.setSubTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimensionPixelSize(R.dimen.font_size_small));

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Skips the request while a refresh started by doManualRefresh or an earlier pull
				// is still pending.
				if (!mPullToRefresh) {
					refreshLiveClsroom();
				}
			}
		});

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				playLive(position);
			}
		});
	}
}
