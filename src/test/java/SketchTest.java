/*
 * Starts one real sketch for all tests and reads its frames through the public API. A Hook
 * registered on the sketch's draw runs queued jobs on the animation thread, and onAnimationThread
 * waits for their results. waitFrames paces the tests by polling frameCount. frameWithMouseAt
 * posts a mouse move, waits, and then copies the drawn frame. The sketch, the mouse position and
 * the capture.frame property persist from one test to the next.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

/** Runs the sketch as its main() does and reads what it draws. */
public class SketchTest {

	/**
	 * Static, so every test talks to the same running sketch.
	 */
	static testwalk_mouse sketch = new testwalk_mouse();
	static Hook hook = new Hook();
	/**
	 * Counts Clip lines already moved past frame 0 by the end of the first frames.
	 */
	static int playedAtStart;

	/** Runs queued jobs on the animation thread, after the sketch's draw(). */
	public static class Hook {
		final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();

		public void draw() {
			// poll never blocks, so an empty queue cannot stall drawing.
			for (Runnable job; (job = jobs.poll()) != null;)
				job.run();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		PApplet.runSketch(new String[] { "testwalk_mouse" }, sketch);
		sketch.registerMethod("draw", hook);
		// Two frames let setup finish and at least one draw run.
		waitFrames(2);
		// Counted before any test moves the mouse: a sight that pops up stops every sound.
		for (Mixer.Info mixer : AudioSystem.getMixerInfo())
			for (Line line : AudioSystem.getMixer(mixer).getSourceLines())
				if (line instanceof Clip clip && clip.getLongFramePosition() > 0)
					playedAtStart++;
	}

	static void waitFrames(int frames) throws Exception {
		// A one-minute deadline turns a sketch that never draws into a failure instead of a hang.
		long deadline = System.currentTimeMillis() + 60_000;
		int target = sketch.frameCount + frames;
		while (sketch.frameCount < target)
			if (System.currentTimeMillis() > deadline)
				fail("the sketch draws no frames");
			else
				Thread.sleep(10);
	}

	/**
	 * FutureTask lets Hook.draw run the job while this thread blocks in get; a failure in the job
	 * surfaces as an ExecutionException.
	 */
	static <T> T onAnimationThread(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		hook.jobs.add(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Moves the mouse and returns a frame drawn once tracking and animations have settled. */
	static PImage frameWithMouseAt(int x, int y) throws Exception {
		// Posted events reach the sketch on its own thread, like real mouse input.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, PApplet.LEFT, 0));
		// 1.2 s plus 15 frames gives tracking and animations time to settle.
		Thread.sleep(1200);
		waitFrames(15);
		// get() copies the whole frame on the animation thread, right after a draw.
		return onAnimationThread(sketch::get);
	}

	static int[] rgb(int c) {
		// Shifts bind before &, so 0xFF336699 gives {51, 102, 153}.
		return new int[] { c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff };
	}

	static void assertColour(int expected, int actual) {
		// Allows up to 3 per channel for rounding in blending.
		for (int i = 0; i < 3; i++)
			assertEquals(rgb(expected)[i], rgb(actual)[i], 3, "channel " + i);
	}

	@Test
	void setupLoadsEverythingAndDrawsFullFrames() throws Exception {
		assertEquals(30, sketch.sights.length);
		assertEquals(1920, sketch.img.width);
		assertEquals(300, sketch.imgC.width);
		assertEquals(5, playedAtStart);
		PImage frame = frameWithMouseAt(960, 540);
		assertEquals(1920, frame.width);
		assertEquals(1080, frame.height);
	}

	@Test
	void mapKeepsColourNearTheVisitorAndFadesToGreyAway() throws Exception {
		PImage frame = frameWithMouseAt(1100, 950);
		int[] map = rgb(sketch.img.get(1190, 950));
		// Rec. 709 luma weights turn the map pixel into its grey level.
		float luminance = 0.2126f * map[0] + 0.7152f * map[1] + 0.0722f * map[2];

		// 90 px away: the map's own colour under the see-through marker.
		assertColour(PImage.blendColor(sketch.img.get(1190, 950), sketch.imgC.get(150, 150), PApplet.BLEND),
				frame.get(1190, 950));
		// 400 px away: luminance grey.
		int grey = Math.round(luminance);
		assertColour(sketch.color(grey, grey, grey), frame.get(700, 950));
		// 230 px away, past the marker's reach: each channel between the map's and grey.
		int[] between = rgb(frame.get(870, 950));
		for (int i = 0; i < 3; i++)
			assertTrue(between[i] > Math.min(map[i], luminance) + 1 && between[i] < Math.max(map[i], luminance) - 1,
					"channel " + i + " is " + between[i]);
	}

	@Test
	void sightPopsUpCentredNearTheVisitorOnly() throws Exception {
		int gka = sketch.loadImage("gka.png").get(0, 0);
		// gka stands at (0.089 * 1920, 0.743 * 1080) = (170, 802); its image is 300 px square.
		PImage frame = frameWithMouseAt(170, 900);
		// A 300 px image centred on (170, 802) spans ±150, so these points at ±145 lie inside it.
		for (int[] inside : new int[][] { { 170, 802 }, { 25, 802 }, { 315, 802 }, { 170, 657 }, { 170, 947 } })
			assertEquals(gka, frame.get(inside[0], inside[1]));
		// Points at ±155 lie just outside the image.
		for (int[] outside : new int[][] { { 15, 802 }, { 325, 802 }, { 170, 647 }, { 170, 957 } })
			assertNotEquals(gka, frame.get(outside[0], outside[1]));

		// Mouse far from gka: no pixel may carry its colour.
		frame = frameWithMouseAt(1100, 950);
		frame.loadPixels();
		for (int c : frame.pixels)
			assertNotEquals(gka, c);
	}

	static File cameraFrame(boolean withBlue) throws Exception {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 400, 300);
		// The screen fills camera pixels 40..359 x 30..269, its quadrants 160x120 each.
		g.setColor(Color.RED);
		g.fillRect(40, 30, 160, 120);
		g.setColor(Color.GREEN);
		g.fillRect(200, 30, 160, 120);
		if (withBlue) {
			g.setColor(Color.BLUE);
			g.fillRect(40, 150, 160, 120);
		}
		File file = File.createTempFile("frame", ".png");
		// The file is deleted when the JVM exits.
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file;
	}

	@Test
	void cameraCalibratesAgainstQuadrantsAndMapsPointsOntoTheMap() throws Exception {
		// The Capture class reads its frames from the file this property names.
		System.setProperty("capture.frame", cameraFrame(true).getAbsolutePath());
		testwalk_mouse.Camera camera = onAnimationThread(() -> {
			// Built on the animation thread because Camera takes the sketch as its parent.
			testwalk_mouse.Camera cam = sketch.new Camera(sketch);
			cam.calibrate();
			return cam;
		});
		// Top-left corner, centre and bottom-right corner of the screen as the camera sees it.
		assertArrayEquals(new int[] { 0, 0 }, camera.CamPosToMap(39, 29));
		assertArrayEquals(new int[] { 960, 540 }, camera.CamPosToMap(199, 149));
		assertArrayEquals(new int[] { 1920, 1080 }, camera.CamPosToMap(359, 269));
		PImage read = camera.read();
		assertEquals(400, read.width);
		// getRGB includes full alpha, matching a PImage ARGB pixel.
		assertEquals(Color.RED.getRGB(), read.get(100, 100));

		System.setProperty("capture.frame", cameraFrame(false).getAbsolutePath());
		// Without the blue quadrant, calibration must still return rather than throw or time out.
		assertNotNull(onAnimationThread(() -> {
			camera.calibrate();
			return camera;
		}));
		// Cleared so available() reports no frame to later code.
		System.clearProperty("capture.frame");
	}
}
