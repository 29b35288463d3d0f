package com.talrilix.android.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talrilix.android.R;
import com.talrilix.android.models.CategoryTreeDao;

import java.util.List;

/**
 * The drawer's categories: one group per entry of the flat list the drawer builds. Level 1
 * entries (no children) are section titles; level 2 entries expand to their children, whose
 * clicks the drawer handles through getChild. Ids are category ids.
 */
public class NavDrawerAdapter extends BaseExpandableListAdapter {

    private AppCompatActivity mActivity;
    /**
     * The drawer refills this same list and calls notifyDataSetChanged.
     */
    private List<CategoryTreeDao> mCategories;
    private LayoutInflater mInflater;

    public NavDrawerAdapter(AppCompatActivity activity, List<CategoryTreeDao> categories) {
        mActivity = activity;
        mCategories = categories;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    /**
     * Level 1 entries carry an empty list; a missing list counts as none.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        List<CategoryTreeDao> children = mCategories.get(groupPosition).getChildren();
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mCategories.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mCategories.get(groupPosition).getCatId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((CategoryTreeDao) getChild(groupPosition, childPosition)).getCatId();
    }

    /**
     * A "SEMUA" child shares its group's id, so ids are not unique across the list.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_navdrawer_group, parent, false);
        }
        TextView tvSection = (TextView) convertView.findViewById(R.id.tv_section);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);

        CategoryTreeDao item = mCategories.get(groupPosition);
        if (item.getLevel() == 1) {
            tvSection.setText(item.getName());
            tvSection.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setText(item.getName());
            tvName.setVisibility(View.VISIBLE);
            tvSection.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_navdrawer_child, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setText(((CategoryTreeDao) getChild(groupPosition, childPosition)).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
