package com.Belrario.dirchihaja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		this.callback.onDeleteResult(success);
	}
}
