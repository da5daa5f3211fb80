/*
 * Shows one folder at a time from two parallel lists built together: the row texts handed to the
 * adapter and, at the same index, the full path each row stands for. A click looks up that path,
 * so a folder row rebuilds both lists for the new folder, while a file row wraps its path in a
 * MyParcelable under the "name_of_extra" key and finishes. Browsing starts at the folder named by
 * the starting intent's path extra.
 */
package com.dalnelio.irpilot;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder's sub-folders and the files that end with one of the allowed extensions, and
 * returns the picked file's full path with result code 1, as DbExplorer does.
 */
public class FileExplorer extends ListActivity {

	/**
	 * Full paths in the same order as the shown rows, so a clicked position maps straight to its
	 * file; replaced whole on each getDir call.
	 */
	private List<String> path = null;
	private String[] extensions = null;
	private TextView myPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		myPath = (TextView) findViewById(R.id.path);

		// The allowed extensions come joined with '#', e.g. ".jpg#.gif#.png#.bmp".
		extensions = getIntent().getStringExtra(MainActivity.EXTRA_EXTENSION).split("#");
		getDir(getIntent().getStringExtra(MainActivity.EXTRA_PATH));
	}

	private void getDir(String dirPath) {
		myPath.setText(dirPath);
		List<String> item = new ArrayList<String>();
		path = new ArrayList<String>();

		File f = new File(dirPath);
		// The first entry goes up one folder, except at the root.
		if (f.getParent() != null) {
			item.add("../");
			path.add(f.getParent());
		}
		File[] files = f.listFiles();
		// listFiles gives null when the path is not a readable folder, and then only the "../"
		// row, if any, is shown.
		if (files != null) {
			// Sorts by path name, so folders and files appear in one mixed name order rather than
			// folders first.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					item.add(file.getName() + "/");
					path.add(file.getPath());
				} else if (isAllowed(file.getName())) {
					item.add(file.getName());
					path.add(file.getPath());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext, item));
	}

	private boolean isAllowed(String name) {
		for (String ext : extensions) {
			// Lowercasing the name lets "TV.BMP" match ".bmp"; the first extension that ends the
			// name wins.
			if (name.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(path.get(position));
		if (file.isDirectory()) {
			getDir(file.getPath());
		} else {
			// The picked path rides back inside MyParcelable, which MainActivity reads from the
			// result intent.
			MyParcelable myParcelableObject = new MyParcelable(file.getPath());
			Intent intent = getParentActivityIntent();
			intent.putExtra("name_of_extra", myParcelableObject);
			setResult(1, intent);
			finish();
		}
	}
}
