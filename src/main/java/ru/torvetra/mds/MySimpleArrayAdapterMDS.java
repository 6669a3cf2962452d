/*
 * Binds parallel per-record arrays to the rows of a list. Each position indexes the same element
 * in every array, and getView copies those elements into one inflated rowlayoutmds row. Rows are
 * reused through a ViewHolder stored as the view's tag, so most binding steps set their widget in
 * both branches of their check, which keeps a previous record's values from showing. Any array may
 * be null, which skips or clears its part of the row. LongToTime formats second counts as minutes
 * and seconds for the label bookmark and the length field.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Only lable goes to ArrayAdapter, so its length sets the row count. Every other array indexed
 * without a bounds check must hold at least that many elements, or binding for that row stops at
 * the first out-of-range read.
 */
public class MySimpleArrayAdapterMDS extends ArrayAdapter<String>
{

    private final Context context;
    private final String[] lable;
    private final String[] desc;
    private final int[] ico;
    /**
     * A MarkBook value is divided by 1000 before formatting, and any value below 0 means the row
     * has no mark.
     */
    private final int[] length, size, MarkBook;
    public final int[] comments, bitrate, downloads;
    public final double[] rating;
    public final String[] streaming_date;
    public final boolean[] favourite;
    public final boolean[] listen;
    /**
     * Caches the row's child views after the first findViewById lookups, so reused rows skip the
     * search. The three *ico fields are filled only when streaming_date is null, which is the same
     * case in which getView later reads them.
     */
    static class ViewHolder
    {
        public TextView TextLabel, TextDesc, TextSize, TextLength, Trating,Tcomments,Tdownloads,Tbitrate,Tdate;
        public ImageView imageView,favour,liste,downloadsico,commentsico,ratingico;
    }
    /**
     * The arrays are stored by reference, so a caller that later writes into one of them changes
     * what the next getView shows for that row.
     */
    public MySimpleArrayAdapterMDS(Context context,

                                   int[] ico1,
                                   String[] lable1,
                                   String[] desc1,
                                   int[] length1,
                                   int[] size1,
                                   double[] rating1,
                                   int[] comments1,
                                   int[] bitrate1,
                                   int[] downloads1,
                                   String[] streaming_date1,
                                   int[] MarkBook1,
                                   boolean[] favourite1,
                                   boolean[] listen1

                                   ) {
        // Passing lable1 as the item list makes ArrayAdapter report lable1.length as the count.
        super(context, R.layout.rowlayoutmds, lable1);
        this.context = context;
        ico = ico1;
        lable = lable1;
        desc = desc1;
        length = length1;
        size = size1;
        rating = rating1;
        comments = comments1;
        bitrate = bitrate1;
        downloads = downloads1;
        streaming_date = streaming_date1;
        favourite = favourite1;
        listen = listen1;
        MarkBook = MarkBook1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a row the list is recycling. A new row is inflated and its holder built
        // only when it is null.
        View rowView=convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing attachToRoot as false lets the ListView add the row itself, while parent
            // still supplies the layout parameters.
            rowView = inflater.inflate(R.layout.rowlayoutmds, parent, false);

            ViewHolder viewHolder=new ViewHolder();
            viewHolder.TextLabel=(TextView) rowView.findViewById(R.id.label);
            viewHolder.TextDesc=(TextView) rowView.findViewById(R.id.desc);
            viewHolder.TextLength=(TextView) rowView.findViewById(R.id.length);
            viewHolder.TextSize=(TextView) rowView.findViewById(R.id.size);
            viewHolder.Trating=(TextView) rowView.findViewById(R.id.rating);
            viewHolder.Tcomments=(TextView) rowView.findViewById(R.id.comments);
            viewHolder.Tbitrate=(TextView) rowView.findViewById(R.id.bitrate);
            viewHolder.Tdownloads=(TextView) rowView.findViewById(R.id.downloads);
            viewHolder.Tdate=(TextView) rowView.findViewById(R.id.date);
            viewHolder.favour=(ImageView) rowView.findViewById(R.id.favour);
            viewHolder.liste=(ImageView) rowView.findViewById(R.id.listen);
            viewHolder.imageView=(ImageView)rowView.findViewById(R.id.ico);
            // These icon views are looked up only when there is no streaming date array, which
            // matches the hiding step at the end of getView.
            if (streaming_date == null) {
                viewHolder.downloadsico=(ImageView) rowView.findViewById(R.id.downloadsico);
                viewHolder.commentsico=(ImageView) rowView.findViewById(R.id.commentsico);
                viewHolder.ratingico=(ImageView) rowView.findViewById(R.id.ratingico);
            }
            // Storing the holder as the tag is what lets the cast below work for both new and
            // recycled rows.
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Any exception thrown while binding, such as an index past the end of one array, is
        // caught below. The row is then returned with whatever fields were set before the
        // exception.
        try {
            // A bookmark of 0 or more is divided by 1000 and put before the title. For example,
            // 65000 becomes 65 and is shown as "1:05 " followed by the label.
            if (MarkBook != null && MarkBook[position] > -1 && lable != null) {
                holder.TextLabel.setText(LongToTime(MarkBook[position] / 1000) + " " + lable[position]);
            } else if (lable != null) {
                holder.TextLabel.setText(lable[position]);
            }
            if (desc != null) {
                holder.TextDesc.setText(desc[position]);
            }

            // A length of 0 clears size and the save icon too. size must be non-null whenever
            // length is.
            if (length != null && length[position] != 0) {
                holder.TextLength.setText(LongToTime(length[position]));

                // Integer division truncates, so a size of 5000 gives 4 and the text "4MB".
                holder.TextSize.setText(size[position] / 1024 + "MB");

                if (ico != null) {
                    // An OutOfMemoryError while setting the drawable is caught here, so the rest
                    // of the row still binds.
                    try {
                        // A value of 1 selects the save icon, 0 selects saveno, and any other
                        // value selects saveload.
                        if (ico[position] == 1) {
                            holder.imageView.setImageResource(R.drawable.save);
                        } else if (ico[position] == 0) {
                            holder.imageView.setImageResource(R.drawable.saveno);
                        } else
                            holder.imageView.setImageResource(R.drawable.saveload);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }

            } else {
                // Clearing all three keeps a recycled row from showing another record's length,
                // size or icon.
                holder.TextLength.setText("");
                holder.TextSize.setText("");
                holder.imageView.setImageDrawable(null);
            }
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between records.
            if (favourite != null && favourite[position]) {
                holder.favour.setVisibility(ImageView.VISIBLE);
            } else holder.favour.setVisibility(ImageView.INVISIBLE);
            if (listen != null && listen[position]) {
                holder.liste.setVisibility(ImageView.VISIBLE);
            } else holder.liste.setVisibility(ImageView.INVISIBLE);
            // A rating of -1 marks an entry without stats and clears them. Otherwise comments,
            // downloads and bitrate must be non-null too. Only streaming_date is bounds-checked,
            // so it may be shorter.
            if (rating != null && rating[position] != -1) {
                holder.Trating.setText("" + rating[position]);
                holder.Tcomments.setText("" + comments[position]);
                holder.Tdownloads.setText("" + downloads[position]);
                holder.Tbitrate.setText(bitrate[position] + " кб/с");
                if (streaming_date != null && position < streaming_date.length && streaming_date[position] != null) {
                    holder.Tdate.setText(streaming_date[position]);
                }
            } else {
                holder.Trating.setText("");
                holder.Tcomments.setText("");
                holder.Tdownloads.setText("");
                holder.Tbitrate.setText("");
                holder.Tdate.setText("");
            }

            // Without a streaming date array, the rating, comment and download icons are hidden.
            // With one, they keep whatever visibility the layout gave them.
            if (streaming_date == null) {
                holder.ratingico.setVisibility(ImageView.INVISIBLE);
                holder.commentsico.setVisibility(ImageView.INVISIBLE);
                holder.downloadsico.setVisibility(ImageView.INVISIBLE);
            }

        }catch (Exception e){

        }

        return rowView;
    }

    /**
     * Splits a count of seconds into whole minutes and the remainder, padding the seconds to two
     * digits. Minutes are not wrapped into hours, so 3725 gives "62:05" and 59 gives "0:59".
     */
    public String LongToTime(long Time) {
        int sek= (int) (Time % 60);
        int minut= (int) (Time / 60);
        if (sek<10){return  minut+":0"+sek;}
        else
        {return  minut+":"+sek;}
    }
}
