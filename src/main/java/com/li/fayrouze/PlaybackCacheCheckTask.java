package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that aligns cache entries with the playlist and playback state. A true result
 * means some entry changed.
 */
final class PlaybackCacheCheckTask extends AsyncTask {
	Audio72647 activity;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		boolean changed = false;
		// Without a playlist or cache service nothing changes and the result is false.
		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean wifiReq = NetworkChecker.isStorageAvailable();
			boolean netAvailable = NetworkChecker.isNetworkAvailable();
			int currentIndex;
			if (this.activity.audioService != null) {
				boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
				AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				currentIndex = this.activity.playlist.size();

				// The loop stops early once the task is cancelled.
				for (int i = 0; i < currentIndex && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String path = item.getUrl();
						boolean isCurrentItem = item.isSame(currentItem);
						CacheItem cacheItem;
						if (this.activity.audioCacheService.contains(path)) {
							cacheItem = this.activity.audioCacheService.getItem(path);
							// Clears a download flag unless storage is mounted and the item is
							// protected.
							if (cacheItem.isDownloading() && (!wifiReq || !this.activity.isItemProtected(this.activity,path))) {
								this.activity.audioCacheService.setDownloading(path, false);
								changed = true;
							}

							CacheState state = cacheItem.getState();
							// With a network, queued entries start downloading, only for cacheable
							// non-local items. This does not count as a change.
							if (netAvailable && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getSource().isLocal()) {
									this.activity.audioCacheService.startDownload(item.getUrl(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
								this.activity.audioCacheService.setState(path, CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item is marked STREAMING, PLAYING or PAUSED from the service
						// state. In any other state it is left as is.
						if (playingPlaylist && isCurrentItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setState(path, CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.audioCacheService.setState(path, CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setState(path, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no playback service bound, only download flags are checked.
				currentIndex = this.activity.playlist.size();

				for (int i = 0; i < currentIndex && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String path = item.getUrl();
						if (this.activity.audioCacheService.contains(path)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
							if (cacheItem.isDownloading() && (!wifiReq ||
							!this.activity.isItemProtected(this.activity,path))) {
								this.activity.audioCacheService.setDownloading(path, false);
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
		// The list redraws only when something changed and the task was not cancelled.
		if (!this.isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}
}
