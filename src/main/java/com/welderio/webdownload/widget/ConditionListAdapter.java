/*
 * Shows a list of NodeState conditions, each row giving a node's path and whether it is selected,
 * followed by one trailing row whose button adds instead of removes. The caller supplies the list
 * through setConditions and a single item-click listener. The remove buttons and the add button
 * both report through that listener with only a row position, so a position equal to the list size
 * marks the add row. Rows are recycled through a view holder kept in the row's tag.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welderio.webdownload.R;
import com.welderio.webdownload.parser.NodeState;

import java.util.ArrayList;

public class ConditionListAdapter extends BaseAdapter {
    private LayoutInflater                    mInflater       = null;
    private ArrayList<NodeState>              mConditions     = null;
    private AdapterView.OnItemClickListener   mItemClickListener = null;
    private View.OnClickListener              mRemoveClickListener;

    public ConditionListAdapter(Context context, ListView listView, AdapterView.OnItemClickListener onClickListener) {
        mInflater = LayoutInflater.from(context);
        mItemClickListener = onClickListener;
        mRemoveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener == null) { return; }
                // Forwards the position stored in the button's tag; parent, view and id are passed
                // as null, null and 0, so the receiver can rely on the position alone. With three
                // conditions the add row sends 3.
                mItemClickListener.onItemClick(null, null, (int)v.getTag(), 0);
            }
        };
    }

    /**
     * Before setConditions is called, or after it is given null, no rows are shown, not even the
     * add row; with two conditions this reports 3.
     */
    @Override
    public int getCount() {
        // One extra row for the "add" button
        return (mConditions == null) ? 0 : mConditions.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ConditionViewHolder        curHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_condition, null);
            curHolder = new ConditionViewHolder();
            curHolder.removeButton = (IconButton)convertView.findViewById(R.id.ib_remove);
            curHolder.conditionText = (TextView)convertView.findViewById(R.id.txt_condition);
            curHolder.stateText = (TextView)convertView.findViewById(R.id.txt_state);

            curHolder.removeButton.setOnClickListener(mRemoveClickListener);
            convertView.setTag(curHolder);
        } else {
            curHolder = (ConditionViewHolder)convertView.getTag();
        }

        // The position one past the last condition is the add row: its labels are cleared and it
        // gets the add icon, since a recycled row may still hold a condition's text.
        if (i >= mConditions.size()) {
            curHolder.removeButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
            curHolder.stateText.setText("");
            curHolder.conditionText.setText("");
        } else {
            NodeState       curCond = mConditions.get(i);
            curHolder.stateText.setText((curCond.isSelect()) ? R.string.select : R.string.unselect);
            curHolder.conditionText.setText(curCond.getNode().getPath());
            curHolder.removeButton.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
        }
        // The position is re-tagged on every bind because recycled buttons keep the tag of the row
        // they last showed.
        curHolder.removeButton.setTag(i);
        convertView.measure(ViewGroup.LayoutParams.MATCH_PARENT, 0);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setConditions(ArrayList<NodeState> condList) { mConditions = condList; }

    private class ConditionViewHolder {
        public IconButton   removeButton;
        public TextView     conditionText;
        public TextView     stateText;
    }
}
