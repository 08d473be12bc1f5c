/*
 * Shows the user's collected items in a pull-to-refresh list: pulling down reloads the first page
 * and pulling up loads the next page. onResume re-registers a connectivity receiver and reads the
 * network state. It then posts message 17 to show the refreshing header first, or posts ON_RESUME
 * directly; doOnResume either requests the first 20 items or redraws from memory. Requests go
 * through the shared LoginHelper, whose listener feeds onCollectListResult; that replaces or
 * appends mList, sets mNoMore, ends the refresh animation and updates the adapter. mPullToRefresh
 * marks a refresh in progress, and tapping a row opens PlayerActivity for that item.
 */
package com.edu.school;

import android.app.Activity;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.edu.school.utils.CWCollectEntity;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.LoginHelper;
import com.edu.school.view.utils.CollectAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class CollectActivity extends Activity {

	/**
	 * One of two message codes handled by mHandler; 17 is the other and leads to doManualRefresh.
	 */
	private static final int ON_RESUME = 1;
	private static final String TAG = "CollectActivity";
	private ImageView mBackView;
	private TextView mTitle;
	private PullToRefreshListView mPullToRefreshListView;
	private BroadcastReceiver mBCReceiver;
	private RelativeLayout mNetworkView;
	private TextView mNetworkText;
	private LoginHelper mLoginHelper;
	/**
	 * Rows shown by the adapter: null until a result arrives, replaced on a header refresh and
	 * appended to on a footer load.
	 */
	private ArrayList<CWCollectEntity> mList;
	private ListView mListView;
	private RelativeLayout mEmptyContent;
	private ImageView mEmptyImg;
	private TextView mEmptyText;
	private CollectAdapter mAdapter;
	/**
	 * True when the last page held fewer than 20 items; a footer pull then ends with the "no more"
	 * label and sends no request.
	 */
	private boolean mNoMore;
	/**
	 * True while a refresh is running; the pull listener sends no request while it is set, and
	 * onRefreshComplete acts only when it is set.
	 */
	private boolean mPullToRefresh;
	/**
	 * Set by the first non-empty response; until then any pull requests the first page and a
	 * failure shows the empty view.
	 */
	private boolean mLoaded;
	private boolean networkAvailable;
	/**
	 * True until the first doOnResume; the connectivity receiver ignores changes until then,
	 * because doOnResume sets the banner itself.
	 */
	private boolean mFirstShow = true;

	/**
	 * Created with the activity on the main thread, so both messages run there, after the current
	 * callback returns.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ON_RESUME:
					doOnResume();
					break;

				case 17:
					doManualRefresh();
					break;

				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_activity);
		initView();
		initLoginHelper();
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeBCReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		closeBCReceiver();
		initBCReceiver();
		networkAvailable = DataUtil.checkNetwork();
		// on first show with network, show the refreshing header before loading
		if (mFirstShow && networkAvailable) {
			mHandler.sendEmptyMessageDelayed(17, 100);
		} else {
			mHandler.sendEmptyMessage(ON_RESUME);
		}
	}

	/**
	 * The flag is set before setRefreshing so that the pull listener's guard sends no request of
	 * its own; the first-page request comes from the ON_RESUME posted 500 ms later.
	 */
	protected void doManualRefresh() {
		mPullToRefresh = true;
		mPullToRefreshListView.setRefreshing(true);
		mHandler.sendEmptyMessageDelayed(ON_RESUME, 500);
	}

	protected void doOnResume() {
		// With no network, the first show draws the "can't get" empty view, and each resume shows
		// the banner.
		if (!networkAvailable) {
			if (mFirstShow) {
				mFirstShow = false;
				setCollectList(null);
			}
			setNetworkViewState(true, R.string.no_network);
		} else {
			setNetworkViewState(false, 0);
			// Only the first show with network sends a request (page of 20, time 0); later resumes
			// redraw from memory, or show the empty view if nothing loaded yet.
			if (mFirstShow) {
				mFirstShow = false;
				mLoginHelper.reqCollectList(mLoginHelper.getUserName(), 20, 0);
			} else if (!mLoaded) {
				setCollectList(null);
			} else {
				setCollectList(mList);
			}
		}
	}

	/**
	 * A list that was already loaded stays on screen; only the refresh header gets the failure
	 * text and icon.
	 */
	protected void reqCollectListFailed() {
		if (!mLoaded) {
			setCollectList(null);
		}
		onRefreshComplete(R.string.refresh_failed, R.mipmap.ic_refresh_failed);
	}

	/**
	 * The flag is set first so that each branch below can end the animation through
	 * onRefreshComplete.
	 */
	protected void refreshCollectList(boolean header) {
		mPullToRefresh = true;
		if (networkAvailable) {
			// A header pull, or any pull before the first load, asks for the first page again.
			if (header || !mLoaded) {
				mLoginHelper.reqCollectList(mLoginHelper.getUserName(), 20, 0);
			} else {
				if (mNoMore) {
					onRefreshComplete(R.string.no_more, -1);
				} else {
					// load the page after the time of the last loaded item
					long time = 0;
					if (mList != null && mList.size() > 0) {
						time = mList.get(mList.size() - 1).getTime();
					}
					mLoginHelper.reqCollectList(mLoginHelper.getUserName(), 20, time);
				}
			}
		} else {
			// Without network the pull only stops its animation.
			onRefreshComplete();
		}
	}

	protected void onCollectListResult(String json) {
		// A null or empty response counts as a failed request.
		if (json == null || json.isEmpty()) {
			reqCollectListFailed();
		} else {
			mLoaded = true;
			ArrayList<CWCollectEntity> list = DataParser.parseCollectListByJson(json);
			// A page of 20 leaves more to load; a page of 7 sets mNoMore so the next footer pull
			// stops at once.
			if (list.size() < 20) {
				mNoMore = true;
			} else {
				mNoMore = false;
			}

			boolean header = mPullToRefreshListView.isHeaderShown();
			int firstNewPos = 0;
			// A header pull replaces the whole list; otherwise the new page is appended.
			if (header) {
				mList = list;
			} else {
				// mList is still null when the first result arrives while no header is shown.
				if (mList == null) {
					mList = list;
				} else {
					// With 20 items loaded and 20 more appended, firstNewPos is 20, so the list scrolls
					// to the first new row. It stays 0 on replace, so no scroll.
					firstNewPos = mList.size();
					mList.addAll(list);
				}
			}

			if (header) {
				onRefreshComplete(R.string.refresh_success, R.mipmap.ic_refresh_success);
			} else {
				if (mNoMore) {
					onRefreshComplete(R.string.no_more, -1);
				} else {
					onRefreshComplete();
				}
			}

			setCollectList(mList);
			if (firstNewPos != 0) {
				mListView.setSelection(firstNewPos);
			}
		}
	}

	protected void startNetworkSetting() {
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	/**
	 * The flag makes this act once per refresh, and later calls do nothing. No arguments ends the
	 * refresh plainly; two give a text id and an image id, with -1 passed where no image is given.
	 * Any other count clears the flag but leaves the animation running.
	 */
	private void onRefreshComplete(int... params) {
		if (mPullToRefresh) {
			mPullToRefresh = false;
			if (params == null || params.length == 0) {
				mPullToRefreshListView.onRefreshComplete();
			} else if (params.length == 2) {
				mPullToRefreshListView.onRefreshComplete(params[0], params[1]);
			}
		}
	}

	/**
	 * null shows the "can't get collect" empty view and an empty list shows "no collect"; a
	 * non-empty list leaves the empty view as it is. The adapter is built once and later only gets
	 * the new list.
	 */
	private void setCollectList(ArrayList<CWCollectEntity> list) {
		if (list == null) {
			setEmptyContent(false);
		} else if (list.size() == 0) {
			setEmptyContent(true);
		}
		if (mAdapter == null) {
			mAdapter = new CollectAdapter(list, getLayoutInflater());
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setEmptyContent(boolean noCollect) {
		int stringId;
		if (noCollect) {
			stringId = R.string.no_collect;
		} else {
			stringId = R.string.cant_get_collect;
		}

		// Builds the empty view on first use and sets it as the list's empty view.
		initEmptyContent();
		mEmptyImg.setImageResource(R.mipmap.ic_no_collect);
		mEmptyText.setText(stringId);
	}

	private void setNetworkViewState(boolean show, int textId) {
		if (show) {
			mNetworkText.setText(textId);
			mNetworkView.setVisibility(View.VISIBLE);
		} else {
			mNetworkView.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates only the flag and the banner; the list is not reloaded when the network returns.
	 */
	protected void onNetworkChanged() {
		networkAvailable = DataUtil.checkNetwork();
		setNetworkViewState(!networkAvailable, R.string.no_network);
	}

	private void initBCReceiver() {
		mBCReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					if (!mFirstShow) {
						onNetworkChanged();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBCReceiver, filter);
	}

	private void closeBCReceiver() {
		// Registered in onResume and removed in onStop, or in the next onResume when no onStop came
		// between. The null check keeps a second onStop from unregistering twice.
		if (mBCReceiver != null) {
			unregisterReceiver(mBCReceiver);
			mBCReceiver = null;
		}
	}

	private void initLoginHelper() {
		// The results of every reqCollectList call below come back through this listener into
		// onCollectListResult.
		mLoginHelper = LoginHelper.getInstance();
		mLoginHelper.setCollectListListener(new LoginHelper.CollectListListener() {
			@Override
			public void onCollectList(String json) {
				onCollectListResult(json);
			}
		});
	}

	private void initEmptyContent() {
		if (mEmptyContent == null) {
			mEmptyContent = (RelativeLayout) getLayoutInflater().inflate(R.layout.empty_content, null);
			mEmptyImg = (ImageView) mEmptyContent.findViewById(R.id.empty_img);
			mEmptyText = (TextView) mEmptyContent.findViewById(R.id.empty_text);
			mEmptyContent.setGravity(Gravity.CENTER);
			mPullToRefreshListView.setEmptyView(mEmptyContent);
		}
	}

	private void initNetworkView() {
		mNetworkView = (RelativeLayout) findViewById(R.id.network);
		mNetworkText = (TextView) mNetworkView.findViewById(R.id.waring_context);
		mNetworkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNetworkSetting();
			}
		});
	}

	private void initView() {
		mBackView = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);

		mTitle.setText(R.string.my_collect);
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// BOTH turns on the pull-down header and the pull-up footer; isHeaderShown tells them
		// apart later.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout headerLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		headerLayout.setTextTypeface(Typeface.DEFAULT);
		headerLayout.setTextColor(Color.WHITE);
		Resources res = getResources();
		headerLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.font_size_middle));
		headerLayout.setBKColor(res.getColor(R.color.color_refresh_bg));
		headerLayout.setSubTextColor(Color.WHITE);
		headerLayout.setSubTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.font_size_small));

		// The footer uses the header's styling plus a "loading more" pull label.
		ILoadingLayout footerLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		footerLayout.setTextTypeface(Typeface.DEFAULT);
		footerLayout.setTextColor(Color.WHITE);
		footerLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.font_size_middle));
		footerLayout.setBKColor(res.getColor(R.color.color_refresh_bg));
		footerLayout.setSubTextColor(Color.WHITE);
		footerLayout.setSubTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.font_size_small));
		footerLayout.setPullLabel(res.getString(R.string.loading_more));
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a running refresh sends no second request.
				if (!mPullToRefresh) {
					boolean header = mPullToRefreshListView.isHeaderShown();
					refreshCollectList(header);
				}
			}
		});
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				startPlayActivity(pos);
			}
		});

		initNetworkView();
	}

	/**
	 * Reads the item at pos from mList and passes its title, picture URL and id to the player.
	 */
	private void startPlayActivity(int pos) {
		CWCollectEntity entity = mList.get(pos);
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("video_src", 15);
		intent.putExtra("cwname", entity.getTitle());
		intent.putExtra("picurl", entity.getPicUrl());
		intent.putExtra("cwid", entity.getId());
		startActivity(intent);
	}
}
