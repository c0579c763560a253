package com.dralerio.lagureggaejawa;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and says whether it is gone. */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final DeleteCallback callback;

	DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
