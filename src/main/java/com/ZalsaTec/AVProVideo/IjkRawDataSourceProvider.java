/*
 * Serves the player random reads from an asset's region of the package file through one
 * FileChannel. Each position is relative to the asset and is shifted by the descriptor's start
 * offset.
 */
package com.ZalsaTec.AVProVideo;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

// Hands the player an asset's bytes, which lie inside the app's package file
public class IjkRawDataSourceProvider implements IMediaDataSource {
	private AssetFileDescriptor m_Descriptor;
	private FileChannel m_Channel;

	public IjkRawDataSourceProvider(AssetFileDescriptor descriptor) {
		m_Descriptor = descriptor;
		m_Channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
	}

	public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
		// Reads are cut at the asset's length. Example: length 1000, position 990, size 64 reads
		// 10 bytes; position 1000 returns -1.
		long remaining = m_Descriptor.getLength() - position;
		if (remaining <= 0) {
			return -1;
		}
		return m_Channel.read(ByteBuffer.wrap(buffer, offset, (int) Math.min(size, remaining)), m_Descriptor.getStartOffset() + position);
	}

	public long getSize() {
		return m_Descriptor.getLength();
	}

	public void close() throws IOException {
		m_Descriptor.close();
	}
}
