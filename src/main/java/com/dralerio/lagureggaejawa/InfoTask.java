package com.dralerio.lagureggaejawa;

import android.os.AsyncTask;

/** A background task that fetches what the track info dialog shows; the screens cancel it with the progress dialog. */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
