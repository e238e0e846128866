/*
 * Finishes a track info load. It closes the AUDIO_DIALOG_GETTING_TRACK_INFO dialog, applies the
 * loaded metadata through applyTrackInfo and opens AUDIO_DIALOG_TRACK_INFO with showingTrackInfo
 * set.
 */
package com.li.fayrouze;

final class Audio72666_PrepareTrackRunnable
    implements Runnable
{
	final Audio72666 player;
    final AudioItem item;
    final LoadResult metadata;

    Audio72666_PrepareTrackRunnable( Audio72666 audio72666, AudioItem audioitem, LoadResult loadresult )
    {
        player = audio72666;
        item = audioitem;
        metadata = loadresult;
    }

    @Override
    public final void run()
    {
        player.removeDialog( Audio72666.AUDIO_DIALOG_GETTING_TRACK_INFO );
        player.applyTrackInfo( item, metadata );
        player.showingTrackInfo = true;
        player.showDialog( Audio72666.AUDIO_DIALOG_TRACK_INFO );
    }
}
