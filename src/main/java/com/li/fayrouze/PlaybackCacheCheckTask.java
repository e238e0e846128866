/*
 * Background pass that reconciles each playlist entry's cache record with storage, network and
 * playback state. It returns whether any record was edited, and onPostExecute then refreshes the
 * list adapter once. The loop stops early if the task is cancelled. Entries missing from the cache
 * service get no record edits.
 */
package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackCacheCheckTask extends AsyncTask {
	Audio72647 activity;

	PlaybackCacheCheckTask(Audio72647 activity) {
		this.activity = activity;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Only cached-flag and status edits set this; starting a download does not mark the list
		// changed.
		boolean changed = false;
		if (activity.playlist != null && activity.audioCacheService != null) {
			// Both checks are read once before the loop, so a mount or network change during the
			// pass goes unseen.
			boolean storageAvailable = NetworkChecker.isStorageAvailable();
			boolean networkAvailable = NetworkChecker.isNetworkAvailable();
			int count;
			if (this.activity.audioService != null) {
				// When the service plays a different playlist, entries are compared against an
				// empty item, and the later status update still requires playingPlaylist.
				boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				count = this.activity.playlist.size();

				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String path = item.getUri();
						boolean isCurrentItem = item.isSame(currentItem);
						CacheItem cacheItem;
						if (this.activity.audioCacheService.contains(path)) {
							cacheItem = this.activity.audioCacheService.getItem(path);
							// Clears the cached flag unless storage is mounted and the item's cache
							// file exists.
							if (cacheItem.isCached() && (!storageAvailable || !this.activity.isCached(path))) {
								this.activity.audioCacheService.setCompleted(path, false);
								changed = true;
							}

							CacheState state = cacheItem.getState();
							// A queued entry starts a download only when the network is up and the
							// item is cacheable and not local. For example, a queued remote entry
							// with the network down stays queued.
							if (networkAvailable && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getType().isLocal()) {
									this.activity.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
								this.activity.audioCacheService.setStatus(path, CacheState.STOPPED);
								changed = true;
							}
						}

						// For the current item, the service sets the status: streaming or playing
						// while it plays, paused while it is paused, and the record is left
						// unchanged otherwise.
						if (playingPlaylist && isCurrentItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(path, CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.audioCacheService.setStatus(path, CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(path, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no playback service bound, only cached flags are checked.
				count = this.activity.playlist.size();

				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String path = item.getUri();
						if (this.activity.audioCacheService.contains(path)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
							if (cacheItem.isCached() && (!storageAvailable ||
							!this.activity.isCached(path))) {
								this.activity.audioCacheService.setCompleted(path, false);
								changed = true;
							}
						}
					}
				}
			}
		} else if (this.activity.playlist != null) {
			AudioCacheService cacheService = this.activity.audioCacheService;
		}

		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean)result;
		// A task cancelled after the pass skips the refresh, even if records changed.
		if (!this.isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}
}
