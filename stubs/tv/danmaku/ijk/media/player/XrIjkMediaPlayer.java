// Stand-in for the native ijk player, which no registry serves: it decodes and renders nothing. It reads the
// source it is given, probes it (MP4 through isoparser; HLS, DASH and MPEG-TS by their first bytes) and plays
// a clock on SystemClock.uptimeMillis, reporting events on the Looper of the thread that made it.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	public int m_LogLevel;
	public String m_Path;
	public Map<String, String> m_Headers;
	public IMediaDataSource m_DataSource;
	public boolean m_Looping;
	public float m_LeftVolume = 1.0f, m_RightVolume = 1.0f;
	public Surface m_Surface;
	public int m_SelectedTrack = -1;

	private byte[] m_Data;
	private Context m_Context;
	private Uri m_Uri;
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

	public void setOption(int category, String name, long value) {
		m_Options.put(name, value);
	}

	public void setOption(int category, String name, String value) {
		m_Options.put(name, value);
	}

	public void native_setLogLevel(int level) {
		m_LogLevel = level;
	}

	private void SetSource(String path, Map<String, String> headers, byte[] data, Context context, Uri uri, IMediaDataSource source) {
		m_Path = path;
		m_Headers = headers;
		m_Data = data;
		m_Context = context;
		m_Uri = uri;
		m_DataSource = source;
	}

	public void setDataSource(String path) throws IOException {
		SetSource(path, null, null, null, null, null);
	}

	public void setDataSource(String path, Map<String, String> headers) throws IOException {
		SetSource(path, headers, null, null, null, null);
	}

	public void setDataSource(FileDescriptor fd) throws IOException {
		// The caller closes the descriptor straight after this call: read it now
		SetSource(null, null, new FileInputStream(fd).readAllBytes(), null, null, null);
	}

	public void setDataSource(Context context, Uri uri) throws IOException {
		SetSource(null, null, null, context, uri, null);
	}

	public void setDataSource(IMediaDataSource source) {
		SetSource(null, null, null, null, null, source);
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

	public void prepareAsync() {
		m_Handler.post(this::Prepare);
	}

	private boolean IsNetwork() {
		return m_Path != null && m_Path.toLowerCase().startsWith("http");
	}

	private void Info(int what) {
		if (m_OnInfo != null) m_OnInfo.onInfo(this, what, 0);
	}

	private void Prepare() {
		try {
			if (IsNetwork()) Info(MediaPlayer.MEDIA_INFO_BUFFERING_START);
			long start = System.nanoTime();
			byte[] data = Read();
			m_Downloaded = data.length;
			m_DownloadSpeed = data.length * 1000000000L / Math.max(1, System.nanoTime() - start);
			if (IsNetwork()) Info(MediaPlayer.MEDIA_INFO_BUFFERING_END);
			Probe(data);
		} catch (Exception e) {
			if (m_OnError != null) m_OnError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		m_Prepared = true;
		if (m_OnBufferingUpdate != null) m_OnBufferingUpdate.onBufferingUpdate(this, 100);
		if (m_OnPrepared != null) m_OnPrepared.onPrepared(this);
		if (m_VideoWidth > 0 && m_OnVideoSizeChanged != null) m_OnVideoSizeChanged.onVideoSizeChanged(this, m_VideoWidth, m_VideoHeight, 1, 1);
		// The engine starts playing once prepared by default
		start();
		if (m_VideoWidth > 0) {
			Info(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
		} else if (m_Tracks.length > 0) {
			Info(10002);	// audio rendering start
		}
	}

	private byte[] Read() throws IOException {
		if (m_Data != null) return m_Data;
		if (m_DataSource != null) {
			byte[] data = new byte[(int) m_DataSource.getSize()];
			int read = 0, count;
			while (read < data.length && (count = m_DataSource.readAt(read, data, read, data.length - read)) > 0) {
				read += count;
			}
			return data;
		}
		if (m_Uri != null) {
			try (InputStream in = m_Context.getContentResolver().openInputStream(m_Uri)) {
				return in.readAllBytes();
			}
		}
		if (IsNetwork()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(m_Path).openConnection();
			if (m_Options.get("user_agent") != null) connection.setRequestProperty("User-Agent", m_Options.get("user_agent").toString());
			if (m_Headers != null) {
				for (Map.Entry<String, String> header : m_Headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		}
		if (m_Path.startsWith("file:")) return Files.readAllBytes(Paths.get(Uri.parse(m_Path).getPath()));
		if (m_Path.contains("://")) throw new IOException("The stand-in player does not read " + m_Path);
		return Files.readAllBytes(Paths.get(m_Path));
	}

	private void Probe(byte[] data) throws IOException {
		String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8).trim();
		String format;
		List<IjkTrackInfo> tracks = new ArrayList<IjkTrackInfo>();
		m_DurationMs = 0;
		m_VideoWidth = m_VideoHeight = 0;
		if (head.startsWith("#EXTM3U")) {
			format = "hls";
		} else if (head.contains("<MPD")) {
			format = "dash";
		} else if (data.length > 0 && data[0] == 0x47 && (data.length <= 188 || data[188] == 0x47)) {
			format = "mpegts";
		} else {
			MovieBox movie = new IsoFile(Channels.newChannel(new ByteArrayInputStream(data))).getMovieBox();
			if (movie == null) throw new IOException("Unknown media format");
			format = "mov,mp4,m4a,3gp,3g2,mj2";
			m_DurationMs = movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale();
			for (TrackBox track : movie.getBoxes(TrackBox.class)) {
				tracks.add(ProbeTrack(track));
			}
		}
		m_Tracks = tracks.toArray(new IjkTrackInfo[0]);
		m_MediaInfo = new MediaInfo();
		m_MediaInfo.mMeta = new IjkMediaMeta();
		m_MediaInfo.mMeta.mFormat = format;
	}

	private IjkTrackInfo ProbeTrack(TrackBox track) {
		Map<String, String> format = new HashMap<String, String>();
		String handler = track.getMediaBox().getHandlerBox().getHandlerType();
		AbstractSampleEntry entry = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
		if (entry instanceof VisualSampleEntry) {
			VisualSampleEntry video = (VisualSampleEntry) entry;
			MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
			long frames = track.getSampleTableBox().getSampleSizeBox().getSampleCount();
			m_VideoWidth = video.getWidth();
			m_VideoHeight = video.getHeight();
			format.put("codec_name", video.getType().startsWith("hv") || video.getType().equals("hev1") ? "hevc" : video.getType().startsWith("avc") ? "h264" : video.getType());
			format.put("width", Integer.toString(video.getWidth()));
			format.put("height", Integer.toString(video.getHeight()));
			format.put("frame-rate", Long.toString(Math.round(frames * (double) header.getTimescale() / Math.max(1, header.getDuration()))));
			return new IjkTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, format);
		}
		if (entry instanceof AudioSampleEntry) {
			AudioSampleEntry audio = (AudioSampleEntry) entry;
			int channels = audio.getChannelCount();
			long sampleRate = audio.getSampleRate();
			String codec = audio.getType();
			List<ESDescriptorBox> descriptors = audio.getBoxes(ESDescriptorBox.class);
			if (!descriptors.isEmpty()) {
				DecoderConfigDescriptor config = descriptors.get(0).getEsDescriptor().getDecoderConfigDescriptor();
				int objectType = config.getObjectTypeIndication();
				codec = objectType == 0x69 || objectType == 0x6B ? "mp3" : objectType == 0x40 || (objectType >= 0x66 && objectType <= 0x68) ? "aac" : codec;
				AudioSpecificConfig specific = config.getAudioSpecificInfo();
				if (specific != null) {
					channels = specific.getChannelConfiguration();
					sampleRate = specific.getSamplingFrequency();
				}
			} else if (codec.equals(".mp3")) {
				codec = "mp3";
			}
			format.put("codec_name", codec);
			format.put("sample_rate", Long.toString(sampleRate));
			format.put("channels", Integer.toString(channels));
			format.put("ijk-channel-ui", channels == 1 ? "mono" : channels == 2 ? "stereo" : channels + " channels");
			return new IjkTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, format);
		}
		int type = handler.equals("text") ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
				: handler.equals("sbtl") || handler.equals("subt") ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
				: MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
		return new IjkTrackInfo(type, format);
	}

	private void End() {
		if (m_Looping) {
			seekTo(0);
		} else {
			m_PositionMs = m_DurationMs;
			m_Playing = false;
			if (m_OnCompletion != null) m_OnCompletion.onCompletion(this);
		}
	}

	private void ScheduleEnd() {
		m_Handler.removeCallbacks(m_End);
		if (m_Playing && m_DurationMs > 0) {
			m_Handler.postDelayed(m_End, m_DurationMs - getCurrentPosition());
		}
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

	public void reset() {
		stop();
		if (m_DataSource != null) {
			try {
				m_DataSource.close();
			} catch (IOException e) {
			}
		}
		SetSource(null, null, null, null, null, null);
		m_MediaInfo = null;
		m_Tracks = new IjkTrackInfo[0];
		m_DurationMs = m_Downloaded = m_DownloadSpeed = 0;
		m_SelectedTrack = -1;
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
