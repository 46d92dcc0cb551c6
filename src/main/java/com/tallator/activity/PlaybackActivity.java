/*
 * Builds two grids from the storage root that PathConfig picks. Photos are the .jpg files directly
 * in FPV/PHOTOS. Videos are the subfolders of FPV/VIDEOS that hold an .avi named after the folder.
 * Each entry is a {picture, named file} pair, and FileAdapter shows a shrunken decode of the
 * picture with the named file's name under it. The action bar back button and the back key both
 * finish this screen and open MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.config.PathConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists what the live view took on the chosen storage: the photos of FPV/PHOTOS and the videos of
 * FPV/VIDEOS, each video shown by the cover .jpg in its folder.
 */
public class PlaybackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		String root = new PathConfig(this).getRootPath() + "/FPV";

		ArrayList<File[]> photos = new ArrayList<File[]>();
		// A photo is its own picture, so the pair holds the same file twice; files not ending in
		// .jpg are skipped.
		for (File f : list(new File(root, "PHOTOS"))) {
			if (f.getName().endsWith(".jpg"))
				photos.add(new File[] { f, f });
		}
		ArrayList<File[]> videos = new ArrayList<File[]>();
		// A folder X counts as a video only if X/X.avi exists; its cover is X/X.jpg beside it.
		for (File dir : list(new File(root, "VIDEOS"))) {
			File video = new File(dir, dir.getName() + ".avi");
			if (video.exists())
				videos.add(new File[] { new File(dir, dir.getName() + ".jpg"), video });
		}
		((GridView) findViewById(R.id.gd_Photos)).setAdapter(
				new FileAdapter(photos, R.layout.item_gridview_photos, R.id.image, R.id.title));
		((GridView) findViewById(R.id.gd_Videos)).setAdapter(
				new FileAdapter(videos, R.layout.item_gridview_videos, R.id.iv_Videos_Item, R.id.tv_Videos_Name_Item));

		findViewById(R.id.iv_playback_actionbar_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToMain();
			}
		});
	}

	/**
	 * listFiles gives null when the folder is missing, as before anything is taken, so the empty
	 * array keeps the loops and grids empty. Sorting by path puts same-length numeric names in
	 * ascending order.
	 */
	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private void backToMain() {
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Items are {picture, named file} pairs. */
	private class FileAdapter extends BaseAdapter {
		private ArrayList<File[]> items;
		private int layout, imageId, nameId;

		FileAdapter(ArrayList<File[]> items, int layout, int imageId, int nameId) {
			this.items = items;
			this.layout = layout;
			this.imageId = imageId;
			this.nameId = nameId;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			// The item is the named file, so for a video it is the .avi, not its cover.
			return items.get(position)[1];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(layout, parent, false);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side, e.g. 1280x720 becomes 320x180, one sixteenth of
			// the pixels.
			options.inSampleSize = 4;
			((ImageView) view.findViewById(imageId)).setImageBitmap(
					BitmapFactory.decodeFile(items.get(position)[0].getPath(), options));
			((TextView) view.findViewById(nameId)).setText(items.get(position)[1].getName());
			return view;
		}
	}
}
