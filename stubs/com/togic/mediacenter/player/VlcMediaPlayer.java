// Stand-in for the media center's VLC player (soft decode); all behaviour is the plain stand-in in
// AbsMediaPlayer.
package com.togic.mediacenter.player;

public class VlcMediaPlayer extends AbsMediaPlayer {
}
