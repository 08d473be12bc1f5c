/*
 * Wraps an EditText and an arrow, and the arrow opens or closes a PopupWindow holding a ListView
 * whose DropAdapter reads mData. Rows change only through setDropData. Picking a row copies its
 * value into the field and reports it, while deleting a row only reports it. onShowDropList runs
 * before each opening, so the listener can refresh the rows first. The popup also closes on a
 * pick, a delete, a list that becomes empty and detaching from the window.
 */
package com.edu.school.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edu.school.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line text field with an arrow that opens a drop-down list of saved values (accounts or
 * servers). Picking a row puts its value into the field; each row has its own delete control.
 */
public class AnyvDropDownView extends LinearLayout {
    private EditText mEditText;

    private ImageView mArrow;

    private PopupWindow mDropWindow;

    private DropAdapter mAdapter;

    /**
     * The one list that the adapter and both click handlers read; a delete does not edit it, so it
     * changes only when setDropData replaces its contents.
     */
    private final ArrayList<String> mData = new ArrayList<String>();

    private ItemClickLisener mItemClickLisener;

    /**
     * onItemClicked is called after the field took the picked value; onShowDropList is called
     * just before the list opens, so the data can be refreshed with setDropData.
     */
    public interface ItemClickLisener {
        void onItemClicked(int position, String value);

        /**
         * Only reports the row and removes nothing itself, so the listener must pass the shortened
         * list back through setDropData for the row to disappear.
         */
        void onItemDelete(int position, String value);

        void onShowDropList();
    }

    public AnyvDropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setOnItemClickListener(ItemClickLisener listener) {
        mItemClickLisener = listener;
    }

    /**
     * An open list that becomes empty closes.
     */
    public void setDropData(List<String> data) {
        // The elements are copied into mData rather than the caller's list being kept, so later
        // edits to that list show only after the next call.
        mData.clear();
        mData.addAll(data);
        mAdapter.notifyDataSetChanged();
        if (mData.isEmpty()) {
            dismissDropList();
        }
    }

    public void setText(String text) {
        mEditText.setText(text);
        // Puts the cursor after the last character, so typing continues after the value that was
        // set.
        mEditText.setSelection(mEditText.getText().length());
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setHint(CharSequence hint) {
        mEditText.setHint(hint);
    }

    public void setHint(int resId) {
        mEditText.setHint(resId);
    }

    public void setTextSize(int unit, float size) {
        mEditText.setTextSize(unit, size);
    }

    public void setHintColor(int color) {
        mEditText.setHintTextColor(color);
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup first, so it does not stay up after its anchor has left the window.
        dismissDropList();
        super.onDetachedFromWindow();
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the layout's children to this LinearLayout, which the
        // findViewById calls below then search.
        inflater.inflate(R.layout.anyv_drop_down_view, this, true);
        mEditText = (EditText) findViewById(R.id.anyv_drop_down_edit);
        mArrow = (ImageView) findViewById(R.id.anyv_drop_down_arrow);
        mArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow works as a toggle: a tap while the list is open closes it, any other
                // tap tries to open it.
                if (mDropWindow.isShowing()) {
                    dismissDropList();
                } else {
                    showDropList();
                }
            }
        });

        mAdapter = new DropAdapter(inflater);
        // Inflated with no parent, because the list lives in the PopupWindow and not in this
        // view's hierarchy.
        ListView dropList = (ListView) inflater.inflate(R.layout.anyv_drop_down_list, null);
        dropList.setAdapter(mAdapter);
        dropList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is read before the popup closes and before setText, so the reported
                // position and value are those of the tapped row.
                String value = mData.get(position);
                dismissDropList();
                setText(value);
                if (mItemClickLisener != null) {
                    mItemClickLisener.onItemClicked(position, value);
                }
            }
        });
        // focusable true gives the popup key events such as back while it is open.
        mDropWindow = new PopupWindow(dropList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the list or the back key close it.
        mDropWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_white)));
        mDropWindow.setOutsideTouchable(true);
        mDropWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every way the popup closes, including an outside touch or back, resets the
                // selected look that showDropList gave the arrow.
                mArrow.setSelected(false);
            }
        });
    }

    private void showDropList() {
        // The listener is asked first, so it can refill mData through setDropData before the
        // emptiness check below sees it.
        if (mItemClickLisener != null) {
            mItemClickLisener.onShowDropList();
        }
        // With no rows the popup stays closed and the arrow keeps its unselected look.
        if (mData.isEmpty()) {
            return;
        }
        // Matches the popup to this view's width; before the first layout getWidth() is 0, so
        // WRAP_CONTENT is used instead.
        mDropWindow.setWidth(getWidth() > 0 ? getWidth() : LayoutParams.WRAP_CONTENT);
        // Anchored below this whole view, so the list lines up with the text field and not just
        // with the arrow.
        mDropWindow.showAsDropDown(this);
        mArrow.setSelected(true);
    }

    private void dismissDropList() {
        if (mDropWindow.isShowing()) {
            mDropWindow.dismiss();
        }
    }

    private void deleteItem(int position) {
        // Taken before the popup closes and before the listener runs, since the listener may
        // replace mData through setDropData during the callback.
        String value = mData.get(position);
        dismissDropList();
        if (mItemClickLisener != null) {
            mItemClickLisener.onItemDelete(position, value);
        }
    }

    private class DropAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        DropAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they do not follow a value across a setDropData call.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The ListView hands back recycled rows, so a row is inflated and its children cached
            // in a ViewHolder tag only when no old row is offered.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.anyv_drop_down_item, parent, false);
                holder = new ViewHolder();
                holder.mValue = (TextView) convertView.findViewById(R.id.anyv_drop_down_item_text);
                holder.mDelete = (ImageView) convertView.findViewById(R.id.anyv_drop_down_item_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mValue.setText(mData.get(position));
            // Set again on each bind because a recycled row may now show another position;
            // position is final so the inner class can capture it.
            holder.mDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(position);
                }
            });
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView mValue;
        ImageView mDelete;
    }
}
