/*
 * Shows one kind of courseware, chosen by the "cwtype" argument (0 or 1), as a two-column (three
 * on tablets) pull-to-refresh list. Pages of 20 items are requested through the shared
 * LoginHelper, and results come back through the listener registered for this type and reach
 * onCoursewareListResult. A pull from the top reloads from the start, and a pull from the bottom
 * appends the next page. mHandler sequences the first load (delayed refresh, then doOnResume). A
 * connectivity broadcast receiver and the mFirstShow, mLoaded, mNoMore and mPullToRefresh flags
 * keep the network banner, empty view and refresh indicator consistent.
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
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.school.PlayerActivity;
import com.edu.school.R;
import com.edu.school.utils.AnyvLog;
import com.edu.school.utils.CoursewareEntity;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.LoginHelper;
import com.edu.school.view.utils.CWListItemAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.ArrayList;

public class CoursewareFragment extends Fragment {
	
	private static final String TAG = "CoursewareFragment";
	
	private final static int ON_RESUME = 1;
	
	/**
	 * 0 or 1 selects which LoginHelper listener and which titles and empty-state texts are used;
	 * other values register no listener.
	 */
	private int mCWType;
	
	private Context mContext;
	private View mContentView;
	private PullToRefreshListView mPullRefreshListView;
	private RelativeLayout mNetworkView;
	private TextView mNetworkText;
	
	private RelativeLayout mEmptyContent;
	private ImageView mEmptyImg;
	private TextView mEmptyText;
	
	private CWListItemAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * True while a refresh started here is in progress; onRefreshComplete clears it, and the
	 * refresh listener ignores pulls while it is set.
	 */
	protected boolean mPullToRefresh;
	private LoginHelper mLoginHelper;
	
	private ArrayList<CoursewareEntity> mCWList;
	private boolean networkAvailable;
	private LayoutInflater mLayoutInflater;
	
	/**
	 * mLoaded turns true after the first non-empty response; mNoMore is true when the last page
	 * had fewer than 20 items.
	 */
	private boolean mLoaded;
	private boolean mNoMore;
	/**
	 * Stays true until doOnResume handles the first display; until then network broadcasts are
	 * ignored to avoid racing with onResume.
	 */
	private boolean mFirstShow = true;
	
	private static final int COURSEWARE_SPACE = 8;
	
	/**
	 * Set false in onResume and true in onStop; onNetworkChanged only updates the banner while
	 * this is false.
	 */
	private boolean mIsBackground = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null){
			mCWType = args.getInt("cwtype");
		}
		
		initLoginHelper();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mIsBackground = false;
		
		//如果是第一次显示,因为网络广播等，也可能导致onResume和第一次请求网络数据出现竞争的问题
		networkAvailable = DataUtil.checkNetwork();
		// With network on the first display, message 17 runs doManualRefresh after 100 ms, which
		// shows the header spinner and then schedules ON_RESUME, where the first request is sent.
		if (mFirstShow && networkAvailable){//如果是第一次显示，且网络可用，则先显示下拉刷新再请求网络数据
			mHandler.sendEmptyMessageDelayed(17, 100);
		}else{
			mHandler.sendEmptyMessage(ON_RESUME);//否则直接显示界面
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		mIsBackground = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the listener for this type stops the singleton LoginHelper from calling back
		// into a destroyed fragment.
		closeBCReceiver();
		if(mCWType == 0){
			mLoginHelper.setMiniCoursewareResultListener(null);
		}else if(mCWType == 1){
			mLoginHelper.setBestCoursewareResultListener(null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mLayoutInflater = inflater;
		
		// The content view is inflated once and reused, and it is detached from any old parent
		// before being returned again.
		if (mContentView == null) {
			mContentView = inflater.inflate(R.layout.courseware_fragment, container, false);
			initView();
		}
		
		ViewGroup p = (ViewGroup) mContentView.getParent();
		if (p != null) {
			p.removeView(mContentView);
		}
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mContext is set only once, so the broadcast receiver is registered only once;
		// closeBCReceiver in onDestroy unregisters it.
		if(mContext == null) {
			mContext = getActivity();
			initBCReceiver();
		}
	}
	
	protected void doManualRefresh() {
		// mPullToRefresh is set before setRefreshing so that the refresh listener, if triggered,
		// skips its own request; the actual work happens in doOnResume 500 ms later.
		mPullToRefresh = true;
		mPullRefreshListView.setRefreshing(true);
		mHandler.sendEmptyMessageDelayed(ON_RESUME, 500);
	}

	protected void doOnResume() {
		// Without network the first display shows the "can't get" empty state, and the banner is
		// shown every time.
		if(!networkAvailable) {
			if(mFirstShow){
				mFirstShow = false;
				setCoursewareList(null);
			}
			setNetworkViewState(true, R.string.no_network);
		} else {
			setNetworkViewState(false, 0);
			
			// The first display with network requests page one (createTime 0); later resumes only
			// redraw from the cached state.
			if(mFirstShow) {
				mFirstShow = false;
				mLoginHelper.reqCourseware(mCWType, 20/*每页数量*/, 0);
			} else if(!mLoaded) {
				setCoursewareList(null);
			} else {
				setCoursewareList(mCWList);
			}
		}
	}
	
	protected void onNetworkChanged() {
		if(!mIsBackground){
			networkAvailable = DataUtil.checkNetwork();
			setNetworkViewState(!networkAvailable, R.string.no_network);
		}
	}

	protected void onCoursewareListResult(final String json) {
		
		// A null or empty response is treated as a failed request.
		if(json == null || json.isEmpty()) {
			reqCoursewareFailed();
		} else {
			mLoaded = true;
			
			ArrayList<CoursewareEntity> list = DataParser.parseCoursewareListByJson(json);
			// A full page of 20 means more may follow; e.g. 20 items leave mNoMore false, 12 items
			// set it true.
			mNoMore = list.size() >= 20 ? false : true;
			int selection = 0;
			
			boolean headerFresh = mPullRefreshListView.isHeaderShown(); //下拉刷新
			if (headerFresh) {
				mCWList = list; //直接更新列表数据
			} else {
				if (mCWList == null) {
					mCWList = list;
				} else {
					// When appending, selection is the index of the first new item; e.g. with 20
					// cached items the new page starts at 20.
					selection = mCWList.size();// position of the first item of new

					mCWList.addAll(list);
				}
			}

			if (headerFresh) {
				// 显示刷新成功
				onRefreshComplete(R.string.refresh_success,
						R.mipmap.ic_refresh_success);
			} else if(mNoMore){
				//显示没有更多数据
				onRefreshComplete(R.string.no_more, -1);
			}else {
				// 换算为新数据所在的行
				if (DataUtil.isTablet()) {
					// The list shows rows of three (tablet) or two items, so the item index is
					// turned into a row index: 20 becomes row 6 on a tablet and 10 on a phone.
					selection /= 3;
				} else {
					selection /= 2;
				}
				
				onRefreshComplete(); // 允许底部继续加载更多
			}
			setCoursewareList(mCWList);
			// Only an appended page scrolls the list; a refresh or first page keeps selection 0.
			if (selection != 0) {
				mListView.setSelection(selection);
			}
		}
	}
	
	private void initLoginHelper(){
		mLoginHelper = LoginHelper.getInstance();
		// The singleton keeps one listener per type, so two fragments of the same type would
		// replace each other's listener.
		if(mCWType == 0){
			mLoginHelper.setMiniCoursewareResultListener(
					new LoginHelper.CourseWareResultListener() {
				
				@Override
				public void onCoursewareResult(String json) {
					onCoursewareListResult(json);
				}
			});
		}else if(mCWType == 1){
			mLoginHelper.setBestCoursewareResultListener(
					new LoginHelper.CourseWareResultListener() {
				
				@Override
				public void onCoursewareResult(String json) {
					onCoursewareListResult(json);
				}
			});
		}
	}
	
	//下拉刷新
	private void onRefreshComplete(int ...value){
		// Nothing happens unless a refresh started here is pending; with no arguments the plain
		// completion is used, with two the message and icon are passed on, and any other count
		// only clears the flag.
		if (mPullToRefresh) {
			mPullToRefresh = false;
			if (value==null||value.length==0){
				mPullRefreshListView.onRefreshComplete();
			}else if (value.length==2){
				mPullRefreshListView.onRefreshComplete(value[0], value[1]);
			}
		}
	}
	
	protected void refreshCourseware(boolean headerFresh){
		mPullToRefresh = true;
		
		if (networkAvailable) {
			// A header pull, or any pull before data has loaded, restarts from the first page.
			if (headerFresh || !mLoaded) {
				// 下拉刷新
				mLoginHelper.reqCourseware(mCWType, 20/*每页数量*/, 0);
			} else {
				if (mNoMore) {
					AnyvLog.d(TAG, "283");
					//显示已加载全部
					onRefreshComplete(R.string.no_more, -1);
				} else {
					//上滑加载
					long createTime = 0;
					// The creation time of the last cached item is the paging cursor for the next
					// request; 0 is sent when nothing is cached.
					if(mCWList!=null&&mCWList.size()>0){//这个关系到分页
						createTime = mCWList.get(mCWList.size()-1).getCreateTime();
					}
					mLoginHelper.reqCourseware(mCWType, 20/*每页数量*/, createTime);
				}
			}
		} else {
			// Without network the spinner is stopped with no request and no message.
			onRefreshComplete();
		}
	}
	
	protected void reqCoursewareFailed() {
		// The failure empty state is shown only if nothing was ever loaded; an existing list stays
		// visible.
		if(!mLoaded){
			setCoursewareList(null);
		}
		
		onRefreshComplete(R.string.refresh_failed, R.mipmap.ic_refresh_failed);
	}
	
	protected void startNetworkSetting() {
		startActivity((new Intent(Settings.ACTION_SETTINGS)));
	}
	
	protected void doItemClick(int position) {
		// networkAvailable is the value from the last check in onResume or in a network broadcast.
		if(!networkAvailable) {
			toastToUser(R.string.no_network);
		} else {
			CoursewareEntity courseware = mCWList.get(position);
			Intent intent = new Intent(mContext, PlayerActivity.class);
			intent.putExtra("video_src", 13);
			intent.putExtra("cwid", courseware.getCoursewareId());
			intent.putExtra("cwname", courseware.getCoursewareName());
			intent.putExtra("picurl", courseware.getPicUrl());
			mContext.startActivity(intent);
		}
	}

	private void toastToUser(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
	
	private void setCoursewareList(ArrayList<CoursewareEntity> list) {
		
		// null means the request failed or could not be made, and an empty list means the server
		// returned no items; a non-empty list leaves the empty view unchanged.
		if(list== null){//请求无数据的时候才显示面板
			setCWEmptyContent(false);
		}else if(list.size()==0){//请求有数据，但为0的时候显示面板
			setCWEmptyContent(true);
		}
		
		// The item width is computed only when the adapter is first created, and later calls just
		// swap the list.
		if (mAdapter == null) {
			// 视频之间及两侧都留有间隙
			int bothSideW = DataUtil
					.dip2px(mContext, COURSEWARE_SPACE) * 2;
			int w;
			if (DataUtil.isTablet()) {
				// Tablet: four gaps are removed across three columns, e.g. a 1920 px screen with a
				// 16 px gap gives (1920 − 64) / 3 = 618.
				w = DataUtil
						.getScreenW(getActivity().getWindowManager()
								.getDefaultDisplay()) - 2 * bothSideW;
				w = w / 3;
			} else {
				// Phone: three gaps around two columns, e.g. a 1080 px screen with a 24 px gap
				// gives (1080 − 72) / 2 = 504.
				w = DataUtil
						.getScreenW(getActivity().getWindowManager()
								.getDefaultDisplay()) - DataUtil.dip2px(mContext, COURSEWARE_SPACE) * 3;
				w = w / 2;
			}

			mAdapter = new CWListItemAdapter(list, mLayoutInflater, w);
			mAdapter.setUIListener(new CWListItemAdapter.UIListener() {
				@Override
				public void onItemClick(int position) {
					doItemClick(position);
				}
			});
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setCoursewareList(list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void setCWEmptyContent(boolean isEmpty) {//无数据初始化提示图
		int txtid;
		// isEmpty true selects the "no items" text and false selects the "can't get" text; any
		// type other than 0 uses the second variant.
		if(isEmpty){
			if(mCWType == 0){
				txtid = R.string.no_mincw;
			}else{
				txtid = R.string.no_bestcw;
			}
		}else{
			if(mCWType == 0){
				txtid = R.string.cant_get_minicw;
			}else{
				txtid = R.string.cant_get_bestcw;
			}
		}
		initEmptyContent();
		mEmptyImg.setImageResource(R.mipmap.ic_no_cw);
		mEmptyText.setText(txtid);
	}
	
	private BroadcastReceiver mBCReceiver;
	private void initBCReceiver() {

		mBCReceiver = new BroadcastReceiver() { //监听网络变化
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// 网络状态改变
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					// Broadcasts that arrive before the first display has been handled are ignored
					// so they cannot race with onResume.
					if (!mFirstShow) {//防止广播和onResume竞争的问题
						onNetworkChanged();
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBCReceiver, filter);
	}

	private void closeBCReceiver() {
		if (mBCReceiver != null) {
			mContext.unregisterReceiver(mBCReceiver);
			mBCReceiver = null;
		}
	}
	
	private void initEmptyContent() {
		// The empty layout is inflated once and set as the ListView's empty view, so the ListView
		// shows it whenever the adapter has no items.
		if (mEmptyContent == null) {
			mEmptyContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.empty_content, null);
			mEmptyImg = (ImageView) mEmptyContent.findViewById(R.id.empty_img);
			mEmptyText = (TextView) mEmptyContent.findViewById(R.id.empty_text);
			
			mEmptyContent.setGravity(Gravity.CENTER);
			mListView.setEmptyView(mEmptyContent);
		}
	}
	
	private void setNetworkViewState(boolean visible, int resId) {
		if (visible) {
			mNetworkText.setText(resId);
			mNetworkView.setVisibility(View.VISIBLE);
		} else {
			mNetworkView.setVisibility(View.GONE);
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
	
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 17 starts the delayed manual refresh and ON_RESUME redraws or loads from the current
            // state; other codes are ignored.
            switch (msg.what) {
            	case 17:
            		doManualRefresh();
                	break;
            	case ON_RESUME:
            		doOnResume();
            		break;
            }
        }
    };
	
	private void initView() {
		initNetworkView();
		
		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.courseware_list);

		// 同时支持下拉 上拉
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置上拉/下拉的样式
		ILoadingLayout headLayout = mPullRefreshListView
				.getLoadingLayoutProxy(true, false);
	    headLayout.setTextTypeface(Typeface.DEFAULT);  
		headLayout.setTextColor(Color.WHITE);
		Resources r = getResources();
		headLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.font_size_middle));  
		headLayout.setBKColor(r.getColor(R.color.color_refresh_bg));
		//设置下拉 上拉 时间文字颜色
		headLayout.setSubTextColor(Color.WHITE);
		headLayout.setSubTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.font_size_small));
		ILoadingLayout footLayout = mPullRefreshListView
				.getLoadingLayoutProxy(false, true);
		footLayout.setTextTypeface(Typeface.DEFAULT);  
		footLayout.setTextColor(Color.WHITE);
		footLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.font_size_middle));
		footLayout.setBKColor(r.getColor(R.color.color_refresh_bg));
		footLayout.setSubTextColor(Color.WHITE);
		footLayout.setSubTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.font_size_small));
		footLayout.setPullLabel(r.getString(R.string.loading_more));// 刚开始上拉的提示语
		// 设置拉动事件监听器
		mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						// The last-updated label is set only for a header pull, using the current
						// time at the moment the pull begins.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH 
								&& mPullRefreshListView.isHeaderShown()) {// 下拉刷新
							// 设置下拉刷新的时间
							LoadingLayout header = mPullRefreshListView.getHeaderLayout();
							header.setLastUpdatedLabel(DateUtils.formatDateTime(
									mContext, System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL));

						} 
					}

				});
		// 添加下拉刷新监听器
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pulls that start while a refresh started here is still pending are
						// ignored.
						if(!mPullToRefresh) {
							boolean isHeaderFresh = mPullRefreshListView.isHeaderShown();
							refreshCourseware(isHeaderFresh);
						}
						
					}
				});
		
		mListView = mPullRefreshListView.getRefreshableView();
		
		TextView title = (TextView) mContentView.findViewById(R.id.top_title);
		if(mCWType == 1){
			title.setText(R.string.tab_courseware);
		}else if(mCWType == 0){
			title.setText(R.string.tab_minicourseware);
		}
	}
}
