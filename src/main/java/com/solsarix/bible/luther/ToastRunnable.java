package com.solsarix.bible.luther;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast saying that the track info could not be retrieved.
 */
final class ToastRunnable implements Runnable {

    final Audio193339 owner;

    ToastRunnable(Audio193339 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // The owner is used as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
