/*
 * Runs one video through the call sequence an engine would use and prints what the player reports
 * at each step. Pump serves both this run and the tests. Advancing the main looper first lets
 * posted callbacks fire before Update and Render: preparation, the clip's end and seek events. Run
 * waits for the open to settle, then plays, seeks to half, pauses, plays to the end with looping
 * off and shuts down.
 */
package com.ZalsaTec.AVProVideo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Does the game engine's part: drives the player as the engine does, pumping a frame at a time.
// mvn -B test -Dtest=HostExample -Dvideo=<path, asset path or URL> [-Dheaders='<json>']
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private AVProVideoIjkPlayer m_Player;

	// One engine frame: the main looper moves on by a frame's time, then Update() and Render()
	static void Pump(AVProVideoPlayer player, int frames) {
		for (int i = 0; i < frames; i++) {
			// 33 ms per frame is about 30 frames per second of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			player.Update();
			player.Render();
		}
	}

	private void Print(String step) {
		System.out.println(step + ": playing " + m_Player.IsPlaying() + ", paused " + m_Player.IsPaused() + ", finished "
				+ m_Player.IsFinished() + ", " + m_Player.GetCurrentTimeMs() + " ms");
	}

	@Test
	public void Run() {
		ShadowLog.stream = System.out;
		// Without -Dvideo, the bundled clip is opened as an asset.
		String video = System.getProperty("video", "jar:file:///data/app/x/base.apk!/assets/clip.mp4");
		m_Player = new AVProVideoIjkPlayer(0, false, new Random());
		m_Player.Initialise(RuntimeEnvironment.getApplication(), false, 0, false);
		boolean opened = m_Player.OpenVideoFromFile(video, 0, System.getProperty("headers"), 0);
		// Waits up to 300 frames, about 10 s of looper time. It stops early on a failed open, a
		// playable source or an error.
		for (int i = 0; i < 300 && opened && !m_Player.CanPlay() && m_Player.GetLastErrorCode() == 0; i++) {
			Pump(m_Player, 1);
		}
		System.out.println("open " + opened + ", error " + m_Player.GetLastErrorCode() + ", " + m_Player.GetDurationMs() + " ms, "
				+ m_Player.GetWidth() + "x" + m_Player.GetHeight() + ", format " + m_Player.m_media_format + ", codecs "
				+ m_Player.m_video_codec_id + "/" + m_Player.m_audio_codec_id + ", " + m_Player.m_audio_channel + " ch "
				+ m_Player.m_audio_sample_rate + " Hz, audio tracks " + m_Player.GetNumberAudioTracks() + ", audio "
				+ m_Player.HasAudio() + ", video " + m_Player.HasVideo() + ", buffering " + m_Player.IsBuffering() + ", texture " + m_Player.GetTextureHandle());
		m_Player.Play();
		Pump(m_Player, 10);
		Print("play");
		// Seeks to half the duration; a duration of 0 seeks to 0.
		m_Player.Seek((int) (m_Player.GetDurationMs() / 2));
		Pump(m_Player, 1);
		Print("seek to half");
		m_Player.Pause();
		Pump(m_Player, 5);
		Print("pause");
		m_Player.SetLooping(false);
		m_Player.Play();
		// Runs up to 3000 frames, about 99 s, or until the clip finishes or an error appears.
		for (int i = 0; i < 3000 && !m_Player.IsFinished() && m_Player.GetLastErrorCode() == 0; i++) {
			Pump(m_Player, 1);
		}
		Print("play to the end");
		m_Player.CloseVideo();
		// Deinitialise calls CloseVideo again before releasing the surface and the player.
		m_Player.Deinitialise();
		System.out.println("closed");
	}
}
