/*
 * An AsyncTask whose background step only posts a ShareImageRunnable to the screen's UI thread, so
 * rendering the bitmap and starting the share both run on the main thread.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.os.AsyncTask;

class ShareImageTask extends AsyncTask<Void, Void, Void> {
    final ShareClickListener listener;

    ShareImageTask(ShareClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        listener.screen.runOnUiThread(new ShareImageRunnable(this));
        return null;
    }
}
