package com.ZalsaTec.AVProVideo;

import static com.ZalsaTec.AVProVideo.HostExample.Pump;
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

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

// One test a job of the engine, then the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static final String CLIP = new File("src/test/assets/clip.mp4").getAbsolutePath();
	static HttpServer s_Server;
	static Headers s_Headers;
	static String s_Url;

	@BeforeClass
	public static void StartServer() throws Exception {
		s_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s_Server.createContext("/", exchange -> {
			s_Headers = exchange.getRequestHeaders();
			String name = exchange.getRequestURI().getPath();
			byte[] body = new byte[376];
			body[0] = body[188] = 0x47;	// MPEG-TS sync bytes
			if (name.endsWith(".m3u8")) body = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n".getBytes();
			if (name.endsWith(".mpd")) body = "<?xml version=\"1.0\"?>\n<MPD/>".getBytes();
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
		Field field = AVProVideoIjkPlayer.class.getDeclaredField("m_MediaPlayer");
		field.setAccessible(true);
		return (XrIjkMediaPlayer) field.get(player);
	}

	static void AssertClip(AVProVideoIjkPlayer player) {
		assertTrue(player.CanPlay());
		assertEquals(1000, player.GetDurationMs());
		assertEquals(64 * 48, player.GetWidth() * player.GetHeight());
		assertEquals(3, player.m_video_codec_id);
		assertEquals(1, player.m_audio_codec_id);
		assertEquals(1, player.m_audio_channel);
		assertEquals(44100, player.m_audio_sample_rate);
		assertEquals(10f, player.GetSourceVideoFrameRate(), 0);
		assertEquals(4, player.m_media_format);
		assertEquals(1, player.GetNumberAudioTracks());
		assertTrue(player.HasAudio() && player.HasVideo());
	}

	@Test
	public void SetUp() throws Exception {
		AVProVideoIjkPlayer player = new AVProVideoIjkPlayer(0, false, new Random());
		assertTrue(player.Initialise(RuntimeEnvironment.getApplication(), false, 0, false));
		assertEquals("xrplayer", Engine(player).m_Options.get("user_agent"));
		assertEquals(5, Engine(player).m_LogLevel);
	}

	@Test
	public void OpenLocalFile() {
		AssertClip(Open(CLIP, null, 1));
		AssertClip(Open("file:" + CLIP, null, 1));
		AVProVideoIjkPlayer missing = Open("/no/such/clip.mp4", null, 1);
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
		assertEquals("abc", s_Headers.getFirst("X-Token"));
		assertEquals("xrplayer", s_Headers.getFirst("User-Agent"));
		AVProVideoIjkPlayer live = Open(s_Url + "/live.m3u8", null, 1);
		assertEquals(3, live.m_media_format);
		assertEquals(1, live.GetNumberAudioTracks());
		assertTrue(live.HasAudio());
		assertEquals(1, live.GetDurationMs());
	}

	@Test
	public void OpenLocalFileByUrl() throws Exception {
		AVProVideoIjkPlayer player = Open(s_Url + "/none?third_url=" + URLEncoder.encode("localfile:" + CLIP, "utf-8"), null, 1);
		AssertClip(player);
		assertTrue(player.m_bIsStream);
	}
}
