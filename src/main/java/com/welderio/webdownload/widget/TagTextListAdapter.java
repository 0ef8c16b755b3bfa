/*
 * Lists HTML nodes by their text and text length, and each row's control depends on the page mode.
 * In SINGLE mode a check box marks the node hidden; otherwise an add button is shown, whose clicks
 * are forwarded only in MULTIPLE mode. Toggling a box flips the node's hidden flag, refreshes the
 * list and tells the outer checked listener whether every node is now hidden. Rows are recycled
 * through a view holder, and the row position travels in each control's tag.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welderio.webdownload.ActivityMain;
import com.welderio.webdownload.R;
import com.welderio.webdownload.parser.HtmlNode;

import java.util.ArrayList;

public class TagTextListAdapter extends BaseAdapter {
    private LayoutInflater                  inflater                        = null;
    private ArrayList<HtmlNode>             tags                            = null;
    /**
     * Outer listener; it receives the select-all result with a null button, not the changes of
     * single rows.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener    = null;
    private AdapterView.OnItemClickListener itemClickListener               = null;
    private ActivityMain.PageMode           mode                            = ActivityMain.PageMode.SINGLE;
    /**
     * Inner listener attached to every row's check box; it finds the node by the position held in
     * the box's tag.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    private View.OnClickListener            clickListener;

    public TagTextListAdapter(Context context, ArrayList<HtmlNode> tagList
            , CompoundButton.OnCheckedChangeListener onCheckedChangeListener, AdapterView.OnItemClickListener onClickListener) {
        inflater = LayoutInflater.from(context);
        tags = tagList;
        checkedChangeListener = onCheckedChangeListener;
        itemClickListener = onClickListener;

        checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (tags == null) { return; }
                int                 position = (int)checkBox.getTag();
                HtmlNode            node = tags.get(position);
                // Checked means hidden; updateSelectAll(true) then redraws the rows and reports
                // the select-all state.
                node.setHidden(isChecked);
                updateSelectAll(true);
            }
        };

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add-button clicks are dropped outside MULTIPLE mode, even though the button is
                // visible in every mode other than SINGLE.
                if (mode != ActivityMain.PageMode.MULTIPLE) { return; }
                if (itemClickListener == null) { return; }
                itemClickListener.onItemClick(null, null, (int)v.getTag(), 0);
            }
        };
    }

    //BaseAdapter 오버라이드

    @Override
    public int getCount() {
        return (tags == null) ? 0 : tags.size();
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
        TagViewHolder        curHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tag_text, null);
            curHolder = new TagViewHolder();
            curHolder.rowView = convertView;
            curHolder.checkBox = (SafeCheckBox)convertView.findViewById(R.id.chk_text_select);
            curHolder.addButton = (IconButton)convertView.findViewById(R.id.ib_add);
            curHolder.tagTextView = (TextView)convertView.findViewById(R.id.txt_tag_text);
            curHolder.qtyTextView = (TextView)convertView.findViewById(R.id.txt_tag_text_qty);

            curHolder.addButton.setOnClickListener(clickListener);
            curHolder.checkBox.setOnCheckedChangeListener(checkChangeListener);
            convertView.setTag(curHolder);
        } else {
            curHolder = (TagViewHolder)convertView.getTag();
        }

        if (mode == ActivityMain.PageMode.SINGLE) {
            curHolder.checkBox.setVisibility(View.VISIBLE);
            curHolder.addButton.setVisibility(View.GONE);
        } else {
            curHolder.checkBox.setVisibility(View.GONE);
            curHolder.addButton.setVisibility(View.VISIBLE);
        }

        HtmlNode            node = tags.get(i);

        curHolder.tagTextView.setText(node.getText());
        // The count shown is the character length of the node's text; for example, "Hello" shows
        // 5.
        curHolder.qtyTextView.setText("" + node.getText().length());

        // Positions are re-tagged on each bind because recycled rows keep their previous tags.
        curHolder.checkBox.setTag(i);
        curHolder.addButton.setTag(i);
        if (node.isHidden()) {
            curHolder.rowView.setBackgroundColor(0xffe4adbb);
            // Hidden rows are tinted and checked. Setting the box silently keeps the inner
            // listener from firing while binding, which would rewrite the hidden flag and call
            // notifyDataSetChanged again from inside getView.
            curHolder.checkBox.setCheckedSilently(true, false);
        } else {
            curHolder.rowView.setBackgroundColor(0x00000000);
            curHolder.checkBox.setCheckedSilently(false, false);
        }
        return convertView;
    }

    public void setTags(ArrayList<HtmlNode> tagList) { tags = tagList; }

    //공개 메소드
    public void setMode(ActivityMain.PageMode mode) { this.mode = mode; }
    /**
     * Always notifies the list first; the select-all report follows only when a list, the flag and
     * the outer listener are all present.
     */
    public void updateSelectAll(boolean isNotfyChange) {
        super.notifyDataSetChanged();
        if (tags == null) { return; }
        if (!isNotfyChange) { return; }
        if (checkedChangeListener == null) { return; }
        // Starts true and becomes false at the first visible node, so an empty list reports all
        // selected; nodes that are hidden, hidden and shown report false.
        boolean                     isSelectAll = true;

        for (int i = 0; i < tags.size(); ++i) {
            HtmlNode		curNode = tags.get(i);
            if (!curNode.isHidden()) { isSelectAll = false; break; }
        }

        checkedChangeListener.onCheckedChanged(null, isSelectAll);
    }

    private class TagViewHolder {
        public View                     rowView;
        public SafeCheckBox             checkBox;
        public IconButton               addButton;
        public TextView                 tagTextView;
        public TextView                 qtyTextView;
    }
}
