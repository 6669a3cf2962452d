/*
 * Shows a fixed about page. It hides MainActivity.include1, inflates pageabout, and keeps the
 * view's context and its textView1 in fields. The TextView field is static, so it is shared across
 * instances and still refers to the last inflated view after this fragment is gone.
 */
package ru.torvetra.mds;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class PageAbout extends Fragment{

    public View rootView;
    public Context context;


    public static ListView lv1;

    public static TextView text;
    public static View lastTouchedView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MainActivity.include1.setVisibility(View.GONE);
        rootView = inflater.inflate(R.layout.pageabout, container, false);

        context=rootView.getContext();

        text=(TextView) rootView.findViewById(R.id.textView1);


        return rootView;
    }

}
