/*
 * Exercises AVProVideoIjkPlayer end to end against XrIjkMediaPlayer under Robolectric. A local
 * HTTP server serves real MP4s from src/test/assets plus small HLS, DASH and MPEG-TS bodies, and
 * records the headers of the last request. Open builds, initialises and opens a player, then runs
 * the given number of frames through HostExample.Pump; preparation happens on the main looper only
 * as those frames advance it. Engine reads the wrapped media player by reflection, so tests can
 * check what it received.
 */
package com.ZalsaTec.AVProVideo;

import static com.ZalsaTec.AVProVideo.HostExample.Pump;
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import android.view.Surface;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.ijk.media.player.XrIjkMediaPlayer;

// A test for each thing the engine does, then the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class AVProVideoIjkPlayerTest {
	static final String CLIP = new File("src/test/assets/clip.mp4").getAbsolutePath();
	static HttpServer s_Server;
	static Headers s_Headers;
	static String s_Url;

	@BeforeClass
	public static void StartServer() throws Exception {
		// Port 0 lets the system pick a free port, and s_Url is built from the bound one.
		s_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_Server.createContext("/", exchange -> {
			s_Headers = exchange.getRequestHeaders();
			String name = exchange.getRequestURI().getPath();
			// The default body is two 188-byte packets with the sync byte at 0 and 188. That is
			// just enough for the media player's MPEG-TS check, which needs more than 188 bytes.
			byte[] body = new byte[376];
			body[0] = body[188] = 0x47;	// MPEG-TS sync bytes
			if (name.endsWith(".m3u8")) body = "#EXTM3U\n".getBytes();
			if (name.endsWith(".mpd")) body = "<?xml?><MPD/>".getBytes();
			// MP4 names are served from the test assets by request path, so /clip.mp4 returns the
			// same bytes as CLIP.
			if (name.endsWith(".mp4")) body = Files.readAllBytes(Paths.get("src/test/assets", name));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		s_Server.start();
		s_Url = "http://127.0.0.1:" + s_Server.getAddress().getPort();
	}

	@AfterClass
	public static void StopServer() {
		s_Server.stop(0);
	}

	static AVProVideoIjkPlayer Open(String video, String headers, int frames) {
		AVProVideoIjkPlayer player = new AVProVideoIjkPlayer(0, false, new Random());
		player.Initialise(RuntimeEnvironment.getApplication(), false, 0, false);
		player.OpenVideoFromFile(video, 0, headers, 0);
		Pump(player, frames);
		return player;
	}

	static XrIjkMediaPlayer Engine(AVProVideoIjkPlayer player) throws Exception {
		// The private m_MediaPlayer field holds the media player; after Deinitialise it reads
		// null.
		Field field = AVProVideoIjkPlayer.class.getDeclaredField("m_MediaPlayer");
		field.setAccessible(true);
		return (XrIjkMediaPlayer) field.get(player);
	}

	/**
	 * Checks every probed figure in one string, so a mismatch shows all of them at once. The clip
	 * is 1000 ms long, 64x48, 10 frames per second, with one mono 44100 Hz audio track.
	 */
	static void AssertClip(AVProVideoIjkPlayer player) {
		assertTrue(player.CanPlay() && player.HasAudio() && player.HasVideo());
		// duration, size, video and audio codec, channels, sample rate, frame rate, format, audio tracks
		assertEquals("1000 64x48 3 1 1 44100 10.0 4 1", player.GetDurationMs() + " " + player.GetWidth() + "x" + player.GetHeight()
				+ " " + player.m_video_codec_id + " " + player.m_audio_codec_id + " " + player.m_audio_channel + " "
				+ player.m_audio_sample_rate + " " + player.GetSourceVideoFrameRate() + " " + player.m_media_format + " " + player.GetNumberAudioTracks());
	}

	@Test
	public void SetUp() throws Exception {
		AVProVideoIjkPlayer player = new AVProVideoIjkPlayer(0, false, new Random());
		assertTrue(player.Initialise(RuntimeEnvironment.getApplication(), false, 0, false));
		// Initialise alone sets the user agent option and log level, before any source is opened.
		assertEquals("xrplayer", Engine(player).m_Options.get("user_agent"));
		assertEquals(5, Engine(player).m_LogLevel);
	}

	@Test
	public void OpenLocalFile() {
		AssertClip(Open(CLIP, null, 1));
		AssertClip(Open("file:" + CLIP, null, 1));
		AVProVideoIjkPlayer missing = Open("/no/such/clip.mp4", null, 1);
		// A missing file ends in error code 100 and a player that cannot play.
		assertEquals(100, missing.GetLastErrorCode());
		assertFalse(missing.CanPlay());
	}

	@Test
	public void OpenAsset() {
		AssertClip(Open("jar:file:///data/app/x/base.apk!/assets/clip.mp4", null, 1));
	}

	@Test
	public void OpenStream() {
		AssertClip(Open(s_Url + "/clip.mp4", "{\"X-Token\":\"abc\"}", 1));
		// The header JSON arrives as request headers, and User-Agent carries the user_agent
		// option.
		assertEquals("abc", s_Headers.getFirst("X-Token"));
		assertEquals("xrplayer", s_Headers.getFirst("User-Agent"));
		AVProVideoIjkPlayer live = Open(s_Url + "/live.m3u8", null, 1);
		// XrIjkMediaPlayer probes no tracks or duration from an HLS body, yet the player reports
		// one audio track and a duration of 1, so the player supplies these figures itself.
		assertEquals(3, live.m_media_format);
		assertEquals(1, live.GetNumberAudioTracks());
		assertTrue(live.HasAudio());
		assertEquals(1, live.GetDurationMs());
	}

	@Test
	public void OpenLocalFileByUrl() throws Exception {
		// A third_url query holding a localfile: path makes the player read the local file, while
		// it still counts as a stream.
		AVProVideoIjkPlayer player = Open(s_Url + "/none?third_url=" + URLEncoder.encode("localfile:" + CLIP, "utf-8"), null, 1);
		AssertClip(player);
		assertTrue(player.m_bIsStream);
	}

	@Test
	public void PlayPauseStop() {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		// XrIjkMediaPlayer starts once prepared, yet after one frame the player must report not
		// playing.
		assertTrue(player.CanPlay() && !player.IsPlaying());
		long time = player.GetCurrentTimeMs();
		player.Play();
		Pump(player, 5);
		assertTrue(player.IsPlaying() && player.GetCurrentTimeMs() > time);
		player.Pause();
		time = player.GetCurrentTimeMs();
		Pump(player, 5);
		assertTrue(player.IsPaused() && player.GetCurrentTimeMs() == time);
		player.Play();
		player.Stop();
		assertTrue(player.CanPlay() && !player.IsPlaying());
		// With no frames pumped, Play comes before preparation, and playback must still begin once
		// frames run.
		AVProVideoIjkPlayer autoplay = Open(CLIP, null, 0);
		autoplay.Play();
		Pump(autoplay, 5);
		assertTrue(autoplay.GetCurrentTimeMs() > 0);
	}

	@Test
	public void Seek() throws Exception {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		// Seeking past the 1000 ms end reports seeking until a frame passes, and the position
		// clamps to the duration; negative targets clamp to 0.
		player.Seek(5000);
		assertTrue(player.IsSeeking());
		Pump(player, 1);
		assertFalse(player.IsSeeking());
		assertEquals(1000, Engine(player).getCurrentPosition());
		player.Seek(-5);
		assertEquals(0, Engine(player).getCurrentPosition());
		player.SeekFast(5000);
		assertEquals(1000, Engine(player).getCurrentPosition());
		player.SeekFast(-5);
		assertEquals(0, Engine(player).getCurrentPosition());
		AVProVideoIjkPlayer live = Open(s_Url + "/live.m3u8", null, 1);
		live.Seek(500);
		assertFalse(live.IsSeeking());
		// The start position survives reopening: the clip opens at 300 ms, and a Seek to 300
		// starts no seek.
		player.SetStartPosition(300);
		player.OpenVideoFromFile(CLIP, 0, null, 0);
		Pump(player, 1);
		assertEquals(300, player.GetCurrentTimeMs());
		player.Seek(300);
		assertFalse(player.IsSeeking());
		// With the poster frame on, the clip reopens at 0 even though the start position is still
		// 300.
		player.SetShowPosterFrame(true);
		player.OpenVideoFromFile(CLIP, 0, null, 0);
		Pump(player, 1);
		assertEquals(0, player.GetCurrentTimeMs());
	}

	@Test
	public void LoopAndFinish() throws Exception {
		AVProVideoIjkPlayer player = Open(CLIP, null, 0);
		player.SetLooping(true);
		// SetLooping does not reach the media player at once; one frame later it has.
		assertFalse(Engine(player).m_Looping);
		Pump(player, 1);
		assertTrue(Engine(player).m_Looping);
		player.Play();
		// 60 frames of 33 ms are about 2 s of looper time, twice the clip's length, so only
		// looping keeps it playing.
		Pump(player, 60);
		assertTrue(player.IsPlaying() && !player.IsFinished());
		player.SetLooping(false);
		// 40 more frames, about 1.3 s, exceed what is left of the clip, so it finishes and rests
		// at the 1000 ms end.
		Pump(player, 40);
		assertTrue(player.IsFinished());
		assertEquals(1000, player.GetCurrentTimeMs());
	}

	@Test
	public void Audio() throws Exception {
		AVProVideoIjkPlayer player = Open(CLIP, null, 0);
		XrIjkMediaPlayer engine = Engine(player);
		player.SetVolume(0.5f);
		// Before the first frame both volumes are zero; the 0.5 arrives once the clip is prepared.
		assertEquals(0f, engine.m_LeftVolume + engine.m_RightVolume, 0);
		Pump(player, 1);
		assertEquals(0.5f, engine.m_LeftVolume, 0);
		player.SetAudioPan(0.5f);
		// Pan 0.5 scales the left side by 1 - 0.5: 0.5 * 0.5 = 0.25 left, 0.5 right.
		assertEquals(0.25f, engine.m_LeftVolume, 0);
		assertEquals(0.5f, engine.m_RightVolume, 0);
		player.SetAudioMute(true);
		assertEquals(0f, engine.m_LeftVolume + engine.m_RightVolume, 0);
		player.SetAudioMute(false);
		player.SetAudioPan(0);
		player.SetVolume(1);
		player.SetSpatialAudio(true, 4, 0.5f);
		// A left volume of 4 comes out as 1, so the values passed on are capped at 1.
		assertEquals(1f, engine.m_LeftVolume, 0);
		assertEquals(0.5f, engine.m_RightVolume, 0);
		// The clip's audio is track 1 of the media player, selected on open. SetAudioTrack(1) asks
		// for a second audio track the clip lacks, so nothing changes.
		assertEquals(1, engine.m_SelectedTrack);
		player.SetAudioTrack(1);
		assertEquals(0, player.GetCurrentAudioTrackIndex());
		assertEquals(1, engine.m_SelectedTrack);
	}

	@Test
	public void BufferingAndStreamFigures() throws Exception {
		AVProVideoIjkPlayer player = Open(s_Url + "/clip.mp4", null, 0);
		// An HTTP source reports buffering right after the open call, before any download has run
		// on the looper.
		assertTrue(player.IsBuffering());
		Pump(player, 1);
		assertFalse(player.IsBuffering());
		// 701 and 702 are Android MediaPlayer's buffering start and end codes, fed straight to the
		// listener.
		player.onInfo(null, 701, 0);
		assertTrue(player.IsBuffering());
		player.onInfo(null, 702, 0);
		assertFalse(player.IsBuffering());
		assertEquals(100f, player.GetBufferingProgressPercent(), 0);
		// The file arrives in one download, so the downloaded length equals its size.
		assertEquals(new File(CLIP).length(), player.GetHasDownloadDataLength());
		assertTrue(player.GetDownloadSpeed() > 0);
		assertEquals(Engine(player).getCurrentPosition(), player.GetCurrentPts());
		assertArrayEquals(new float[2], player.GetSeekableTimeRange(), 0);
		assertEquals(0, player.GetCurrentAbsoluteTimestamp(), 0);
	}

	@Test
	public void Errors() {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		// An error before Play returns false and leaves the code at 0; after Play it returns true
		// and sets 200.
		assertFalse(player.onError(null, 1, 0));
		assertEquals(0, player.GetLastErrorCode());
		player.Play();
		assertTrue(player.onError(null, 1, 0));
		assertEquals(200, player.GetLastErrorCode());
	}

	@Test
	public void VideoSurface() throws Exception {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		int texture = player.GetTextureHandle();
		Surface surface = Engine(player).m_Surface;
		assertTrue(texture != 0 && surface != null);
		// A size change makes the next frame replace both the texture and the media player's
		// surface.
		player.onVideoSizeChanged(null, 32, 24, 1, 1);
		Pump(player, 1);
		assertEquals(32 * 24, player.GetWidth() * player.GetHeight());
		assertNotEquals(texture, player.GetTextureHandle());
		assertNotSame(surface, Engine(player).m_Surface);
		player.Play();
		Pump(player, 5);
		// Moving the window start back a second makes the next Render close the window and compute
		// a rate.
		player.m_DisplayRate_LastSystemTimeNs -= 1000000000L;
		Pump(player, 1);
		assertTrue(player.GetDisplayRate() > 0);
	}

	@Test
	public void CloseAndShutDown() throws Exception {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		player.Play();
		player.CloseVideo();
		// CloseVideo stops the media player, rewinding it to 0, and clears the per-source figures.
		assertEquals(0, Engine(player).getCurrentPosition());
		assertTrue(player.GetDurationMs() == 0 && !player.HasVideo() && player.GetNumberAudioTracks() == 0);
		// The same player reopens after a close; the HEVC clip gives other codec ids and two
		// channels.
		player.OpenVideoFromFile(new File("src/test/assets/hevc.mp4").getAbsolutePath(), 0, null, 0);
		Pump(player, 1);
		assertTrue(player.CanPlay());
		assertEquals(4, player.m_video_codec_id);
		assertEquals(2, player.m_audio_codec_id);
		assertEquals(2, player.m_audio_channel);
		XrIjkMediaPlayer engine = Engine(player);
		player.Deinitialise();
		assertNull(Engine(player));
		assertTrue(engine.m_Released);
	}

	@Test
	public void StreamFormats() {
		assertEquals(2, Open(s_Url + "/live.mpd", null, 1).m_media_format);
		assertEquals(5, Open(s_Url + "/live.ts", null, 1).m_media_format);
	}

	@Test
	public void MalformedHeaders() {
		AVProVideoIjkPlayer player = Open(CLIP, null, 1);
		// Malformed header JSON throws from the open call itself, while an empty object opens
		// normally.
		assertThrows(RuntimeException.class, () -> player.OpenVideoFromFile(s_Url + "/clip.mp4", 0, "{bad", 0));
		player.OpenVideoFromFile(s_Url + "/clip.mp4", 0, "{}", 0);
		Pump(player, 1);
		assertTrue(player.CanPlay());
	}
}
