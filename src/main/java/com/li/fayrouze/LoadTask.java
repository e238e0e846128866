package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each entry of Audio72654's playlist into line with its cache record,
 * the storage and network state and the audio service. A true result means some entry changed,
 * and the list is redrawn.
 */
final class LoadTask extends AsyncTask {

    final Audio72654 activity;

    LoadTask(Audio72654 activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        boolean changed = false;
        // Without a playlist or cache service nothing changes and the result is false.
        if (this.activity.playlist == null || this.activity.audioCacheService == null) {
            return Boolean.valueOf(changed);
        }

        boolean storageAvailable = NetworkChecker.isStorageAvailable();
        boolean networkAvailable = NetworkChecker.isNetworkAvailable();
        AudioService audioService = this.activity.audioService;
        AudioCacheService cacheService = this.activity.audioCacheService;
        Playlist playlist = this.activity.playlist;

        // Without an audio service only the cached marks are checked; play states are left alone.
        boolean playingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
        int count = playlist.size();

        // The loop stops early once the task is cancelled.
        for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
                continue;
            }
            String uri = item.getUri();
            boolean isCurrentItem = item.isSame(currentItem);
            if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // The cached mark is cleared when storage is unavailable or the file is gone.
                if (cacheItem.isCached() && (!storageAvailable || !this.activity.isCached(uri))) {
                    cacheService.setCompleted(uri, false);
                    changed = true;
                }

                if (audioService != null) {
                    CacheState state = cacheItem.getState();
                    // With a network, queued remote entries start downloading. This does not
                    // count as a change.
                    if (networkAvailable && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLocal()) {
                            cacheService.startDownload(uri, false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                        cacheService.setStatus(uri, CacheState.STOPPED);
                        changed = true;
                    }
                }
            }

            // The playing item is marked STREAMING, PLAYING or PAUSED from the service state.
            if (playingPlaylist && isCurrentItem) {
                if (audioService.isPlaying()) {
                    cacheService.setStatus(uri, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (audioService.isPaused()) {
                    cacheService.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                }
            }
        }

        return Boolean.valueOf(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The list redraws only when something changed and the task was not cancelled.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
