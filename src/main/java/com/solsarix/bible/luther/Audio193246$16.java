/*
 * Listener that shows track info for one item when stream info arrives; on error code -3 or -1 it
 * keeps the returned HTML in lastBadHtml, and ignores other errors.
 */
package com.solsarix.bible.luther;

final class Audio193246$16 implements StreamInfoTask.Listener
{
    final Audio193246 outer;
    final AudioItem item;

    Audio193246$16(Audio193246 audio193246, AudioItem audioitem)
    {
        outer = audio193246;
        item = audioitem;
    }

    @Override
    public final void onInfoReady(StreamInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
