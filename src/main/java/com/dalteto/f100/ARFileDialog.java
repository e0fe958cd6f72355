/*
 * Each call to showDialog reads the folder again and keeps only plain files (not directories)
 * whose names end with the given text. It sorts the names and shows them as the items of an
 * AlertDialog titled with the folder's absolute path. A click rebuilds the File from the folder
 * and the clicked name and hands it to the listeners in the order they were added. The listener
 * list is read when the item is clicked, so a listener added after showDialog but before the click
 * is still called.
 */
package com.dalteto.f100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// Lists the files of one folder whose names end with a given ending, and tells each listener
// the file picked.
public class ARFileDialog {

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity activity;
	private final File path;
	private final String fileEndsWith;
	private final ArrayList<FileSelectedListener> listeners = new ArrayList<FileSelectedListener>();

	public ARFileDialog(Activity activity, File path, String fileEndsWith) {
		this.activity = activity;
		this.path = path;
		this.fileEndsWith = fileEndsWith;
	}

	public void addFileListener(FileSelectedListener listener) {
		listeners.add(listener);
	}

	public void showDialog() {
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null when the path is not a readable directory; the check below then
		// leaves the list empty, and the dialog opens with no items.
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(fileEndsWith)) names.add(f.getName());
			}
		}
		final String[] fileList = names.toArray(new String[0]);
		// Sorting happens before setItems, so the index that onClick receives points into the same
		// order the user saw; "a.frq" comes before "b.frq" whatever order the folder returns.
		Arrays.sort(fileList);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(path.getAbsolutePath());
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File file = new File(path, fileList[which]);
				for (FileSelectedListener listener : listeners) listener.fileSelected(file);
			}
		});
		builder.show();
	}
}
