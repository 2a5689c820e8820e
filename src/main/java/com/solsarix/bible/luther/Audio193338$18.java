/*
 * Shows track info for an item whose metadata could not be read: only title and description are
 * filled and the rest are blank. It then shows dialog 2 and logs the error label to analytics.
 */
package com.solsarix.bible.luther;

final class Audio193338$18
	implements Runnable
{
	final AudioItem item;
	final Audio193338 owner;
	
	@Override
	final public void run()
	{
		owner.removeDialog(3);
		Audio193338.access$4900(owner);
		Audio193338.access$5100(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio193338.access$4700(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	Audio193338$18(Audio193338 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
