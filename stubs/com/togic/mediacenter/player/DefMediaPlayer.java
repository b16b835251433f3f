// Stand-in for the media center's platform-decoder player (hard decode); all behaviour is the
// plain stand-in in AbsMediaPlayer.
package com.togic.mediacenter.player;

public class DefMediaPlayer extends AbsMediaPlayer {
}
