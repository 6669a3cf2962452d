/*
 * Builds its layout in code: a path label, a choose button and a list of folders. open() is the
 * only method that changes the shown folder, and it refreshes current, folders and the list
 * adapter together so list positions match entries of folders. Browsing starts at external
 * storage, and the button returns current with RESULT_OK.
 */
package ru.torvetra.mds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder chooser for devices below KitKat. ".." goes up, a folder opens it, and the button returns
 * the open folder in the extra "foldersave".
 */
public class FolderPicker extends Activity {
    private File current;
    /**
     * Parallel to the list rows: index 0 is the parent when there is one, then the subfolders in
     * sorted order.
     */
    private final List<File> folders = new ArrayList<File>();
    private TextView path;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        path = new TextView(this);
        Button choose = new Button(this);
        choose.setText("Выбрать эту папку");
        list = new ListView(this);
        layout.addView(path);
        layout.addView(choose);
        layout.addView(list);
        setContentView(layout);

        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The returned path is whatever open() last set as current at the moment of the
                // click.
                setResult(RESULT_OK, new Intent().putExtra("foldersave", current.getAbsolutePath()));
                finish();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes folders directly because open() filled folders and the row
                // names in the same order.
                open(folders.get(position));
            }
        });
        // The first open() has to come after path and list exist, since open() writes into both.
        open(Environment.getExternalStorageDirectory());
    }

    void open(File folder) {
        current = folder;
        folders.clear();
        List<String> names = new ArrayList<String>();
        // The filesystem root has no parent, so no ".." row is added there.
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles returns null for a folder that cannot be read; the list then shows only "..",
        // if the folder has a parent.
        File[] children = folder.listFiles();
        if (children != null) {
            // File ordering compares pathnames, so names sort case-sensitively, for example "Zed"
            // before "alpha".
            Arrays.sort(children);
            for (File f : children) {
                // Plain files are skipped; only folders can be entered or chosen.
                if (f.isDirectory()) {
                    folders.add(f);
                    names.add(f.getName());
                }
            }
        }
        path.setText(folder.getAbsolutePath());
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
