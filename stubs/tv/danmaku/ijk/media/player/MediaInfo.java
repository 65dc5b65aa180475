// Stand-in for the native ijk player's media info: what the stand-in player probed.
package tv.danmaku.ijk.media.player;

/**
 * The library's class also names the player and its decoders.
 */
public class MediaInfo {
	public IjkMediaMeta mMeta;
}
