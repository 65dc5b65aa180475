/*
 * Wraps an ijkplayer-based native player behind the AVProVideoPlayer base and turns its callbacks
 * into the integer m_VideoState plus the buffering and seeking flags that the query methods here
 * read. InitialisePlayer creates and configures the player. OpenVideoFromFileInternal then picks a
 * data source (network URL, asset, file descriptor or URI), registers this object as every
 * listener and starts asynchronous preparation. onPrepared reads the duration, container format
 * and track metadata. onInfo pauses on the first rendered frame unless _play ran earlier, and only
 * then applies the real volumes. Calls must go init, open, prepared callback, then play or seek;
 * CloseVideoOnPlayer comes before DeinitializeVideoPlayer.
 */
package com.ZalsaTec.AVProVideo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.XrIjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class AVProVideoIjkPlayer extends AVProVideoPlayer implements
			IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
			IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener,
			IMediaPlayer.OnVideoSizeChangedListener {
	private static final String TAG = "xrAVProVideoIjkPlayer";
	/**
	 * Owned player; null before InitialisePlayer and after DeinitializeVideoPlayer, so most
	 * methods check it first.
	 */
	private XrIjkMediaPlayer 	m_MediaPlayer;
	/**
	 * Track list from getTrackInfo in onPrepared; SetAudioTrack walks it, and it is cleared on
	 * open and close.
	 */
	private IjkTrackInfo[] 		m_aTrackInfo;
	/**
	 * Surface currently handed to the player, kept so BindSurfaceToPlayer can release the previous
	 * one after swapping.
	 */
	private Surface 			m_Surface;

	/**
	 * True between the player's buffering-start and buffering-end info events, unlike
	 * m_bIsBuffering, which is also set while opening and seeking.
	 */
	private boolean 			m_player_buffering;
	/**
	 * Set on the first qualifying rendering-start info; it gates volume updates and whether state
	 * 5 counts as playable.
	 */
	private boolean 			m_render_start;
	/**
	 * Set when a seek is issued and cleared by info 10008, so IsSeeking stays true until the
	 * sought frame renders.
	 */
	private boolean 			m_seeking;
	/**
	 * Records that _play ran before the first frame rendered, so onInfo doesn't pause at that
	 * frame.
	 */
	private boolean 			m_autoplay;

	public AVProVideoIjkPlayer(int playerIndex, boolean watermarked, Random random) {
		super(playerIndex, watermarked, random);
	}

	/**
	 * Builds and configures the player but gives it no source, and always returns true. The flags
	 * are reset so a new session starts with no render, seek or autoplay pending.
	 */
	protected boolean InitialisePlayer(boolean enableAudio360, int audio360Channels, boolean preferSoftware) {
		// Option categories: 1 = format, 2 = codec, 4 = player
		XrIjkMediaPlayer player = new XrIjkMediaPlayer();
		player.setOption(1, "flush_packets", 1);
		player.setOption(1, "dns_cache_clear", 1);
		player.setOption(1, "reconnect", 1);

		player.setOption(4, "overlay-format", 842225234L); // SDL_FCC_RV32
		player.setOption(4, "enable-accurate-seek", 1);
		player.setOption(4, "mediacodec", 1);
		player.setOption(4, "mediacodec-auto-rotate", 1);
		player.setOption(4, "mediacodec-handle-resolution-change", 1);
		player.setOption(4, "mediacodec-hevc", 1);
		player.setOption(4, "packet-buffering", 1);
		player.setOption(4, "framedrop", 1);
		player.setOption(1, "user_agent", "xrplayer");

		player.setOption(2, "skip_loop_filter", 48L);
		player.setOption(2, "skip_frame", 0);

		player.setOption(4, "opensles", 0L);

		// Warning log level
		player.native_setLogLevel(5);

		m_MediaPlayer = player;
		m_aTrackInfo = null;

		m_player_buffering = false;
		m_render_start = false;
		m_seeking = false;
		m_autoplay = false;

		return true;
	}

	/**
	 * From state 3 upward the pause and stop helpers run first, and each acts only in its own
	 * allowed states. The player itself is then stopped and the state returns to 0 whenever a
	 * player exists. The player object is kept for reuse; DeinitializeVideoPlayer releases it.
	 */
	protected void CloseVideoOnPlayer() {
		if (m_VideoState >= 3) {
			_pause();
			_stop();
		}
		m_aTrackInfo = null;
		if (m_MediaPlayer != null) {
			m_MediaPlayer.stop();
			m_VideoState = 0;
		}
		m_player_buffering = false;
		m_render_start = false;
		m_seeking = false;
	}

	/**
	 * After this every player-dependent method sees null and returns its default.
	 */
	protected void DeinitializeVideoPlayer() {
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	public boolean IsPlaying() {
		return m_VideoState == 5;
	}

	public boolean IsPaused() {
		return m_VideoState == 7;
	}

	/**
	 * States 2 and 4 count as seeking too, so callers see a busy player while opening as well as
	 * during an explicit seek.
	 */
	public boolean IsSeeking() {
		return m_VideoState == 2 || m_VideoState == 4 || m_seeking;
	}

	public boolean IsFinished() {
		return m_VideoState == 8;
	}

	/**
	 * In state 5 playback counts only after the first frame rendered; states 6, 7 and 8 are always
	 * playable.
	 */
	public boolean CanPlay() {
		return m_VideoState == 6 || m_VideoState == 7 ||
				(m_VideoState == 5 && m_render_start) ||
				m_VideoState == 8;
	}

	/**
	 * Flattens a JSON object of headers into string pairs read with getString, e.g.
	 * {"Referer":"x"} gives one entry Referer to x. Any parse failure becomes an unchecked
	 * exception that carries the raw text.
	 */
	private static Map<String, String> GetJsonAsMap(String jsonString) {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
		} catch (Exception e) {
			throw new RuntimeException("Couldn't parse json:" + jsonString, e);
		}
		return map;
	}
	/**
	 * These spatial-audio and focus setters do nothing for this player.
	 */
	public void SetHeadRotation(float x, float y, float z, float w) {}
	public void SetFocusRotation(float x, float y, float z, float w) {}
	public void SetFocusProps(float offFocusLevel, float focusAngle) {}
	public void SetPositionTrackingEnabled(boolean enabled) {}
	public void SetFocusEnabled(boolean enabled) {}

	/**
	 * Percent-decodes a query value as UTF-8 and returns null only if that charset is unsupported.
	 */
	static String decode(String url)
	{
		try {
			return URLDecoder.decode( url, "utf-8" );
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Returns true once preparation has started, not when the media is ready; readiness arrives
	 * later in onPrepared. A rejected source sets error 100 and returns false, while a missing
	 * player returns false without setting an error.
	 */
	protected boolean OpenVideoFromFileInternal(String filePath, long fileOffset, String httpHeaderJson, int forcedFileFormat) {
		boolean bReturn = false;
		m_aTrackInfo = null;

		boolean bLocalFile = false;
		// An http URL may wrap a local path in its third_url parameter:
		// ?third_url=localfile%3A%2Fsdcard%2Fa.mp4 decodes to localfile:/sdcard/a.mp4, and
		// filePath becomes /sdcard/a.mp4.
		if (filePath.startsWith("http")) {
			Uri target = Uri.parse(filePath);
			String third_url = target.getQueryParameter("third_url");
			if (third_url != null) {
				third_url = decode(third_url);
				if (third_url != null && third_url.startsWith("localfile:")) {
					filePath = third_url.substring("localfile:".length());
					bLocalFile = true;
					Log.i(TAG, "localfile:" + filePath);
				}
			}
		}

		if (m_MediaPlayer != null) {
			boolean bFileGood = true;
			try {
				String filePathLower = filePath.toLowerCase();
				// The scheme check ignores case. Local files unwrapped above also take this branch
				// and are flagged as streams, so onPrepared first assumes one audio track for them
				// too.
				if (filePathLower.startsWith("http://") ||
					filePathLower.startsWith("https://") ||
					filePathLower.startsWith("rtmp://") ||
					filePathLower.startsWith("rtsp://") || bLocalFile) {

					if (httpHeaderJson != null && !httpHeaderJson.isEmpty()) {
						m_MediaPlayer.setDataSource(filePath, GetJsonAsMap(httpHeaderJson));
					} else {
						m_MediaPlayer.setDataSource(filePath);
					}
					m_bIsStream = true;
				}else{
					// Check if the file is in the assets
					String strippedFilePath = filePath;
					if (filePath.startsWith("file:/"))
					{
						strippedFilePath = filePath.substring(6);
					}

					try {
						// Check if it's an asset file
						String assetsSearch = "/assets/";
						// Takes whatever follows the last /assets/. Without it, lastIndexOf gives
						// -1 and the substring starts at index 7, so /sdcard/movies/a.mp4 yields
						// /movies/a.mp4. A missing asset makes openFd throw IOException, which
						// falls through to the file attempts.
						String assetFilename = strippedFilePath.substring(strippedFilePath.lastIndexOf(assetsSearch) + assetsSearch.length());

						AssetFileDescriptor afd = m_Context.getAssets().openFd(assetFilename);
						if (afd != null) {
							IjkRawDataSourceProvider dataSource = new IjkRawDataSourceProvider(afd);
							m_MediaPlayer.setDataSource(dataSource);
						}
					} catch (IOException assetFileException) {
						// Second attempt opens the path directly and passes its descriptor; the
						// stream is closed in finally right after setDataSource.
						try {
							FileInputStream inputStream = null;
							try {
								inputStream = new FileInputStream(strippedFilePath);
								FileDescriptor fd = inputStream.getFD();
								m_MediaPlayer.setDataSource(fd);
							} finally {
								if (inputStream != null)
									inputStream.close();
							}
						} catch (IOException fileException) {
							// Fall back to opening the file by URI
							Uri uri = Uri.parse("file:/" + strippedFilePath);
							m_MediaPlayer.setDataSource(m_Context, uri);
						}
					}
				}
			} catch (IOException ex) {
				Log.e(TAG, "Failed to open video file: " + ex);
				bFileGood = false;
			}

			// Listeners are registered only after a source is accepted. Looping is read from
			// m_bLooping because SetLooping only queues a command before state 3.
			if (bFileGood) {
				m_MediaPlayer.setOnPreparedListener(this);
				m_MediaPlayer.setOnVideoSizeChangedListener(this);
				m_MediaPlayer.setOnErrorListener(this);
				m_MediaPlayer.setOnCompletionListener(this);
				m_MediaPlayer.setOnBufferingUpdateListener(this);
				m_MediaPlayer.setOnInfoListener(this);
				m_MediaPlayer.setLooping(m_bLooping);

				m_VideoState = 2;				// opening
				m_bIsBuffering = true;

				// The start position is requested before prepareAsync. _seek later drops a repeat
				// of the same position within one second of preparation.
				if (m_start_position > 0) {
					m_MediaPlayer.seekTo(m_start_position);
					Log.i(TAG, "[AVProVideo] do start seek " + m_start_position);
				}

				m_MediaPlayer.prepareAsync();
				// Output starts muted; UpdateAudioVolumes applies the real levels once rendering
				// starts.
				m_MediaPlayer.setVolume(0f, 0f);

				bReturn = true;
			} else {
				m_iLastError = 100;
			}
		}

		return bReturn;
	}

	/**
	 * Without a player or before state 3, the value is stored and a queued command applies it
	 * later; otherwise it is applied at once.
	 */
	public void SetLooping(boolean bLooping) {
		m_bLooping = bLooping;

		if (m_MediaPlayer == null || m_VideoState < 3) {
			AddVideoCommandInt(VideoCommand_SetLooping, 0);
		} else {
			UpdateLooping();
		}
	}


	/**
	 * Reads the position only in states 3 through 8 and clamps it to a known duration, e.g. 10050
	 * with duration 10000 gives 10000; other states give 0.
	 */
	public long GetCurrentTimeMs() {
		long result = 0;
		if (m_MediaPlayer != null && m_VideoState >= 3 && m_VideoState <= 8) {
			result = m_MediaPlayer.getCurrentPosition();
			if (result > m_DurationMs && m_DurationMs > 0) {
				result = m_DurationMs;
			}
		}

		return result;
	}

	public void SetPlaybackRate(float fRate) {
		m_fPlaybackRate = fRate;
	}

	@Override
	public void SetAudioTrack(int iTrackIndex) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (m_MediaPlayer != null) {
				if (iTrackIndex < m_iNumberAudioTracks && iTrackIndex != m_iCurrentAudioTrackIndex) {
					int iAudioTrack = 0;
					int iTrack = 0;
					for (IjkTrackInfo info : m_aTrackInfo) {
						if (info != null && info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							if (iAudioTrack == iTrackIndex) {
								m_iCurrentAudioTrackIndex = iTrackIndex;
								m_MediaPlayer.selectTrack(iTrack);
								break;
							}
							iAudioTrack++;
						}
						iTrack++;
					}

				}
			}
		}
	}


	/**
	 * Marks autoplay if no frame has rendered yet, so onInfo won't pause on it. The state becomes
	 * 5 even when no player exists.
	 */
	protected void _play() {
		if (!m_render_start) {
			m_autoplay = true;
		}
		if (m_MediaPlayer != null) {
			m_MediaPlayer.start();
		}

		ResetPlaybackFrameRate();
		m_VideoState = 5;
	}

	/**
	 * Restarts the display frame-rate measurement from the current time.
	 */
	private void ResetPlaybackFrameRate() {
		m_DisplayRate_FrameRate = 0.0f;
		m_DisplayRate_NumberFrames = 0;
		m_DisplayRate_LastSystemTimeNs = System.nanoTime();
	}

	/**
	 * Skips states up to 4, 6 and 8; from 5 (playing) it pauses and moves to 7.
	 */
	protected void _pause() {
		if (m_VideoState > 4 && m_VideoState != 6 && m_VideoState != 8) {
			if (m_MediaPlayer != null) {
				m_MediaPlayer.pause();
			}

			ResetPlaybackFrameRate();
			m_VideoState = 7;
		}
	}

	/**
	 * Acts only in state 5, stopping the player and moving to 6.
	 */
	protected void _stop() {
		if (m_VideoState > 4 && m_VideoState < 6) {
			if (m_MediaPlayer != null) {
				m_MediaPlayer.stop();
			}

			ResetPlaybackFrameRate();
			m_VideoState = 6;
		}
	}

	/**
	 * The early drop avoids repeating the start seek issued at open. Positions are clamped to
	 * 0..duration, so -200 becomes 0 and 15000 with duration 12000 becomes 12000. m_seeking then
	 * stays true until info 10008.
	 */
	protected void _seek(int timeMs) {
		if (timeMs == m_start_position && (System.currentTimeMillis() - m_prepared_system_time) < 1000) {
			Log.w(TAG, "drop _seek " + timeMs);
			return;
		}
		Log.i(TAG, "AVProVideo _seek:" + timeMs);

		// 如果duration为1(DurationMs <= 1 此处判断为直播流)
		if(m_DurationMs <= 1){
			Log.i(TAG, "live video drop _seek:" + timeMs);
			return;
		}

		if(timeMs < 0){
			timeMs = 0;
		}
		if((m_DurationMs > 0l)&&(timeMs > m_DurationMs)){
			timeMs = (int)m_DurationMs;
		}

		if (m_MediaPlayer != null) {
			m_seeking = true;
			m_MediaPlayer.seekTo(timeMs);
		}
	}

	/**
	 * Same steps and guards as _seek; with accurate seek enabled at init, fast and normal seeks
	 * issue the identical seekTo.
	 */
	protected void _seekFast(int timeMs) {
		if (timeMs == m_start_position && (System.currentTimeMillis() - m_prepared_system_time) < 1000) {
			Log.w(TAG, "drop _seek " + timeMs);
			return;
		}
		Log.i(TAG, "AVProVideo _seek:" + timeMs);

		// 如果duration为1(DurationMs <= 1 此处判断为直播流)
		if(m_DurationMs <= 1){
			Log.i(TAG, "live video drop _seek:" + timeMs);
			return;
		}

		if(timeMs < 0){
			timeMs = 0;
		}
		if((m_DurationMs > 0l)&&(timeMs > m_DurationMs)){
			timeMs = (int)m_DurationMs;
		}

		if (m_MediaPlayer != null) {
			m_seeking = true;
			m_MediaPlayer.seekTo(timeMs);
		}
	}

	/**
	 * Skipped until first render, so the mute set at open holds. Pan in -1..1 splits the volume:
	 * pan 0 gives both sides full, and pan 0.5 gives left |0.5-1| = 0.5 and right min(1.5, 1) = 1.
	 * Muting forces both to 0; spatial-audio factors multiply next, then each side is clamped to
	 * 0..1.
	 */
	protected void UpdateAudioVolumes() {
		if (!m_render_start) {
			return;
		}
		float leftVolume = 0.0f;
		float rightVolume = 0.0f;
		if( !m_AudioMuted )
		{
			float leftPan = Math.max(Math.min(Math.abs(m_AudioPan - 1), 1), 0);
			float rightPan = Math.max(Math.min(m_AudioPan + 1, 1), 0);

			leftVolume = m_AudioVolume * leftPan;
			rightVolume = m_AudioVolume * rightPan;
		}

		if (m_MediaPlayer != null) {
			if (m_is_open_spatial_audio) {
				leftVolume *= m_spatial_audio_left_volume;
				rightVolume *= m_spatial_audio_right_volume;
			}
			if (leftVolume > 1.f) {
				leftVolume = 1.f;
			}
			if (leftVolume < 0.f) {
				leftVolume = 0.f;
			}
			if (rightVolume > 1.f) {
				rightVolume = 1.f;
			}
			if (rightVolume < 0.f) {
				rightVolume = 0.f;
			}
			m_MediaPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	protected void UpdateVideoMetadata() {
	}

	protected void UpdateLooping() {
		if (m_MediaPlayer != null) {
			m_MediaPlayer.setLooping(m_bLooping);
		}
	}

	/**
	 * Wraps the current SurfaceTexture in a new Surface and hands it to the player before
	 * releasing the old one, so the player never holds a released surface.
	 */
	protected void BindSurfaceToPlayer() {
		if (m_MediaPlayer != null) {
			Surface surface = new Surface(m_SurfaceTexture);
			m_MediaPlayer.setSurface(surface);
			if (m_Surface != null) {
				m_Surface.release();
			}
			m_Surface = surface;
		}
	}

	public void onRenderersError(Exception e) {
		Log.e(TAG, "ERROR - onRenderersError: " + e);
	}

	/**
	 * Non-positive durations become 1, which _seek treats as a live source and refuses.
	 */
	private void UpdateGetDuration() {
		if (m_MediaPlayer != null) {
			m_DurationMs = m_MediaPlayer.getDuration();
			if (m_DurationMs <= 0) {
				// 直播流时duration无效，此处适配为1
				m_DurationMs = 1;
			}
		}

		Log.v(TAG, "Video duration is: " + m_DurationMs + "ms");
	}

	public double GetCurrentAbsoluteTimestamp() {
		return 0.0;
	}

	/**
	 * Returns a zeroed two-element range.
	 */
	@Override
	public float[] GetSeekableTimeRange() {
		return new float[2];
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		m_VideoState = 3;
		m_prepared_system_time = System.currentTimeMillis();
		UpdateGetDuration();

		if (m_bIsStream) {
			// Lie about the number of audio tracks if source is a stream
			m_iNumberAudioTracks = 1;
			m_bSourceHasAudio = true;
		}
		// try get media format and media codec format info
		if (m_MediaPlayer != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				MediaInfo media_info = m_MediaPlayer.getMediaInfo();
				if (media_info != null) {
					if (null != media_info.mMeta) {
						if (null != media_info.mMeta.mFormat) {
							// Container codes: dash 2, hls 3, mp4 4, mpegts 5; any other format
							// leaves m_media_format unchanged.
							if (media_info.mMeta.mFormat.contains("dash")) {
								m_media_format = 2;
							} else if (media_info.mMeta.mFormat.contains("hls")) {
								m_media_format = 3;
							} else if (media_info.mMeta.mFormat.contains("mp4")) {
								m_media_format = 4;
							} else if (media_info.mMeta.mFormat.contains("mpegts")) {
								m_media_format = 5;
							}
						}
					}
				}
				Log.i(TAG, "media format " + m_media_format);

				m_aTrackInfo = m_MediaPlayer.getTrackInfo();
				if (m_aTrackInfo != null) {
					Log.v(TAG, "Source has " + m_aTrackInfo.length + " tracks");
					if (m_aTrackInfo.length > 0) {
						// Counting restarts at zero because the stream guess above may have set 1.
						// The last audio or video track seen wins for the codec, channel, rate and
						// size fields.
						m_iNumberAudioTracks = 0;
						for (IjkTrackInfo info : m_aTrackInfo) {
							if (info != null) {
								switch (info.getTrackType()) {
									case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
										m_bSourceHasTimedText = true;
										break;
									case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
										m_bSourceHasSubtitles = true;
										break;
									case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
										IMediaFormat audioMediaFormat = info.getFormat();
										if (audioMediaFormat != null) {
											// "ijk-profile-name":"LC"
											// "sample_rate":"48000"
											// "channel-mask":"0x4"
											// "ijk-channel-ui":"stereo"
											// "channels":"2"
											// "language":"und"
											// "codec_name":"aac","profile":"2"}
											String audio_codec_name =  audioMediaFormat.getString("codec_name");
											if (audio_codec_name.contains("aac")) {
												m_audio_codec_id = 1;
											} else if (audio_codec_name.contains("mp3")) {
												m_audio_codec_id = 2;
											}
											String channel = audioMediaFormat.getString("ijk-channel-ui");
											if (channel.contains("mono")) {
												m_audio_channel = 1;
											} else if (channel.contains("stereo")) {
												m_audio_channel = 2;
											}
											m_audio_sample_rate = audioMediaFormat.getInteger("sample_rate");
										}

										m_iNumberAudioTracks++;
										break;
									case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
										m_bSourceHasVideo = true;
										IMediaFormat videoMediaFormat = info.getFormat();
										if (videoMediaFormat != null) {
											// "width":"1920"
											// "codec_name":"hevc",
											// "frame-rate":"25"
											// "height":"1080"
											// "language":"und"
											String video_codec_name =  videoMediaFormat.getString("codec_name");
											if (video_codec_name.contains("avc") || video_codec_name.contains("h264")) {
												m_video_codec_id = 3;
											} else if (video_codec_name.contains("hev") || video_codec_name.contains("hvc1") || video_codec_name.contains("h265")) {
												m_video_codec_id = 4;
											}
											m_video_size_width = videoMediaFormat.getInteger("width");
											m_video_size_height = videoMediaFormat.getInteger("height");
											// The frame rate is taken only while none is known, so
											// the first video track supplies it.
											if (m_fSourceVideoFrameRate == 0.0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												m_fSourceVideoFrameRate = videoMediaFormat.getInteger("frame-rate");
											}

										}
										break;
									case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN:
									default:
										break;
								}
							}
						}
						// Selecting audio index 0 works only if m_iCurrentAudioTrackIndex isn't
						// already 0, since SetAudioTrack skips the current index.
						if (m_iNumberAudioTracks > 0) {
							SetAudioTrack(0);
							m_bSourceHasAudio = true;
						}
						Log.v(TAG, "Number of audio tracks in source: " + m_iNumberAudioTracks);
					}
				}

				Log.i(TAG, "video codec " + m_video_codec_id + " size width " + m_video_size_width + " size height " + m_video_size_height);
				Log.i(TAG, "audio codec " + m_audio_codec_id + " channel " + m_audio_channel + " sample rate " + m_audio_sample_rate);

			} catch (Exception e) {
				Log.e(TAG, "ERROR - onPrepared: " + e);
			}
		}

		// The player accepts commands and reaches state 6 once it is a stream, has audio, or has a
		// fully set up render surface. States 4 and 5 are kept so a play issued during preparation
		// isn't undone.
		if (m_bIsStream || m_iNumberAudioTracks > 0 ||
			(m_bVideo_RenderSurfaceCreated.get() && !m_bVideo_DestroyRenderSurface.get() && !m_bVideo_CreateRenderSurface.get())) {
			m_bVideo_AcceptCommands.set(true);
			if (m_VideoState != 5 && m_VideoState != 4) {
				m_VideoState = 6;
			}
		}

		// With a poster frame requested, seeks to 0 for files, or streams with a known width, so a
		// first frame renders. _seek ignores it when the start position is also 0, because
		// preparation has just happened, and for live durations.
		if ((!m_bIsStream || m_Width > 0) && m_bShowPosterFrame) {
			_seek(0);
		}

		// Audio-only sources try to apply volumes here; UpdateAudioVolumes still returns early
		// until render start.
		if (!m_bSourceHasVideo) {
			UpdateAudioVolumes();
		}
		Log.i(TAG, "hasVideo " + m_bSourceHasVideo + " hasAudio " + m_bSourceHasAudio);

	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
		if (m_Width != width || m_Height != height) {
			Log.v(TAG, "onVideoSizeChanged : New size: " + width + " x " + height);

			m_Width = width;
			m_Height = height;

			// Re-create Surface if size has changed
			if (m_Width > 0 && m_Height > 0) {
				m_bSourceHasVideo = true;
				m_bVideo_CreateRenderSurface.set(true);
				m_bVideo_DestroyRenderSurface.set(true);
			}
		}
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		Log.v(TAG, "onError what(" + what + "), extra(" + extra + ")");
		// Only errors while opening, seeking or playing are flagged and handled
		boolean bIgnoreError = false;
		switch (m_VideoState) {
			case 5: // playing
				m_iLastError = 200;
				bIgnoreError = true;
				break;
			case 1: // opening?
			case 2: // opening
			case 4: // currently seeking
				m_iLastError = 100;
				bIgnoreError = true;
				break;
		}

		return bIgnoreError;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		if (!m_bLooping && m_VideoState >= 3 && m_VideoState < 8) {
			// only fire finished event if playing a normal non-looping video
			m_VideoState = 8;
		}
	}

	public float GetBufferingProgressPercent() {
		return m_fBufferingProgressPercent;
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		m_fBufferingProgressPercent = percent;
	}
	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		switch (what)
		{
			case 10002:	// audio rendering start
				// Return if we are not ready otherwise we can spam this
				if (m_bSourceHasVideo) {
					return false;
				}
			// Audio-only sources fall through to here from 10002, so their first audio output
			// counts as the first render.
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				if (!m_render_start) {
					if (!m_autoplay) {
						m_MediaPlayer.pause();
					}
					m_render_start = true;
					UpdateAudioVolumes();
				}
				if (m_bIsBuffering && !m_player_buffering) {
					m_bIsBuffering = false;
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				m_bIsBuffering = true;
				m_player_buffering = true;
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// Ignore buffering if we've just played
				m_player_buffering = false;
				// While a seek is pending, clearing waits for info 10008.
				if (m_render_start && !m_seeking) {
					m_bIsBuffering = false;
				}
				break;
			case 10008:	// video seek rendering start
				if (m_seeking) {
					m_seeking = false;
				}
				if (m_bIsBuffering && !m_player_buffering) {
					m_bIsBuffering = false;
				}
				break;
		}

		return false;
	}

	@Override
	public long GetHasDownloadDataLength() {
		// Download length, PTS and speed come straight from the player and read 0 without one.
		if (m_MediaPlayer != null) {
			return m_MediaPlayer.getHasDownloadDataLength();
		}
		return 0;
	}

	@Override
	public long GetCurrentPts() {
		if (m_MediaPlayer != null) {
			return m_MediaPlayer.getCurrentPts();
		}
		return 0;
	}

	@Override
	public long GetDownloadSpeed() {
		if (m_MediaPlayer != null) {
			return m_MediaPlayer.getDownloadSpeed();
		}
		return 0;
	}

}
