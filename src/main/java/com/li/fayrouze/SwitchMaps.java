/*
 * Holds four lookup tables that turn constants of PlayOrder, PlaylistStatus, PlaybackState and
 * RepeatMode into small case numbers for switch statements. Each array is sized to its enum and
 * indexed by ordinal. The listed constants get 1, 2, 3 or 4 in the order they appear here, and any
 * other constant stays 0. For example, RepeatMode.ALL_TRACKS maps to 3 and PlaybackState.Paused to
 * 4.
 */
package com.li.fayrouze;

final class SwitchMaps {
	static final int[] $SwitchMap$com$li$fayrouze$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$li$fayrouze$PlaylistStatus;
	static final int[] $SwitchMap$com$li$fayrouze$PlayerState;
	static final int[] $SwitchMap$com$li$fayrouze$RepeatMode;
	
	static {
		// Each entry sits in its own try. A constant missing from the enum at run time raises
		// NoSuchFieldError, which leaves only that slot at 0 while the other entries are still
		// filled.
		try {
			$SwitchMap$com$li$fayrouze$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			;
		}
		
		$SwitchMap$com$li$fayrouze$PlaylistStatus = new int[PlaylistStatus.values().length];
		
		try {
			$SwitchMap$com$li$fayrouze$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			;
		}
		
		// The PlayerState table is indexed by PlaybackState ordinals.
		$SwitchMap$com$li$fayrouze$PlayerState = new int[PlaybackState.values().length];
		
		try {
			$SwitchMap$com$li$fayrouze$PlayerState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlayerState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlayerState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$PlayerState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
			;
		}
		
		$SwitchMap$com$li$fayrouze$RepeatMode = new int[RepeatMode.values().length];
		
		try {
			$SwitchMap$com$li$fayrouze$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			;
		}
		
		try {
			$SwitchMap$com$li$fayrouze$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			;
		}
		
	}
}
