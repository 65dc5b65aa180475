// Stand-in for the native ijk player's track info: a track's type (MediaPlayer.TrackInfo numbers) and format keys.
package tv.danmaku.ijk.media.player.misc;

import java.util.Map;

public class IjkTrackInfo {
	private final int m_TrackType;
	private final Map<String, String> m_Format;

	/**
	 * Unlike ijkplayer's constructor, which takes stream metadata, this takes the type and format
	 * map directly.
	 */
	public IjkTrackInfo(int trackType, Map<String, String> format) {
		m_TrackType = trackType;
		m_Format = format;
	}

	public int getTrackType() {
		return m_TrackType;
	}

	public IMediaFormat getFormat() {
		return new IMediaFormat() {
			public String getString(String name) {
				return m_Format.get(name);
			}

			public int getInteger(String name) {
				return Integer.parseInt(m_Format.get(name));
			}
		};
	}
}
