/*
 * Feeds an expandable navigation list, with groups and children drawn from two separate sources.
 * Each group row takes its title, subtitle and icon from three parallel arrays indexed by group
 * position, and the group count comes from the title array. A group's children are found by taking
 * the header title at the same position in _listDataHeader and looking up its list in
 * _listDataChild. The header list and child map must therefore cover every index of mTitle. Row
 * views passed in by the list are reused and inflated only when none is given.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class MenuListAdapter extends BaseExpandableListAdapter {
 
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;
    /**
     * mTitle, mSubTitle and mIcon are parallel arrays indexed by group position; the subtitle and
     * icon arrays need at least as many entries as mTitle.
     */
    String[] mTitle;
    String[] mSubTitle;
    int[] mIcon;
    LayoutInflater inflater;
    
    public MenuListAdapter(Context context, String[] title, String[] subtitle, int[] icon,
            List<String> listDataHeader,
            HashMap<String, List<String>> listChildData) {
        this._context = context;
        this.mTitle=title;
        this.mSubTitle=subtitle;
        this.mIcon=icon;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two-step lookup: group position to header title, then title to child list; each header
        // title needs an entry in the child map.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the index within its group, so the same id repeats across groups;
        // hasStableIds reports false accordingly.
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
 
        final String childText = (String) getChild(groupPosition, childPosition);
 
        // A recycled row arrives as convertView, so list_item is inflated only for a new row.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
 
        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);
        txtListChild.setText(childText);
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same header-to-map lookup as getChild, so the same precondition applies.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this.mTitle[groupPosition];
    }
 
    @Override
    public int getGroupCount() {
        // Uses the title array's length rather than the header list's size, so the header list
        // must be at least as long.
        return this.mTitle.length;
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
 
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
           LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {convertView = infalInflater.inflate(R.layout.drawer_list_item, null);
            }
            catch (Exception e) {}
        }
        TextView title=null;
            title = (TextView) convertView.findViewById(R.id.title);
            // A null typeface with BOLD renders the default typeface in bold.
            title.setTypeface(null, Typeface.BOLD);
            title.setText(headerTitle);
            TextView subtitle = (TextView) convertView
                    .findViewById(R.id.subtitle);
            // Subtitle and icon come from the arrays at the same group index as the title.
            subtitle.setText(mSubTitle[groupPosition]);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(mIcon[groupPosition]);
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not survive a change to the data.
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
