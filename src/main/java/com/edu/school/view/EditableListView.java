/*
 * Wraps a list in a screen with a back button, a title, a delete icon that switches into edit
 * mode, an empty-state placeholder, and an edit toolbar with delete and clear buttons. The view
 * handles only the visible edit-mode state and forwards every click to the UIListener, which owns
 * the selection and the data. The host supplies items through setAdapter and calls refreshContent
 * after changing them. It also calls setSelectedCount as the selection changes and exitEditMode
 * when it is done, for example after deleting. Edit mode is held only in which of the delete icon,
 * the cancel text and the toolbar are visible.
 */
package com.edu.school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.edu.school.R;

// 带编辑功能的listview
public class EditableListView extends LinearLayout {
	private static final String TAG = "EditableListView";

	protected UIListener mUIListener;
	private TextView mTitleView;
	private TextView mCancel;
	private Button mDeleteBtn;
	private LinearLayout mEditToolbar;
	private ImageView mDelete;
	private ListView mListView;
	private ImageView mEmptyImg;
	private TextView mEmptyText;
	private String mDeleteStr;

	public interface UIListener {
		void onEnterEditMode();// 进入编辑模式回调
		void onExitEditMode();
		void onClickDelete();// 未进入编辑模式着不可点击删除
		void onClickClear();
		void onItemClick(int pos);// 列表item点击回调
		void onClickBack();// 返回按钮点击回调
	}

	public void setUIListener(UIListener listener) {
		this.mUIListener = listener;
	}

	/**
	 * A positive count switches the delete button to its active background and appends the count,
	 * so 3 selected items show the delete string followed by "(3)". Zero or a negative count
	 * restores the gray background and the bare label.
	 */
	public void setSelectedCount(int count) {
		if (count > 0) {
			mDeleteBtn.setBackgroundResource(R.drawable.selector_delete);
			mDeleteBtn.setText(String.format("%s(%d)", mDeleteStr, count));
		} else {
			mDeleteBtn.setBackgroundResource(R.color.color_gray);
			mDeleteBtn.setText(mDeleteStr);
		}
	}

	/**
	 * Restores the header to its normal state and hides the toolbar. Pass false when the host
	 * exits edit mode itself, so onExitEditMode is not called back into code that is already
	 * handling the exit.
	 */
	public void exitEditMode(boolean needCb) {
		mCancel.setVisibility(View.GONE);
		mDelete.setVisibility(View.VISIBLE);
		mEditToolbar.setVisibility(View.GONE);
		if (needCb && mUIListener != null) {
			mUIListener.onExitEditMode();
		}
	}

	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}

	private BaseAdapter mAdapter;

	/**
	 * The delete icon's visibility is worked out from the stored adapter, so the field is assigned
	 * before the check.
	 */
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		setVisibilityOfDelBtn();
		mListView.setAdapter(adapter);
	}

	// 设置无数据提示
	public void setEmptyResources(int imgRes, int strRes) {
		if (mEmptyImg != null) {
			mEmptyImg.setImageResource(imgRes);
		}
		if (mEmptyText != null) {
			mEmptyText.setText(strRes);
		}
	}
	
	/**
	 * Pass true when items were added or removed, so the delete icon is hidden once the list
	 * becomes empty or shown again when it fills; false only redraws the rows.
	 */
	public void refreshContent(boolean sizeChanged) {
		if (sizeChanged) {
			setVisibilityOfDelBtn();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	// 根据列表是否有数据显示或隐藏删除按钮
	private void setVisibilityOfDelBtn() {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			mDelete.setVisibility(View.GONE);
		} else {
			mDelete.setVisibility(View.VISIBLE);
		}
	}

	public EditableListView(Context context) {
		super(context);
		initView(context);
	}

	public EditableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EditableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Inflated with attachToRoot set, so the layout's views become children of this view and
		// the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.editable_listview, this,
				true);
		ImageView back = (ImageView) findViewById(R.id.back);
		mTitleView = (TextView) findViewById(R.id.title);

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIListener != null) {
					mUIListener.onClickBack();
				}
			}
		});
		mDeleteStr = context.getString(R.string.delete);
		mListView = (ListView) findViewById(R.id.listview);
		RelativeLayout emptyContent = (RelativeLayout) findViewById(R.id.emptyView);
		mEmptyImg = (ImageView) findViewById(R.id.empty_img);
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		// The list shows emptyContent in its place whenever the adapter reports no items.
		mListView.setEmptyView(emptyContent);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mUIListener != null) {
					mUIListener.onItemClick(position);
				}
			}
		});
		mDelete = (ImageView) findViewById(R.id.action);
		mCancel = (TextView) findViewById(R.id.action_text);
		mEditToolbar = (LinearLayout) findViewById(R.id.edit_toolbar);
		mDeleteBtn = (Button) findViewById(R.id.left);
		Button clearBtn = (Button) findViewById(R.id.right);
		mDelete.setImageResource(R.mipmap.ic_delete);
		// Entering edit mode hides the delete icon and shows the cancel text and the toolbar;
		// cancel reverses this through exitEditMode(true).
		mDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDelete.setVisibility(View.GONE);
				mCancel.setVisibility(View.VISIBLE);
				mEditToolbar.setVisibility(View.VISIBLE);
				if (mUIListener != null) {
					mUIListener.onEnterEditMode();
				}
			}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitEditMode(true);
			}
		});
		mDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIListener != null) {
					mUIListener.onClickDelete();
				}
			}
		});
		clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIListener != null) {
					mUIListener.onClickClear();
				}
			}
		});
	}
}
