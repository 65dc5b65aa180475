// Stand-in for the native ijk player's media meta data: the container format's names.
package tv.danmaku.ijk.media.player;

/**
 * The library's class also holds duration, bit rate and streams.
 */
public class IjkMediaMeta {
	public String mFormat;
}
