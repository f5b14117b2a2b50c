/*
 * Shows a city map that fades toward grayscale away from tracked positions, with the mouse serving
 * as the only tracked position in this sketch. Each frame, draw() passes the mouse position to
 * Persons.calculatePersonPositions, which matches it against the stored persons. It then sets
 * every map pixel from its distance to the nearest person (Persons.mindist) and draws a rotating
 * circle image on each person. Finally it hands each Sight its nearest-person distance so the
 * Sight can run its pop-up animation and play a sound. Camera can map camera coordinates onto the
 * map once calibrate() has found colored markers, but draw() never uses it.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.sound.SoundFile;
import processing.video.Capture;

public class testwalk_mouse extends PApplet {

	PImage img;
	PImage imgC;
	Persons persons = new Persons();
	PImage inputImage;
	int x1;
	int x2;
	int x3;
	int x4 = 0;
	int y1;
	int y2;
	int y3;
	int y4 = 0;
	int start = millis();
	Sight sights[];
	boolean calibrated = false;
	
	public void settings() {
		// The fixed 1920x1080 canvas also sets the map size, because setup resizes the map image
		// to width and height.
		size(1920, 1080);
	}
	
	public void setup() {
		frameRate(30.f);
		img = loadImage("ka-dark.png");
		// The resize lets the pixel loop in draw() treat the map index and the screen index as the
		// same grid.
		img.resize(width, height);

		// sounds													
		SoundFile[] sounds = {new SoundFile(this, "1.mp3"),
								new SoundFile(this, "2.mp3"),
								new SoundFile(this, "3.mp3"),
								new SoundFile(this, "4.mp3"),
								new SoundFile(this, "5.mp3"),};
		// Each sound starts playing once here; after that, sounds play only through
		// Sight.playSound.
		for(SoundFile sound: sounds)
			sound.play();

		// Each landmark position is a fraction of the map size, so 0.310 of a 1920-wide map gives
		// x = 595. Every Sight shares the same sounds array.
		sights = new Sight[]{
				new Sight((int)(0.310f*img.width),(int)(0.120f*img.height), "hka.png", "HKA", sounds),
				new Sight((int)(0.573f*img.width),(int)(0.137f*img.height), "bahn.png", "bahn", sounds),
				new Sight((int)(0.478f*img.width),(int)(0.124f*img.height), "schlossgarten.png", "schlossgarten", sounds),
				new Sight((int)(0.710f*img.width),(int)(0.020f*img.height), "hardtwald.png", "hardtwald", sounds),
				new Sight((int)(0.863f*img.width),(int)(0.081f*img.height), "friedhof.png", "friedhof", sounds),
				new Sight((int)(0.800f*img.width),(int)(0.342f*img.height), "Oststadt.png", "Oststadt", sounds),
				new Sight((int)(0.742f*img.width),(int)(0.361f*img.height), "bernarduskirche.png", "bernarduskirche", sounds),
				new Sight((int)(0.850f*img.width),(int)(0.524f*img.height), "gottesaue.png", "gottesaue", sounds),
				new Sight((int)(0.885f*img.width),(int)(0.478f*img.height), "schlachthof.png", "schlachthof", sounds),
				new Sight((int)(0.727f*img.width),(int)(0.563f*img.height), "Citypark.png", "Citypark", sounds),
				new Sight((int)(0.693f*img.width),(int)(0.295f*img.height), "kit.png", "kit", sounds),
				new Sight((int)(0.607f*img.width),(int)(0.351f*img.height), "Kronenplatz.png", "Kronenplatz", sounds),
				new Sight((int)(0.470f*img.width),(int)(0.694f*img.height), "zoo.png", "zoo", sounds),
				new Sight((int)(0.548f*img.width),(int)(0.625f*img.height), "Werderplatz.png", "Werderplatz", sounds),
				new Sight((int)(0.567f*img.width),(int)(0.572f*img.height), "Schauburg.png", "Schauburg", sounds),
				new Sight((int)(0.546f*img.width),(int)(0.515f*img.height), "theater.png", "theater", sounds),
				new Sight((int)(0.498f*img.width),(int)(0.470f*img.height), "ettlingertor.png", "ettlingertor", sounds),
				new Sight((int)(0.410f*img.width),(int)(0.458f*img.height), "Gericht.png", "Gericht", sounds),
				new Sight((int)(0.451f*img.width),(int)(0.420f*img.height), "natur.png", "natur", sounds),
				new Sight((int)(0.469f*img.width),(int)(0.396f*img.height), "Friedrichsplatz.png", "Friedrichsplatz", sounds),
				new Sight((int)(0.510f*img.width),(int)(0.377f*img.height), "marktplatz.png", "marktplatz", sounds),
				new Sight((int)(0.493f*img.width),(int)(0.339f*img.height), "rathausturm.png", "rathausturm", sounds),
				new Sight((int)(0.441f*img.width),(int)(0.367f*img.height), "stephan.png", "stephan", sounds),
				new Sight((int)(0.383f*img.width),(int)(0.325f*img.height), "euro.png", "euro", sounds),
				new Sight((int)(0.404f*img.width),(int)(0.302f*img.height), "yangda.png", "yangda", sounds),
				new Sight((int)(0.267f*img.width),(int)(0.277f*img.height), "Christuskirche.png", "Christuskirche", sounds),
				new Sight((int)(0.208f*img.width),(int)(0.403f*img.height), "sophienstraße.png", "sophienstraße", sounds),
				new Sight((int)(0.217f*img.width),(int)(0.648f*img.height), "zkm.png", "zkm", sounds),
				new Sight((int)(0.089f*img.width),(int)(0.743f*img.height), "gka.png", "gka", sounds),
				new Sight((int)(0.519f*img.width),(int)(0.199f*img.height), "schloss.png", "gka", sounds),
        };

		// Fills img.pixels so draw() can read the map colors.
		img.loadPixels();
		imgC = loadImage("circle_squared.png"); 
		int sizeC = 300;
		// The 300-pixel square is the marker drawn centered on each tracked person.
		imgC.resize(sizeC, sizeC);

		// Loads the sketch pixel array that draw() writes into directly before calling
		// updatePixels.
		loadPixels();

		inputImage = new PImage(width, height, PImage.RGB);
		
		PFont f = createFont("ttf", 18);
		textFont(f);
	}

	public void draw() {
		// Single-element arrays hold the mouse as the one detection for this frame, in the format
		// calculatePersonPositions expects.
		int[] personsX = new int[1]; 
		int[] personsY = new int[1];
			personsX[0] = mouseX;
			personsY[0] = mouseY;

		persons.calculatePersonPositions(personsX, personsY);
		
		for (int x = 0; x < img.width; x++) {
			for (int y = 0; y < img.height; y++) {

				// Calculate the 1D pixel location
				int loc = x + y * img.width;
				// Get the R,G,B values from image
				float r = red(img.pixels[loc]);
				float g = green(img.pixels[loc]);
				float b = blue(img.pixels[loc]);
			

				float maxdist = 50;// Must be float to divide by 50 later
				// If no persons exist, d is Float.MAX_VALUE, so the clamp below turns the whole
				// map fully gray.
				float d = persons.mindist(x,y);
				float adjustbrightness = 0;
				if (d < 102) { // changing this value changes
									// distance before colour starts changing
					adjustbrightness = 0;
				} else  
					adjustbrightness = 32*(maxdist - d)/maxdist;
				
				
				// Past d = 250 the formula drops below -128, since 32*(50-250)/50 = -128, so
				// grayness stops growing there. The clamp also keeps (128 + adjustbrightness) from
				// going negative.
				if(adjustbrightness < -128)
					adjustbrightness = -128;
				
				if(adjustbrightness < 0.) {
					// Weighted luminance of the pixel, used as the gray target for the blend.
					float gray = 0.2126f * r + 0.7152f * g + 0.0722f * b;

					// Blends the color toward gray by -adjustbrightness/128. For d = 102,
					// adjustbrightness is 32*(50-102)/50 = -33.28, giving r*94.72/128 +
					// gray*33.28/128, which is about 26% gray. At d >= 250 the result is pure
					// gray.
					r = (r * (128 + adjustbrightness) + gray * (0 - adjustbrightness))/128;
					g = (g * (128 + adjustbrightness) + gray * (0 - adjustbrightness))/128;
					b = (b * (128 + adjustbrightness) + gray * (0 - adjustbrightness))/128;
				}

				// Constrain RGB to between 0-255
				r = constrain(r, 0, 255);
				g = constrain(g, 0, 255);
				b = constrain(b, 0, 255);

				int c = color(r, g, b);

				// Set the display pixel to the image pixel
				pixels[y * width + x] = c;
			}
		}
		
	   updatePixels();


		// The rotation angle comes from the global clock, so all circles turn together at 0.0002
		// rad/ms, about one turn every 31.4 s.
		for (Persons.Person p : persons.persons) {
			float speedOfRotation = .0002f;
			float amtToRotate = millis() * speedOfRotation;
			pushMatrix();
			translate(p.x, p.y);
			rotate(amtToRotate);
			imageMode(CENTER);
			image(imgC, 0, 0);
			popMatrix();
		}
		// Sights are drawn centered on their map points, matching the mode set inside the loop
		// above.
		imageMode(CENTER);

		for(Sight sight: sights) {
			// Each Sight decides on its own animation from the distance to the nearest person
			// only.
			float d = persons.mindist(sight.x,sight.y);

			sight.drawSight(d);
		}

	}

	public class Camera {
		
		/**
		 * Only a device whose listed name matches this string exactly is opened at 20 fps.
		 */
		private final String CAM_NAME = "USB Camera VID:1133 PID:2085";
		
		private Capture cam;
		private int x1;
		private int x2;
		private int x3;
		private int x4 = 0;
		private int y1;
		private int y2;
		private int y3;
		private int y4 = 0;
		
		public Camera(testwalk_mouse window) { 
			String[] cameras = Capture.list();
			for(String camName : cameras)
				if(camName.equals(CAM_NAME))
					this.cam = new Capture(window, CAM_NAME, 20);
			
			if(this.cam == null) {
				println("external Camera not found");
				// If no device matched, the fallback opens whatever default source the GStreamer
				// autovideosrc pipeline provides.
				this.cam = new Capture(window, "pipeline:autovideosrc");
			}
			
			this.cam.start();
		}
		
		/**
		 * sollte immer genutzt werden um das aktuelle Videobild zu bekommen.
		 * @return das aktuelle Bild
		 */
		public PImage read() {
			if (cam.available())
				cam.read();
			
			// Capture is itself a PImage, so this returns the live capture object. When no new
			// frame is ready, it still holds the previous frame.
			return cam;
		}
		
		/**
		 * Wandelt einen Punkt von den Koordinaten der Kamera in koordinaten auf der Karte um.
		 * Das Kalibrieren muss vor der Benutzung durchgeführt werden.
		 * @param x Position auf Kamera
		 * @param y Position auf Kamera
		 * @return Position auf Karte [x,y]
		 */
		public int[] CamPosToMap(int x, int y) {
			int[] newPos = new int[2];
			// Equivalent to (x-x1)/(x2-x1)*img.width, which maps the calibrated left edge to 0 and
			// the right edge to the map width. With x1 = 0, x2 = 640 and x = 320 on a 1920 map,
			// the result is 960. The y value uses y1 and y3, the top and bottom-left corners.
			newPos[0] = (int) ((x-x1)/((float)x1 - x2)*img.width)*-1;
			newPos[1] = (int) ((y-y1)/((float)y1 - y3)*img.height)*-1;
			return newPos;
		}
		
		/**
		 * Muss zuerst durchgeführt werden bevor andere Klassenfunktionen genutzt werden können. 
		 */
		public void calibrate() {
			// Paints the top-left quadrant red, the top-right green and the bottom-left blue, so
			// the camera can locate three corners of the projected map.
			fill(color(255, 0, 0));
			rect(0, 0, img.width / 2, img.height / 2);

			fill(color(0, 255, 0));
			rect(img.width / 2, 0, img.width, img.height / 2);

			fill(color(0, 0, 255));
			rect(0, img.height / 2, img.width / 2, img.height);
		
			// Without a new frame the corner fields stay as before, so calibrate has to be called
			// repeatedly until a frame arrives.
			if (cam.available()) {
				cam.read();
				
				int delta = 50;
				int[] sumX = new int[4];
				int[] sumY = new int[4];
				int[] count = new int[4];
				
				for (int x = 0; x < cam.width; x++)
					for (int y = 0; y < cam.height; y++) { 
						int loc = x + y * cam.width;
						float r = red(cam.pixels[loc]);
						float g = green(cam.pixels[loc]);
						float b = blue(cam.pixels[loc]);

						// A pixel counts as a marker color only when one channel beats both others
						// by more than delta. Marker pixels are blackened in the preview, and all
						// other pixels collect in slot 3, which is not used afterwards.
						if(r-g > delta && r-b > delta) {
							count[0]++;
							sumX[0] += x;
							sumY[0] += y;
							r = 0; g = 0; b = 0;
						} else if(g-r > delta && g-b > delta) {
							count[1]++;
							sumX[1] += x;
							sumY[1] += y;
							r = 0; g = 0; b = 0;
						} else if(b-r > delta && b-g > delta) {
							count[2]++;
							sumX[2] += x;
							sumY[2] += y;
							r = 0; g = 0; b = 0;
						}else {
							count[3]++;
							sumX[3] += x;
							sumY[3] += y;
						}

						// Set the camera pixel to the filtered color
						int c = color(r, g, b);
						cam.pixels[loc] = c;
					}
				image(cam, img.width / 2, img.height / 2);
				stroke(color(255, 255, 0));
				noFill();
				
				int x1_mid, x2_mid, x3_mid, x4_mid, y1_mid, y2_mid, y3_mid, y4_mid;
				// max(1, count) avoids division by zero; a color that is never seen gives a
				// centroid at 0.
				x1_mid = sumX[0]/max(1,count[0]);
				x2_mid = sumX[1]/max(1,count[1]);
				x3_mid = sumX[2]/max(1,count[2]);
				y1_mid = sumY[0]/max(1,count[0]);
				y2_mid = sumY[1]/max(1,count[1]);
				y3_mid = sumY[2]/max(1,count[2]);
				// The fourth centroid is extrapolated as the corner of a parallelogram from the
				// other three.
				x4_mid = x3_mid + (x2_mid - x1_mid);
				y4_mid = y2_mid + (y3_mid - y1_mid);
				
				// Each centroid sits at the middle of a quadrant, so half the centroid spacing
				// reaches the screen edge. With centroids at 160 and 480, this gives x1 = 160 -
				// 160 = 0 and x2 = 480 + 160 = 640.
				x1 = x1_mid - (x2_mid - x1_mid)/2;
				y1 = y1_mid - (y3_mid - y1_mid)/2;
				x2 = x2_mid + (x2_mid - x1_mid)/2;
				y2 = y2_mid - (y3_mid - y1_mid)/2;
				x3 = x3_mid - (x4_mid - x3_mid)/2;
				y3 = y3_mid + (y3_mid - y1_mid)/2;
				x4 = x4_mid + (x4_mid - x3_mid)/2;
				y4 = y4_mid + (y4_mid - y2_mid)/2;
				
				// The preview image is drawn centered on the screen, so offsetting by half the map
				// size puts the drawn lines over it. The first four lines join the centroids; the
				// next four join the extrapolated corners.
				line(x1_mid+img.width / 2, y1_mid+img.height / 2, x2_mid+img.width / 2, y2_mid+img.height / 2);
				line(x1_mid+img.width / 2, y1_mid+img.height / 2, x3_mid+img.width / 2, y3_mid+img.height / 2);
				line(x2_mid+img.width / 2, y2_mid+img.height / 2, x4_mid+img.width / 2, y4_mid+img.height / 2);
				line(x3_mid+img.width / 2, y3_mid+img.height / 2, x4_mid+img.width / 2, y4_mid+img.height / 2);

				line(x1+img.width / 2, y1+img.height / 2, x2+img.width / 2, y2+img.height / 2);
				line(x1+img.width / 2, y1+img.height / 2, x3+img.width / 2, y3+img.height / 2);
				line(x2+img.width / 2, y2+img.height / 2, x4+img.width / 2, y4+img.height / 2);
				line(x3+img.width / 2, y3+img.height / 2, x4+img.width / 2, y4+img.height / 2);
				
				
				
				
			} 
		}
		
	}
	
	
	public class Persons {
		// theese values depend on the image and screen size
		private final int DISTANZE_NO_MOVE = 10; // if a person changes pos less then this nuber of pixels the person will not visually get moved
		private final int DISTANZE_SAME_PERSON = 200; // number of pixels that the same person can get moved between frames
		private final int FRAMES_BEFORE_DELETE = 10; // number of frames a person has to be lost to vanish
		

		/**
		 * A tracked position that stays alive across frames. matched and matched_id are valid only
		 * during a single calculatePersonPositions call.
		 */
		public class Person{
			public int x;
			public int y;
			public int framesSinceLastSeen;
			public boolean matched = false;
			public int matched_id;
			
			public Person(int x, int y) {
				this.x = x;
				this.y = y;
				framesSinceLastSeen = 0;
			}
		}
		
		public ArrayList<Person> persons = new ArrayList<Person>();
	
		/**
		 * updates the position array to be aligned with the de persons positions of the persons object
		 * @param personsX x positions of persons in the current frame
		 * @param personsY y positions of persons in the current frame
		 */
		public void calculatePersonPositions(int[] personsX, int[] personsY) {
			// matched[i] marks detection i as already taken by a person in this frame.
			boolean[] matched = new boolean[personsX.length];
			for(int j = 0; j < personsX.length; j++)
				matched[j] = false;
		
			
			// execute greedy matching
			for(int j = 0; j < personsX.length; j++) {
				float d_closest_Person = Float.MAX_VALUE;
				Person p = null;
				int matched_id = 0;
				for(int i = 0; i < personsX.length; i++) {
					 for (Person person_to_match: persons) {
						if (!person_to_match.matched && !matched[i]) {
							float d = dist(person_to_match.x, person_to_match.y, personsX[i], personsY[i]);
							if (d < d_closest_Person) {
								d_closest_Person = d;
								p = person_to_match;
								matched_id = i;
								println("matched");
							}
						}
					}
				}
				println("--------------");
				
				// For the mouse, the first frame has no persons, so p stays null, the loop breaks,
				// and the detection spawns a new person. A jump of 200 px or more also spawns a
				// new person.
				if(d_closest_Person < DISTANZE_SAME_PERSON && p != null) {
					// run to matched position
					 p.matched = true;
					 p.matched_id = matched_id;
					 matched[matched_id] = true;
				} else {
					// spawn new person at position
					break;
				}
			}
			
			
			// move persons
			ArrayList<Person> personsToRemove = new ArrayList<Person>();
			// Matched persons jump only when the detection is more than DISTANZE_NO_MOVE px away.
			// framesSinceLastSeen is reset on every match.
			for(Person p: persons) {
				if(p.matched) {
					// matched_id indexes this call's arrays, which is why movement happens before
					// the flags are cleared.
					float d = dist(p.x,p.y,personsX[p.matched_id],personsY[p.matched_id]);
					p.framesSinceLastSeen = 0;
					if(d > DISTANZE_NO_MOVE) { 
						p.x = personsX[p.matched_id];
						p.y = personsY[p.matched_id];
					}
				} else {
					p.framesSinceLastSeen++;
					if(p.framesSinceLastSeen > FRAMES_BEFORE_DELETE)
						personsToRemove.add(p);
				}
			}
			
			//remove gone persons
			for(Person p: personsToRemove)
				persons.remove(p);
			
			// spawn new persons not matched
			for(int i = 0; i < personsX.length; i++)
				if(!matched[i])
					persons.add(new Person(personsX[i],personsY[i]));
			
			
			// reset matched bool
			for(Person p: persons)
				p.matched = false;
				
		}
		

		/**
		 * Returns Float.MAX_VALUE when there are no persons.
		 */
		public float mindist(int x, int y) {
			float d = Float.MAX_VALUE;
			for(Person p : persons) {
				float d_new = dist(x,y,p.x,p.y);
				if(d_new < d)
					d = d_new;
			}
			return d;
		}
	}
	
	public class Sight{
		
		// original data
		private int x;
		private int y;
		private String name;
		// resized imgs
		private PImage img;
		/**
		 * Both the popped-up image size and the circle sizes are in pixels; the timing constants
		 * are in milliseconds.
		 */
		private final int IMG_SIZE = 300;
		private final int CIRCLE_SIZE = 100;
		private final int ANIMATION_DURATION = 1000;
		private final float CIRCLE_DELAY = 266.4f;
		private SoundFile[] sounds;
		
		/**
		 * 0 means no animation is running; otherwise it holds the millis() value at which the
		 * animation started.
		 */
		private int start = 0;
		public Sight(int x, int y, String fileName, String name, SoundFile[] sounds) {
			this.x = x;
			this.y = y;
			// This image belongs to the Sight and shadows the outer map img inside this class.
			img = loadImage(fileName);
			img.resize(IMG_SIZE, IMG_SIZE);
			this.name = name;
			this.sounds = sounds;
			
		
		}
		
		private void playSound() {
			int rand = (int) (Math.random()*this.sounds.length);
			for(SoundFile sound: this.sounds) {
				// All sights share one sounds array, so a new trigger cuts off any sound another
				// sight started.
				try {sound.stop();}catch(Exception e) {}
			}
			try {this.sounds[rand].cue(0);this.sounds[rand].play();}catch(Exception e) {}
		}
		
		public void drawSight(float minDist) {
			// Triggers when a person comes within 200 px. Once started, the animation keeps
			// running for its first second even if the person leaves.
			if(minDist < 200 || start != 0 && millis() - start < ANIMATION_DURATION) {
				if (start == 0) {
					start = millis(); 
					playSound();
				}
				
				if (millis() - start < ANIMATION_DURATION) {
					PImage scaledImg = img.copy();
					
					// During the first 333 ms the image grows in height from 1 to 300; at 166 ms
					// it is 300*166/333 = 149 px tall.
					if(millis()-start < ANIMATION_DURATION/3) {
						scaledImg.resize(IMG_SIZE, max(1,IMG_SIZE * (millis() - start)/ (ANIMATION_DURATION/3)));
					} else if(millis() - start > CIRCLE_DELAY && millis() - start < ANIMATION_DURATION) {
						int c = color(255, 255, 255, 128); 
						fill(c);
						noStroke();
						// From 333 ms to 1000 ms a filled circle grows, reaching a diameter of
						// 100*(500-266.4)/733.6, about 32, at 500 ms and 100 at 1000 ms.
						circle(x, y, CIRCLE_SIZE*(millis() - start - CIRCLE_DELAY)/(ANIMATION_DURATION - CIRCLE_DELAY));
					}
					
					image(scaledImg, x, y);
				} else {
					// From 1 s to 2 s an outlined circle keeps growing to about 236 px. This phase
					// shows only while a person stays within 200 px, because the outer condition
					// needs that after the first second.
					if(millis() - start < ANIMATION_DURATION*2) {
						int c = color(255, 255, 255, 128); 
						noFill();
						strokeWeight(5);
						stroke(c);
						circle(x, y, CIRCLE_SIZE*(millis() - start - CIRCLE_DELAY)/(ANIMATION_DURATION - CIRCLE_DELAY));
					}
					image(img, x, y);
				}
				
			} else
				start = 0;
			
		}
	}
	
	// Main method for running this as a Java application
	public static void main(String[] passedArgs) {
		// PApplet.main needs the sketch class name first; any command-line arguments are appended
		// after it.
		String[] appletArgs = new String[] { "testwalk_mouse" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
