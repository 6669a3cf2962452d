/*
 * Supplies a grid with one text cell per string in a caller-given array. The count, the item and
 * the cell text all read that array directly, and each item's id is its position.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MySimpleGridAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference, so changing an entry changes what later getView calls show for that cell.
     */
    public String[] item;

    public MySimpleGridAdapter(Context c,String[]Item) {
        mContext = c;
        item=Item;
    }

    public int getCount() {
        return item.length;
    }

    public Object getItem(int position) {
        return item[position];
    }

    public long getItemId(int position) {
        return position;
    }

    // inflate a grid cell and show the item's text in it
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView=convertView;

        // A recycled cell is reused as is, and only its text is replaced.
        if (convertView == null) {
            // if it's not recycled, inflate a new cell
            rowView = new View(mContext);

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.gridlayout, parent, false);

        }
        TextView textView = (TextView) rowView.findViewById(R.id.textpart);
        textView.setText(item[position]);

        return rowView;
    }



}
