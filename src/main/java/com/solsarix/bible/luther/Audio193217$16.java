package com.solsarix.bible.luther;

/**
 * Receives stream info for the single item passed in.
 */
final class Audio193217$16 implements StreamInfoTask.Listener
{
    final Audio193217 this$0;
    final AudioItem item;

    Audio193217$16(Audio193217 audio, AudioItem paramAudioItem)
    {
        this$0 = audio;
        item = paramAudioItem;
    }

    @Override
    public final void onInfo(TrackMetadata2 metadata)
    {
        Audio193217.access$3100(this$0, item, metadata);
    }

    @Override
    public final void onError(String errText, int errId)
    {
        // Only error ids -3 and -1 store the text; all other errors are ignored.
        if ((errId == -3) || (errId == -1))
            this$0.lastTrackInfoHtml = errText;
    }
}
