/*
 * Forwards stream metadata for one AudioItem to audio.showTrackInfo, and records some stream
 * errors on the same Audio193197 object.
 */
package com.solsarix.bible.luther;

final class Audio193197$16
        implements StreamMetadataReader.Listener
{
    /**
     * Both fields are set once at construction, so each listener reports for the one item it was
     * made with.
     */
    final Audio193197             audio;
    final AudioItem item;

    Audio193197$16(final Audio193197 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String streamUrl, final int code)
    {
        // Only codes -3 and -1 record the stream URL; other codes are ignored.
        if ((code == -3) || (code == -1))
        {
            audio.trackInfoError = streamUrl;
        }
    }
}
