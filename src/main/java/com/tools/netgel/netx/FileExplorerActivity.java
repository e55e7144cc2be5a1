/*
 * Lets the user browse from the external storage root and pick a CSV file, then returns that
 * file's folder and name to the caller as an activity result. onCreate applies the app theme,
 * wires up the list and starts at the storage root. Each tap on a folder row or the up row calls
 * fillFileList again, which rebuilds the Entry list and installs a new FileAdapter. currentDir is
 * the shared state: it tracks the folder on screen and supplies the returned path when a file row
 * is chosen.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorerActivity extends BaseFragmentActivity {
	private TextView pathView;
	private FileAdapter fileAdapter;
	private ListView listView;
	private File currentDir;

	/**
	 * Rebuilds the list for dir. Subfolders come first, each showing the count of its direct
	 * children; after them come only files ending in .csv or .CSV, each showing its byte length.
	 * If listFiles returns null the loop throws, the exception is logged, and the list holds at
	 * most the up row.
	 */
	private void fillFileList(File dir) {
		File[] dirs = dir.listFiles();
		setTitle("Current Dir: " + dir.getName());
		List<Entry> directoryEntries = new ArrayList<Entry>();
		List<Entry> fileEntries = new ArrayList<Entry>();
		try {
			for (File file : dirs) {
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					int size = 0;
					if (files != null) {
						size = files.length;
					}
					String num_item = String.valueOf(size);
					// A count of 1 takes the R.string.item label; every other count, including 0,
					// takes R.string.items.
					if (size == 1)
						num_item += " " + getResources().getString(R.string.item);
					else
						num_item += " " + getResources().getString(R.string.items);
					directoryEntries.add(new Entry(file.getName(), num_item, file.getAbsolutePath()
							, R.drawable.folder, EntryType.Directory));
				}
				else {
					if (file.getName().endsWith(".csv") || file.getName().endsWith(".CSV")){
						fileEntries.add(new Entry(file.getName(), file.length() + " " +
								getResources().getString(R.string.size), file.getAbsolutePath(),
								R.drawable.csv, EntryType.File));
					}
				}
			}
		}
		catch (Exception e) {
			FileLogger.log("FileChooser.fillFileChooser", e.getMessage());
		}
		// Each group is sorted case-insensitively by name on its own, then files are appended, so
		// every folder stays above every file.
		Collections.sort(directoryEntries);
		Collections.sort(fileEntries);
		directoryEntries.addAll(fileEntries);
		// The up row goes at the top in every folder except the storage root, compared
		// case-insensitively, so browsing cannot climb above the root. Its path is
		// dir.getParent(), which is null at a filesystem root.
		if (!dir.getPath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
			directoryEntries.add(0, new Entry("..", "", dir.getParent(), R.drawable.empty, EntryType.Up));
		}
		// A new adapter is created for each folder instead of changing the previous adapter's
		// list.
		fileAdapter = new FileAdapter(this, R.layout.file, directoryEntries);
		listView.setAdapter(fileAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);

		netXApp = NetXApp.getInstance(this);
		themeColors = netXApp.getThemeColors();
		String languageTag = netXApp.getLanguageTag();
		applyThemeAndLanguage(themeColors, languageTag);

		LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
		linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);

		LinearLayout linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayout);
		linearLayoutTitle.setBackgroundColor(themeColors.textColor);
		ImageView backImageView = (ImageView) findViewById(R.id.imageViewBack);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileExplorerActivity.this.finish();
			}
		});

		pathView = (TextView) findViewById(R.id.textViewPath);
		listView = (ListView) findViewById(R.id.listView);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		final int pagerColor = themeColors.backgroundColor;
		listView.setBackgroundColor(pagerColor);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Entry entry = fileAdapter.getEntry(position);
				if (entry != null) {
					// Folder and up rows navigate, updating currentDir, the path label and the
					// list together. A row with a null path, such as an up row whose parent was
					// null, closes the activity without setting a result.
					if (entry.getType() == EntryType.Directory || entry.getType() == EntryType.Up) {
						if (entry.getPath() != null) {
							currentDir = new File(entry.getPath());
							pathView.setText(entry.getPath());
							fillFileList(currentDir);
						}
						else {
							finish();
						}
					}
					else {
						// Any other row is a CSV file. The caller receives the folder in the path
						// extra and the bare file name in fileName, and must join the two itself.
						Intent returnIntent = new Intent();
						returnIntent.putExtra("path", currentDir.toString());
						returnIntent.putExtra("fileName", entry.getName());
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		});
		// Browsing always starts at the external storage root, which is also the boundary that
		// fillFileList checks.
		currentDir = new File(Environment.getExternalStorageDirectory().getPath());
		pathView.setText(Environment.getExternalStorageDirectory().getPath());
		fillFileList(currentDir);
	}

	/**
	 * One list row. compareTo casts its argument to Entry and orders by lowercased name, so
	 * comparing with any other type throws ClassCastException, and a null name throws
	 * IllegalArgumentException.
	 */
	private class Entry implements Comparable {
		private String name;
		private String detail;
		private String path;
		private int iconResId;
		private EntryType type;

		public Entry(String n, String d, String p, int icoResId, EntryType entryType) {
			name = n;
			detail = d;
			path = p;
			iconResId = icoResId;
			type = entryType;
		}

		public int compareName(Entry o) {
			if (name != null)
				return name.toLowerCase().compareTo(o.getName().toLowerCase());
			else
				throw new IllegalArgumentException();
		}

		public String getName() {
			return name;
		}
		public String getDetail() {
			return detail;
		}

		public String getPath() {
			return path;
		}

		@Override
		public int compareTo(Object o) {
			return compareName((Entry) o);
		}
		int getIconResId() {
			return iconResId;
		}
		EntryType getType() {
			return type;
		}
	}

	private enum EntryType {
		Up, Directory, File
	}

	/**
	 * Adapts the Entry list to rows inflated from layoutResId. context must be an Activity,
	 * because getView casts it to get the layout inflater.
	 */
	private class FileAdapter extends BaseAdapter {
		private Context context;
		private int layoutResId;
		private List<Entry> entries;

		FileAdapter(Context c, int lrId, List<Entry> ent) {
			context = c;
			layoutResId = lrId;
			entries = ent;
		}

		public Entry getEntry(int i) {
			return entries.get(i);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row keeps its child views in a ViewHolder stored as its tag, so
			// findViewById runs only when a row is first inflated.
			ViewHolder holder;
			if(convertView==null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

				holder = new ViewHolder();

				holder.container = (LinearLayout) convertView.findViewById(R.id.linearLayout);
				holder.icon = (ImageView) convertView.findViewById(R.id.fileImageView);
				holder.nameView = (TextView) convertView.findViewById(R.id.fileTextView);
				holder.detailView = (TextView) convertView.findViewById(R.id.itemTextView);
				holder.divider = convertView.findViewById(R.id.view);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Entry entry = getEntry(position);
			// The divider is hidden on the first row only. Rows are recycled, so the else branch
			// must restore visibility on a row that was once first.
			if (position == 0) {
				holder.divider.setVisibility(View.INVISIBLE);
			}
			else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			holder.divider.setBackgroundColor(themeColors.rowDividerColor);

			// Theme colors are applied again on every bind, so a recycled row never keeps styling
			// from an earlier bind.
			holder.container.setBackgroundResource(themeColors.backgroundResource);
			holder.icon.setColorFilter(themeColors.iconTint);
			holder.icon.setImageResource(entry.getIconResId());
			holder.nameView.setText(entry.getName());
			holder.nameView.setTextColor(themeColors.textColor);
			holder.detailView.setText(entry.getDetail());
			holder.detailView.setTextColor(themeColors.textColorMuted);

			return convertView;
		}

		class ViewHolder {
			LinearLayout container;
			ImageView icon;
			TextView nameView;
			TextView detailView;
			View divider;
		}
	}
}
