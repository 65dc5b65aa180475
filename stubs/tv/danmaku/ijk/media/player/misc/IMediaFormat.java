// Stand-in for the native ijk player's track format: its keys as read by AVProVideoIjkPlayer.
package tv.danmaku.ijk.media.player.misc;

public interface IMediaFormat {
	String getString(String name);

	int getInteger(String name);
}
