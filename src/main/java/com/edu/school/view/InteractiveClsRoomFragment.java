/*
 * Shows the interactive classroom list in a pull-to-refresh list and logs the user into a room
 * when an item is tapped. The host drives it through onResumeFragment and onPauseFragment. On the
 * first visible resume with network, a short delayed chain (MANUAL_REFRESH, then ON_RESUME) shows
 * the refresh header and asks the shared LoginHelper for the list. That list arrives later in
 * onInterClsRoomList. Tapping a room first logs in to the server parsed from the room address,
 * then to the room through EngineAgent; the outcome comes back from the LoginHelper MCU listener
 * or from a room_login broadcast, and both paths end in onRoomLoginResult. The progress dialog
 * field also marks that a login is still pending, so results that arrive after the user cancels it
 * are ignored.
 */
package com.edu.school.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.anyv.engine.RoomInfo;
import com.edu.school.InteractiveClassroomActivity;
import com.edu.school.R;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.ErrorString;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.RoomInfoList;
import com.edu.school.view.utils.IFragment;
import com.edu.school.view.utils.InteractiveClsroomAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

@SuppressLint("HandlerLeak")
public class InteractiveClsRoomFragment extends Fragment implements IFragment{
	private static final String TAG = "InteractiveClsRoomFragment";
	private static final int ON_RESUME = 1;
	private static final int MANUAL_REFRESH = 17;

	private View mContentView;
	/**
	 * Starts true so connectivity changes are not acted on until the host first calls
	 * onResumeFragment.
	 */
	private boolean mIsBackground = true;
	/**
	 * True until doOnResume has run once; it decides whether a resume requests the list or only
	 * redraws the cached result.
	 */
	private boolean mFirstShow = true;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;	// Actually listview
	private Context mContext;
	private InteractiveClsroomAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	/**
	 * Room chosen in clickItem; the MCU listener reads it later to log into the room once the
	 * server login succeeds.
	 */
	private RoomInfo mToLoginRoom;
	/**
	 * Last list parsed from the server; clickItem indexes it with the tapped row position.
	 */
	private RoomInfoList mInteractiveClsroom;
	private boolean mLoaded;	// For handle refreshListView empty view
	private EngineAgent mEngineAgent;
	private LoginHelper mLoginHelper;
	
	/**
	 * True while a refresh started by a pull or by doManualRefresh is waiting for its answer; it
	 * keeps the pull listener from starting a second request and tells onRefreshComplete whether a
	 * header is showing.
	 */
	protected boolean mPullToRefresh;
	private AnyvProgressDialog mProgressDialog;
	private RelativeLayout mEmptyContent;
	private ImageView mEmptyImg;
	private TextView mEmptyText;
	/**
	 * Cached result of DataUtil.checkNetwork, updated on each resume and on connectivity
	 * broadcasts while the fragment is in the foreground.
	 */
	private boolean networkAvailable;
	private RelativeLayout mNetworkView;
	private TextView mNetworkText;
	private BroadcastReceiver mBCReceiver;
	/**
	 * Runs the resume and manual-refresh steps on the thread that created the fragment, which lets
	 * them be delayed with sendEmptyMessageDelayed.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_RESUME:
				doOnResume();
				break;
			case MANUAL_REFRESH:
				doManualRefresh();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listeners are registered on the shared LoginHelper here and removed again in onDestroy.
		mEngineAgent = EngineAgent.getInstance();
		initLoginHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		// The view is inflated once and kept, so the adapter, empty view and refresh header set up
		// in initView survive when the fragment's view is recreated.
		if(mContentView == null){
			mContentView = inflater.inflate(R.layout.interactive_clsrooom_fragment,
					container, false);
			initView();
		}

		// The content view is reused, so detach it from its previous parent.
		ViewGroup parent = (ViewGroup) mContentView.getParent();
		if (parent != null) {
			parent.removeView(mContentView);
		}
		
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The receiver is registered once, when the context is first known, and unregistered in
		// onDestroy.
		if(mContext == null){
			mContext = getActivity();
			initBCReceiver();
		}
	}

	@Override
	public void onPauseFragment() {
		mIsBackground = true;
	}

	@Override
	public void onResumeFragment() {
		mIsBackground = false;

		networkAvailable = DataUtil.checkNetwork();
		// With network on first show, the delayed MANUAL_REFRESH shows the refresh header before
		// ON_RESUME requests the list; otherwise ON_RESUME runs at once and redraws from cached
		// state.
		if (mFirstShow && networkAvailable) {
			mHandler.sendEmptyMessageDelayed(MANUAL_REFRESH, 100);
		} else {
			mHandler.sendEmptyMessage(ON_RESUME);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		closeBCReceiver();
		// Clears the callbacks on the shared helper so a later list or login result does not reach
		// this destroyed fragment.
		mLoginHelper.setInterClsRoomListener(null);
		mLoginHelper.setMcuModuleListener(null);
	}
	
	protected void doManualRefresh() {
		// Setting the flag before setRefreshing makes the pull listener skip its own request;
		// doOnResume sends the request about 500 ms later instead.
		mPullToRefresh = true;
		mPullRefreshListView.setRefreshing(true);
		mHandler.sendEmptyMessageDelayed(ON_RESUME, 500);
	}

	protected void doOnResume(){
		// Without network on the first show, a null list makes the empty view say classrooms could
		// not be fetched; the no-network banner is shown on every such resume.
		if(!networkAvailable){
			if(mFirstShow){
				mFirstShow = false;
				setClsroomList(null);
			}
			setNetworkViewState(true,R.string.no_network);
		}else{
			setNetworkViewState(false,0);
			if(mFirstShow) {
				mFirstShow = false;
				// The first request's answer arrives later in onInterClsRoomList; later resumes
				// only redraw the cached list, or the error empty view if no list ever arrived.
				mLoginHelper.reqInterClsRoom("anyvschool");
			}else {
				if (mLoaded) {
					setClsroomList(mInteractiveClsroom.getRoomList());
				} else {
					setClsroomList(null);
				}
			}
		}
	}

	protected void onRoomLoginResult(int result) {
		// A null dialog means the user cancelled it, so a late result starts nothing and shows no
		// toast.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			
			// Result 0 opens the classroom screen; any other code, including the broadcast default
			// of -1, is shown as a mapped error message.
			if (result == 0) {
				Intent intent = new Intent(mContext,
						InteractiveClassroomActivity.class);
				startActivity(intent);
			} else {
				toastToUser(ErrorString.getErrorStringId(result));
			}
			
		}
	}

	protected void onInterClsRoomList(String json) {
		// A null or empty response counts as a failure. mLoaded stays true once any list has
		// arrived, and nothing here resets it.
		if (json != null && !json.isEmpty()) {
			mLoaded = true;
			List<RoomInfo> list = DataParser.parseInterClsRoomListByJson(json);
			// The same RoomInfoList object is refilled rather than replaced, so clickItem always
			// indexes the latest list.
			if (mInteractiveClsroom == null) {
				mInteractiveClsroom = new RoomInfoList();
			} else {
				mInteractiveClsroom.clear();
			}
			mInteractiveClsroom.addAll(list);
			// This only changes the header if a refresh was pending; on first show it also ends
			// the header that doManualRefresh started.
			onRefreshComplete(R.string.refresh_success,
					R.mipmap.ic_refresh_success);
			setClsroomList(mInteractiveClsroom.getRoomList());
		} else {
			reqInteractiveClsroomFailed();
		}
	}

	protected void clickItem(int position) {
		if (!networkAvailable) {
			toastToUser(R.string.no_network);
		} else {
			// The position comes straight from the list view, so this relies on the adapter
			// showing the same entries in the same order as mInteractiveClsroom.
			mToLoginRoom = mInteractiveClsroom.get(position);

			String[] mcu = DataUtil.parseTcpServer(mToLoginRoom.getServerAddr());
			// A null result means the room address could not be split; otherwise the first element
			// is passed as the server and the second is converted to an int.
			if (mcu == null) {
				toastToUser(R.string.cant_connect_inter_clsroom);
			} else {
				mToLoginRoom.setRoomPasswd(mLoginHelper.getUserPwd());

				initProgressDialog();
				mProgressDialog.setText(R.string.connect_interactive_clsroom);
				mProgressDialog.show();
				
				boolean ret = mLoginHelper.loginMcuServer(mcu[0],
						DataUtil.parseStringToInt(mcu[1]));
				// A true return logs into the room at once; otherwise the MCU listener does it
				// when the server reports state 1 or 4, or reports failure on state 2.
				if(ret) {
					mEngineAgent.loginRoom(mToLoginRoom);
				}
			}
		}
	}

	protected void refreshInteractiveClsroom() {
		mPullToRefresh = true;
		if (networkAvailable) {
			mLoginHelper.reqInterClsRoom("anyvschool");
		} else {
			onRefreshComplete();
		}
	}

	protected void reqInteractiveClsroomFailed() {
		// A failed refresh keeps whatever list is already shown; only when nothing has ever loaded
		// does the error empty view appear.
		if (!mLoaded) {
			setClsroomList(null);
		}
		onRefreshComplete(R.string.refresh_failed, R.mipmap.ic_refresh_failed);
	}

	protected void onNetworkChanged() {
		// Ignored in the background; the banner is set again on the next resume.
		if (!mIsBackground) {
			networkAvailable = DataUtil.checkNetwork();
			setNetworkViewState(!networkAvailable, R.string.no_network);
		}
	}

	protected void startNetworkSetting() {
		startActivity(new Intent(
			android.provider.Settings.ACTION_SETTINGS));
	}

	/**
	 * Acts only while a refresh header is showing; with no arguments the header ends plainly, and
	 * with two it gets a text and an icon resource, such as refresh_success and
	 * ic_refresh_success.
	 */
	private void onRefreshComplete(int... args) {
		if (mPullToRefresh) {
			mPullToRefresh = false;
			
			if (args == null || args.length == 0) {
				mPullRefreshListView.onRefreshComplete();
			} else if (args.length == 2) {
				mPullRefreshListView.onRefreshComplete(args[0], args[1]);
			}
		}
	}

	private void toastToUser(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	private void initProgressDialog() {
		mProgressDialog = new AnyvProgressDialog(mContext,
				R.style.dialog_popup_tyle);
		// Clearing the field on cancel is what tells the login callbacks that the user gave up.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mProgressDialog.stopLoading();
				mProgressDialog = null;
			}
		});
	}
	private void setNetworkViewState(boolean show, int stringId) {
		if (show) {
			mNetworkText.setText(stringId);
			mNetworkView.setVisibility(View.VISIBLE);
		} else {
			mNetworkView.setVisibility(View.GONE);
		}
	}

	private void setInterEmptyContent(boolean isEmpty) {
		// isEmpty true means the server returned no rooms; false means no list could be fetched.
		int id = isEmpty ? R.string.no_inter : R.string.cant_get_inter;
		
		initEmptyContent();
		
		mEmptyImg.setImageResource(R.mipmap.ic_no_interactive);
		mEmptyText.setText(id);
	}

	private void setClsroomList(List<RoomInfo> list) {
		// Only null and empty lists change the empty view text; the list view hides the empty view
		// while the adapter has items.
		if (list == null) {
			setInterEmptyContent(false);
		} else if (list.size() == 0) {
			setInterEmptyContent(true);
		}
		
		// The adapter is built on first use; later calls swap its list and redraw.
		if (mAdapter == null) {
			mAdapter = new InteractiveClsroomAdapter(list, mLayoutInflater);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setClsRoomList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initLoginHelper() {
		mLoginHelper = LoginHelper.getInstance();
		mLoginHelper.setInterClsRoomListener(new LoginHelper.InterClsRoomListener(){
			@Override
			public void onInterClsRoomResult(String json){
				onInterClsRoomList(json);
			}
		});
		
		mLoginHelper.setMcuModuleListener(new LoginHelper.McuModuleListener(){
			@Override
			public void onMcuLoginState(int state){
				// Only acts while a login is pending, that is while the progress dialog exists;
				// the fixed code 4099 sends an MCU failure down the same error path as a failed
				// room login.
				if (mProgressDialog != null) {
					// 1 and 4: MCU login succeeded, 2: MCU login failed
					if (state == 1 || state == 4) {
						mEngineAgent.loginRoom(mToLoginRoom);
					} else if (state == 2) {
						onRoomLoginResult(4099);
					} 
				}
				
			}

		});
	}
	
	private void closeBCReceiver() {
		if(mBCReceiver != null){
			mContext.unregisterReceiver(mBCReceiver);
			mBCReceiver = null;
		}
	}
	
	private void initBCReceiver() {
		mBCReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A missing result extra defaults to -1, which onRoomLoginResult reports as an
				// error.
				int result = intent.getIntExtra("result", -1);
				if (action.equals("anyv.broadcast.action.room_login")) {
					onRoomLoginResult(result);
				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// Connectivity changes before the first show are ignored, because doOnResume
					// checks the network itself then.
					if (!mFirstShow) {
						onNetworkChanged();
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("anyv.broadcast.action.room_login");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBCReceiver, intentFilter);
	}

	private void initEmptyContent() {
		// Inflated once and attached as the list's empty view, so no empty view appears until the
		// first null or empty list is set.
		if(mEmptyContent == null){
			mEmptyContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.empty_content, null);
			mEmptyImg = (ImageView) mEmptyContent.findViewById(R.id.empty_img);
			mEmptyText = (TextView) mEmptyContent.findViewById(R.id.empty_text);
			mEmptyContent.setGravity(Gravity.CENTER);
			mListView.setEmptyView(mEmptyContent);
		}
	}
	private void initNetworkView() {
		mNetworkView = (RelativeLayout) mContentView.findViewById(R.id.network);
		mNetworkText = (TextView) mNetworkView.findViewById(R.id.waring_context);
		// Tapping the no-network banner opens the system settings screen.
		mNetworkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNetworkSetting();
			}
		});
	}

	private void initView() {
		initNetworkView();
		
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.classroom_list);
		ILoadingLayout header = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		header.setTextTypeface(Typeface.DEFAULT);
		header.setTextColor(Color.WHITE);
		Resources resources = getResources();
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_middle));
		header.setBKColor(resources.getColor(R.color.color_refresh_bg));
		header.setSubTextColor(Color.WHITE);
		header.setSubTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_small));
		
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Skips the pull if a refresh is already pending, so no second request is
						// sent.
						if (!mPullToRefresh) {
							refreshInteractiveClsroom();
						}
					}
				});

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickItem(position);
			}
		});
	}
}
