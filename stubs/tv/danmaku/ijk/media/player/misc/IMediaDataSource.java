// Stand-in for the native ijk player's data source interface: the player reads a source through it.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
	int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

	long getSize() throws IOException;

	void close() throws IOException;
}
