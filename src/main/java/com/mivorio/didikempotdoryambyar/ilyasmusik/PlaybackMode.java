/*
 * A single-constant enum; STREAM is the only playback mode it offers.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

/**
 * How the screens play a track. Tracks are streamed, that is played from where they are, or from
 * the cached copy where the audio cache holds one.
 */
public enum PlaybackMode {
	STREAM
}
