package com.solsarix.bible.luther;

final class Audio193335$16 implements com.solsarix.bible.luther.MediaCallbacks.Listener
{

    final Audio193335 owner;
    final AudioItem item;

    Audio193335$16(Audio193335 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata2)
    {
        owner.showTrackInfo(item, metadata2);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE store the URL in mLastBad7Html. Other error codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
            owner.mLastBad7Html = streamUrl;
    }
}
