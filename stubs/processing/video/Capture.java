/*
 * Stand-in for the Processing Video library's Capture, a camera device that no registry serves
 * and these machines lack. list() names no device. Frames come from the image file that the
 * system property capture.frame names: while it is set a frame is available, and read() loads
 * that image afresh into this PImage's width, height and pixels.
 */
package processing.video;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {

	private final PApplet parent;

	public Capture(PApplet parent, String device, float fps) {
		this(parent, device);
	}

	public Capture(PApplet parent, String device) {
		this.parent = parent;
	}

	public static String[] list() {
		return new String[0];
	}

	/**
	 * Does nothing, whereas the Video library's start() starts the camera.
	 */
	public void start() {
	}

	public boolean available() {
		return System.getProperty("capture.frame") != null;
	}

	public void read() {
		PImage frame = parent.loadImage(System.getProperty("capture.frame"));
		frame.loadPixels();
		init(frame.width, frame.height, RGB);
		pixels = frame.pixels;
	}
}
