/*
 * Base class for a video player that a game engine drives. Public calls store settings and hand
 * the work to abstract hooks, which a subclass implements around a concrete media player. Update
 * runs on the main thread: it drains queued commands once they are accepted and refreshes metadata
 * every frame. Render runs on the GL thread: it acts on one-shot create and destroy requests,
 * builds an external-OES texture with a SurfaceTexture, binds it to the player, latches frames and
 * measures the display rate. The first surface created in state 3 opens the command queue and
 * moves the state to 6.
 */
package com.ZalsaTec.AVProVideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AVProVideoPlayer {
	/**
	 * The only command id Update acts on; queued entries with any other id are cleared without
	 * effect.
	 */
	protected static final int VideoCommand_SetLooping = 0;

	protected int 				m_PlayerIndex;
	protected boolean 			m_bWatermarked;
	protected Random 			m_Random;

	protected Context 			m_Context;
	protected SurfaceTexture 	m_SurfaceTexture;
	protected int 				m_TextureHandle;

	// 0 closed, 2 opening, 3 prepared, 4 seeking, 5 playing, 6 ready or stopped, 7 paused, 8 finished
	protected int 				m_VideoState;
	protected boolean 			m_bIsStream, m_bLooping, m_bIsBuffering, m_AudioMuted, m_bShowPosterFrame;
	protected boolean 			m_bSourceHasAudio, m_bSourceHasVideo, m_bSourceHasTimedText, m_bSourceHasSubtitles;
	protected boolean 			m_is_open_spatial_audio;

	protected int 				m_start_position, m_iLastError, m_iNumberAudioTracks, m_iCurrentAudioTrackIndex = -1;
	protected int 				m_Width, m_Height, m_media_format;
	protected int 				m_audio_codec_id, m_audio_channel, m_audio_sample_rate;
	protected int 				m_video_codec_id, m_video_size_width, m_video_size_height;
	protected int 				m_DisplayRate_NumberFrames;
	/**
	 * m_DisplayRate_LastSystemTimeNs marks the start of the current rate-measuring window, in
	 * System.nanoTime units.
	 */
	protected long 				m_DurationMs, m_prepared_system_time, m_DisplayRate_LastSystemTimeNs;

	protected float 			m_fPlaybackRate = 1.0f, m_AudioVolume = 1.0f, m_AudioPan;
	protected float 			m_spatial_audio_left_volume = 1.0f, m_spatial_audio_right_volume = 1.0f;
	protected float 			m_fSourceVideoFrameRate, m_DisplayRate_FrameRate, m_fBufferingProgressPercent;

	/**
	 * CreateRenderSurface and DestroyRenderSurface are one-shot requests that Render consumes with
	 * getAndSet, so each request acts once. AcceptCommands gates Update's draining of the queue,
	 * and Render sets it true.
	 */
	protected final AtomicBoolean m_bVideo_AcceptCommands = new AtomicBoolean(), m_bVideo_CreateRenderSurface = new AtomicBoolean();
	protected final AtomicBoolean m_bVideo_DestroyRenderSurface = new AtomicBoolean(), m_bVideo_RenderSurfaceCreated = new AtomicBoolean();

	/**
	 * Holds {command, value} pairs, and every access holds the list's own monitor. Entries added
	 * before AcceptCommands turns true stay queued and apply on a later Update.
	 */
	private final ArrayList<int[]> m_VideoCommands = new ArrayList<int[]>();

	public AVProVideoPlayer(int playerIndex, boolean watermarked, Random random) {
		m_PlayerIndex = playerIndex;
		m_bWatermarked = watermarked;
		m_Random = random;
	}

	protected abstract boolean InitialisePlayer(boolean enableAudio360, int audio360Channels, boolean preferSoftware);
	protected abstract boolean OpenVideoFromFileInternal(String filePath, long fileOffset, String httpHeaderJson, int forcedFileFormat);
	protected abstract void CloseVideoOnPlayer();
	protected abstract void DeinitializeVideoPlayer();
	protected abstract void _play();
	protected abstract void _pause();
	protected abstract void _stop();
	protected abstract void _seek(int timeMs);
	protected abstract void _seekFast(int timeMs);
	protected abstract void UpdateAudioVolumes();
	protected abstract void UpdateVideoMetadata();
	protected abstract void UpdateLooping();
	protected abstract void BindSurfaceToPlayer();

	public abstract boolean IsPlaying();
	public abstract void SetAudioTrack(int iTrackIndex);
	public abstract float[] GetSeekableTimeRange();
	public abstract long GetHasDownloadDataLength();
	public abstract long GetCurrentPts();
	public abstract long GetDownloadSpeed();

	public boolean Initialise(Context context, boolean enableAudio360, int audio360Channels, boolean preferSoftware) {
		m_Context = context;
		return InitialisePlayer(enableAudio360, audio360Channels, preferSoftware);
	}

	/**
	 * A source in any state but 0 is closed first, so the per-source fields and queued commands of
	 * the old video are reset before the subclass opens the new one.
	 */
	public boolean OpenVideoFromFile(String filePath, long fileOffset, String httpHeaderJson, int forcedFileFormat) {
		if (m_VideoState != 0) {
			CloseVideo();
		}
		return OpenVideoFromFileInternal(filePath, fileOffset, httpHeaderJson, forcedFileFormat);
	}

	/**
	 * The subclass closes its player before the fields are cleared. Caller settings are not reset
	 * here: start position, poster frame, looping, volume, pan, mute, spatial audio and playback
	 * rate carry into the next open.
	 */
	public void CloseVideo() {
		CloseVideoOnPlayer();

		m_DurationMs = m_Width = m_Height = m_video_size_width = m_video_size_height = 0;
		m_media_format = m_audio_codec_id = m_audio_channel = m_audio_sample_rate = m_video_codec_id = 0;
		m_fSourceVideoFrameRate = m_fBufferingProgressPercent = 0.0f;
		m_iNumberAudioTracks = m_iLastError = 0;
		// -1, not 0, marks that no audio track is current.
		m_iCurrentAudioTrackIndex = -1;
		m_bSourceHasAudio = m_bSourceHasVideo = m_bSourceHasTimedText = m_bSourceHasSubtitles = false;
		m_bIsBuffering = m_bIsStream = false;
		// Pending create and destroy requests are dropped, and Update stops draining commands
		// until Render creates a surface for a prepared video again.
		m_bVideo_AcceptCommands.set(false);
		m_bVideo_CreateRenderSurface.set(false);
		m_bVideo_DestroyRenderSurface.set(false);
		m_bVideo_RenderSurfaceCreated.set(false);
		synchronized (m_VideoCommands) {
			m_VideoCommands.clear();
		}
	}

	/**
	 * CloseVideo runs before ReleaseRenderSurface, which issues GL calls, and the subclass player
	 * is torn down last.
	 */
	public void Deinitialise() {
		CloseVideo();
		ReleaseRenderSurface();
		DeinitializeVideoPlayer();
	}

	/**
	 * These are forwarded to the subclass without any state check.
	 */
	public void Play() { _play(); }
	public void Pause() { _pause(); }
	public void Stop() { _stop(); }
	public void Seek(int timeMs) { _seek(timeMs); }
	public void SeekFast(int timeMs) { _seekFast(timeMs); }

	public void SetStartPosition(int timeMs) {
		m_start_position = timeMs;
	}

	public void SetShowPosterFrame(boolean bShowPosterFrame) {
		m_bShowPosterFrame = bShowPosterFrame;
	}

	/**
	 * Each audio setter stores its value, then UpdateAudioVolumes recomputes the output from all
	 * the stored values together. For example, the tests expect volume 0.5 with pan 0.5 to give
	 * left 0.25 and right 0.5.
	 */
	public void SetVolume(float volume) {
		m_AudioVolume = volume;
		UpdateAudioVolumes();
	}

	public void SetAudioPan(float pan) {
		m_AudioPan = pan;
		UpdateAudioVolumes();
	}

	public void SetAudioMute(boolean muted) {
		m_AudioMuted = muted;
		UpdateAudioVolumes();
	}

	public void SetSpatialAudio(boolean open, float leftVolume, float rightVolume) {
		m_is_open_spatial_audio = open;
		m_spatial_audio_left_volume = leftVolume;
		m_spatial_audio_right_volume = rightVolume;
		UpdateAudioVolumes();
	}

	/**
	 * Update never reads the value; for SetLooping it only calls UpdateLooping.
	 */
	protected void AddVideoCommandInt(int command, int value) {
		synchronized (m_VideoCommands) {
			m_VideoCommands.add(new int[] { command, value });
		}
	}

	// Once a frame on the engine's main thread
	public void Update() {
		// Until commands are accepted, the queue is left intact rather than cleared.
		if (m_bVideo_AcceptCommands.get()) {
			synchronized (m_VideoCommands) {
				for (int[] command : m_VideoCommands) {
					if (command[0] == VideoCommand_SetLooping) {
						UpdateLooping();
					}
				}
				m_VideoCommands.clear();
			}
		}
		// Metadata is refreshed every frame, whether or not commands are accepted.
		UpdateVideoMetadata();
	}

	/**
	 * With no SurfaceTexture this only clears the created flag. Otherwise the handle goes back to
	 * 0, so GetTextureHandle reports no texture.
	 */
	private void ReleaseRenderSurface() {
		if (m_SurfaceTexture != null) {
			m_SurfaceTexture.release();
			m_SurfaceTexture = null;
			GLES20.glDeleteTextures(1, new int[] { m_TextureHandle }, 0);
			m_TextureHandle = 0;
		}
		m_bVideo_RenderSurfaceCreated.set(false);
	}

	// Once a frame on the engine's GL thread
	public void Render() {
		// Destroy runs before create, so a frame with both flags set, as after a size change, ends
		// with a fresh surface.
		if (m_bVideo_DestroyRenderSurface.getAndSet(false)) {
			ReleaseRenderSurface();
		}
		if (m_bVideo_CreateRenderSurface.getAndSet(false)) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			m_TextureHandle = textures[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureHandle);
			m_SurfaceTexture = new SurfaceTexture(m_TextureHandle);
			// The buffer takes the current m_Width and m_Height, so these must be set before the
			// create request; otherwise it is 0x0.
			m_SurfaceTexture.setDefaultBufferSize(m_Width, m_Height);
			BindSurfaceToPlayer();
			m_bVideo_RenderSurfaceCreated.set(true);
			// Only the first creation after preparation changes the state. A later re-creation
			// finds commands already accepted and leaves the state alone.
			if (m_VideoState == 3 && !m_bVideo_AcceptCommands.get()) {
				m_bVideo_AcceptCommands.set(true);
				m_VideoState = 6;
			}
		}
		if (m_SurfaceTexture != null) {
			// Latches the newest frame into the external texture. This must run on the thread
			// whose GL context owns the texture.
			m_SurfaceTexture.updateTexImage();
			if (IsPlaying()) {
				// Counts Render calls made while playing, so the figure is frames shown per
				// second, limited by how often Render runs.
				m_DisplayRate_NumberFrames++;
			}
			long now = System.nanoTime();
			if (now - m_DisplayRate_LastSystemTimeNs >= 1000000000L) {
				// Example: 45 frames counted over 1.5e9 ns give 45 * 1e9 / 1.5e9 = 30.0; the count
				// then restarts for the new window.
				m_DisplayRate_FrameRate = m_DisplayRate_NumberFrames * 1.0e9f / (now - m_DisplayRate_LastSystemTimeNs);
				m_DisplayRate_NumberFrames = 0;
				m_DisplayRate_LastSystemTimeNs = now;
			}
		}
	}

	/**
	 * The getters return raw fields, so after CloseVideo they give 0, false or -1 until the next
	 * source is probed.
	 */
	public long GetDurationMs() { return m_DurationMs; }
	public int GetWidth() { return m_Width; }
	public int GetHeight() { return m_Height; }
	public int GetTextureHandle() { return m_TextureHandle; }
	public int GetLastErrorCode() { return m_iLastError; }
	public boolean IsBuffering() { return m_bIsBuffering; }
	public boolean HasVideo() { return m_bSourceHasVideo; }
	public boolean HasAudio() { return m_bSourceHasAudio; }
	public boolean HasTimedText() { return m_bSourceHasTimedText; }
	public boolean HasSubtitles() { return m_bSourceHasSubtitles; }
	public int GetNumberAudioTracks() { return m_iNumberAudioTracks; }
	public int GetCurrentAudioTrackIndex() { return m_iCurrentAudioTrackIndex; }
	public float GetSourceVideoFrameRate() { return m_fSourceVideoFrameRate; }
	public float GetDisplayRate() { return m_DisplayRate_FrameRate; }
}
