package com.dralerio.lagureggaejawa;

import android.widget.Toast;

final class Audio600837Closure19 implements Runnable {
    final Audio600837 activity;

    Audio600837Closure19(Audio600837 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
