/*
 * A Runnable that closes the screen's track info progress dialog and shows a long toast saying the
 * track info could not be got.
 */
package com.dralerio.lagureggaejawa;

import android.widget.Toast;

final class Audio600837TrackInfoError implements Runnable {
    final Audio600837 activity;

    Audio600837TrackInfoError(Audio600837 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio600837.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
