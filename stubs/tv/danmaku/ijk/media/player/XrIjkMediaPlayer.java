// Stand-in for the native ijk player: it renders nothing, but reads and probes the source (MP4, HLS, DASH, MPEG-TS)
// and plays a clock on SystemClock.uptimeMillis, reporting on the Looper of the thread that made it.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class XrIjkMediaPlayer implements IMediaPlayer {
	public final Map<String, Object> m_Options = new HashMap<String, Object>();
	public int m_LogLevel, m_SelectedTrack = -1;
	public boolean m_Looping, m_Released;
	public float m_LeftVolume = 1.0f, m_RightVolume = 1.0f;
	public Surface m_Surface;

	private Callable<byte[]> m_Source;
	private IMediaDataSource m_DataSource;
	private final Handler m_Handler = new Handler(Looper.myLooper());
	private OnBufferingUpdateListener m_OnBufferingUpdate;
	private OnCompletionListener m_OnCompletion;
	private OnErrorListener m_OnError;
	private OnInfoListener m_OnInfo;
	private OnPreparedListener m_OnPrepared;
	private OnVideoSizeChangedListener m_OnVideoSizeChanged;

	private boolean m_Prepared, m_Playing;
	private MediaInfo m_MediaInfo;
	private IjkTrackInfo[] m_Tracks = new IjkTrackInfo[0];
	private long m_DurationMs, m_PositionMs, m_PlayStartUptime, m_Downloaded, m_DownloadSpeed;
	private int m_VideoWidth, m_VideoHeight;
	private final Runnable m_End = this::End;

	/**
	 * The category is ignored: every option lands in one map by name, so same-named options in two
	 * categories overwrite each other. IjkMediaPlayer passes each option to its native layer under
	 * its category.
	 */
	public void setOption(int category, String name, long value) {
		m_Options.put(name, value);
	}

	public void setOption(int category, String name, String value) {
		m_Options.put(name, value);
	}

	/**
	 * This records the level on the instance. In IjkMediaPlayer, native_setLogLevel is a static
	 * native call that sets the native library's level for all players.
	 */
	public void native_setLogLevel(int level) {
		m_LogLevel = level;
	}

	public void setDataSource(String path) throws IOException {
		setDataSource(path, null);
	}

	public void setDataSource(String path, Map<String, String> headers) throws IOException {
		m_Source = () -> path.toLowerCase().startsWith("http") ? Download(path, headers)
				: path.contains("://") ? null	// rtmp, rtsp: not read by the stand-in
				: Files.readAllBytes(Paths.get(path.startsWith("file:") ? Uri.parse(path).getPath() : path));
	}

	/**
	 * Reads the whole file at once, whereas IjkMediaPlayer hands the descriptor to its native
	 * layer.
	 */
	public void setDataSource(FileDescriptor fd) throws IOException {
		byte[] data = new FileInputStream(fd).readAllBytes();	// the caller closes the descriptor next
		m_Source = () -> data;
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		m_Source = () -> ReadAll(context.getContentResolver().openInputStream(uri));
	}

	public void setDataSource(IMediaDataSource source) {
		m_DataSource = source;
		m_Source = () -> {
			byte[] data = new byte[(int) source.getSize()];
			for (int read = 0, count; read < data.length && (count = source.readAt(read, data, read, data.length - read)) > 0; read += count) {
			}
			return data;
		};
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { m_OnBufferingUpdate = listener; }
	public void setOnCompletionListener(OnCompletionListener listener) { m_OnCompletion = listener; }
	public void setOnErrorListener(OnErrorListener listener) { m_OnError = listener; }
	public void setOnInfoListener(OnInfoListener listener) { m_OnInfo = listener; }
	public void setOnPreparedListener(OnPreparedListener listener) { m_OnPrepared = listener; }
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { m_OnVideoSizeChanged = listener; }

	public void setLooping(boolean looping) {
		m_Looping = looping;
	}

	public void setVolume(float left, float right) {
		m_LeftVolume = left;
		m_RightVolume = right;
	}

	public void setSurface(Surface surface) {
		m_Surface = surface;
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private byte[] Download(String url, Map<String, String> headers) throws IOException {
		Info(MediaPlayer.MEDIA_INFO_BUFFERING_START);
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", String.valueOf(m_Options.get("user_agent")));
		if (headers != null) {
			headers.forEach(connection::setRequestProperty);
		}
		byte[] data = ReadAll(connection.getInputStream());
		Info(MediaPlayer.MEDIA_INFO_BUFFERING_END);
		return data;
	}

	private void Info(int what) {
		m_OnInfo.onInfo(this, what, 0);
	}

	/**
	 * The whole source is read and probed in one step on this Looper, so that thread stalls during
	 * a download. IjkMediaPlayer prepares on its own native thread and only posts events back.
	 */
	public void prepareAsync() {
		m_Handler.post(this::Prepare);
	}

	private void Prepare() {
		try {
			long start = System.nanoTime();
			byte[] data = m_Source.call();
			m_Downloaded = data.length;
			m_DownloadSpeed = data.length * 1000000000L / Math.max(1, System.nanoTime() - start);
			Probe(data);
		} catch (Exception e) {
			m_OnError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		m_Prepared = true;
		m_OnBufferingUpdate.onBufferingUpdate(this, 100);
		m_OnPrepared.onPrepared(this);
		if (m_VideoWidth > 0) m_OnVideoSizeChanged.onVideoSizeChanged(this, m_VideoWidth, m_VideoHeight, 1, 1);
		start();	// the engine plays once prepared by default
		if (m_Tracks.length > 0) Info(m_VideoWidth > 0 ? MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START : 10002);
	}

	private void Probe(byte[] data) throws IOException {
		String head = new String(data, 0, Math.min(data.length, 512)).trim();
		m_Tracks = new IjkTrackInfo[0];
		m_DurationMs = m_VideoWidth = m_VideoHeight = 0;
		m_MediaInfo = new MediaInfo();
		m_MediaInfo.mMeta = new IjkMediaMeta();
		if (head.startsWith("#EXTM3U")) {
			m_MediaInfo.mMeta.mFormat = "hls";
		} else if (head.contains("<MPD")) {
			m_MediaInfo.mMeta.mFormat = "dash";
		} else if (data.length > 188 && data[0] == 0x47 && data[188] == 0x47) {
			m_MediaInfo.mMeta.mFormat = "mpegts";
		} else {
			MovieBox movie = new IsoFile(Channels.newChannel(new ByteArrayInputStream(data))).getMovieBox();
			m_MediaInfo.mMeta.mFormat = "mov,mp4,m4a,3gp,3g2,mj2";
			m_DurationMs = movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale();
			m_Tracks = movie.getBoxes(TrackBox.class).stream().map(this::ProbeTrack).toArray(IjkTrackInfo[]::new);
		}
	}

	private IjkTrackInfo ProbeTrack(TrackBox track) {
		Map<String, String> format = new HashMap<String, String>();
		AbstractSampleEntry entry = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
		if (entry instanceof VisualSampleEntry) {
			VisualSampleEntry video = (VisualSampleEntry) entry;
			MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
			long frames = track.getSampleTableBox().getSampleSizeBox().getSampleCount();
			m_VideoWidth = video.getWidth();
			m_VideoHeight = video.getHeight();
			format.put("codec_name", video.getType().startsWith("hv") || video.getType().equals("hev1") ? "hevc" : video.getType().startsWith("avc") ? "h264" : video.getType());
			format.put("width", "" + m_VideoWidth);
			format.put("height", "" + m_VideoHeight);
			format.put("frame-rate", "" + Math.round(frames * (double) header.getTimescale() / header.getDuration()));
			return new IjkTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, format);
		}
		if (entry instanceof AudioSampleEntry) {
			AudioSampleEntry audio = (AudioSampleEntry) entry;
			long channels = audio.getChannelCount(), sampleRate = audio.getSampleRate();
			String codec = audio.getType().equals(".mp3") ? "mp3" : audio.getType();
			for (ESDescriptorBox descriptor : audio.getBoxes(ESDescriptorBox.class)) {
				DecoderConfigDescriptor config = descriptor.getEsDescriptor().getDecoderConfigDescriptor();
				int objectType = config.getObjectTypeIndication();
				codec = objectType == 0x69 || objectType == 0x6B ? "mp3" : objectType == 0x40 || objectType == 0x67 ? "aac" : codec;
				AudioSpecificConfig specific = config.getAudioSpecificInfo();
				if (specific != null) {
					channels = specific.getChannelConfiguration();
					sampleRate = specific.getSamplingFrequency();
				}
			}
			format.put("codec_name", codec);
			format.put("sample_rate", "" + sampleRate);
			format.put("channels", "" + channels);
			format.put("ijk-channel-ui", channels == 1 ? "mono" : channels == 2 ? "stereo" : channels + " channels");
			return new IjkTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, format);
		}
		return new IjkTrackInfo(0, format);	// other tracks: unknown
	}

	private void End() {
		if (m_Looping) {
			seekTo(0);
		} else {
			m_PositionMs = m_DurationMs;
			m_Playing = false;
			m_OnCompletion.onCompletion(this);
		}
	}

	private void ScheduleEnd() {
		m_Handler.removeCallbacks(m_End);
		if (m_Playing && m_DurationMs > 0) m_Handler.postDelayed(m_End, m_DurationMs - getCurrentPosition());
	}

	public void start() {
		if (m_Prepared && !m_Playing) {
			m_PlayStartUptime = SystemClock.uptimeMillis();
			m_Playing = true;
			ScheduleEnd();
		}
	}

	public void pause() {
		m_PositionMs = getCurrentPosition();
		m_Playing = false;
		ScheduleEnd();
	}

	public void stop() {
		pause();
		m_Prepared = false;
		m_PositionMs = 0;
		m_Handler.removeCallbacksAndMessages(null);
	}

	public void release() {
		stop();
		try {
			if (m_DataSource != null) m_DataSource.close();
		} catch (IOException e) {
		}
		m_Source = null;
		m_DataSource = null;
		m_MediaInfo = null;
		m_Tracks = new IjkTrackInfo[0];
		m_DurationMs = m_Downloaded = m_DownloadSpeed = 0;
		m_SelectedTrack = -1;
		m_Released = true;
	}

	public void seekTo(long positionMs) {
		m_PositionMs = positionMs;
		m_PlayStartUptime = SystemClock.uptimeMillis();
		if (m_Prepared) {
			ScheduleEnd();
			m_Handler.post(() -> Info(10008));	// first frame after the seek
		}
	}

	public long getCurrentPosition() {
		if (!m_Playing) return m_PositionMs;
		long position = m_PositionMs + SystemClock.uptimeMillis() - m_PlayStartUptime;
		return m_DurationMs > 0 ? Math.min(position, m_DurationMs) : position;
	}

	public long getDuration() {
		return m_DurationMs;
	}

	public MediaInfo getMediaInfo() {
		return m_MediaInfo;
	}

	public IjkTrackInfo[] getTrackInfo() {
		return m_Tracks;
	}

	public void selectTrack(int track) {
		if (track >= 0 && track < m_Tracks.length && m_Tracks[track].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
			m_SelectedTrack = track;
		}
	}

	public long getHasDownloadDataLength() {
		return m_Downloaded;
	}

	public long getCurrentPts() {
		return getCurrentPosition();
	}

	public long getDownloadSpeed() {
		return m_DownloadSpeed;
	}
}
