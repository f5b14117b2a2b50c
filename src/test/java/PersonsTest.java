/*
 * Checks how Persons tracks people from per-frame detection arrays. A detection within ten pixels
 * leaves a person in place, and a farther one moves them. A detection far from everyone spawns a
 * person, and someone left undetected is dropped on the eleventh missed frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class PersonsTest {

	/**
	 * Persons is an inner class, so it needs an enclosing testwalk_mouse instance, which is built
	 * here without being run.
	 */
	testwalk_mouse.Persons persons = new testwalk_mouse().new Persons();

	/**
	 * Feeds one frame holding exactly one detection.
	 */
	void detect(int x, int y) {
		persons.calculatePersonPositions(new int[] { x }, new int[] { y });
	}

	@Test
	void nearDetectionMovesThePersonOnlyBeyondTenPixels() {
		// With nobody tracked, the distance falls back to Float.MAX_VALUE.
		assertEquals(Float.MAX_VALUE, persons.mindist(0, 0));
		detect(100, 100);
		// Only 8 px from the person, so x must stay 100.
		detect(108, 100);
		assertEquals(1, persons.persons.size());
		assertEquals(100, persons.persons.get(0).x);
		detect(290, 100);
		assertEquals(1, persons.persons.size());
		assertEquals(290, persons.persons.get(0).x);
		// The person now stands at (290, 100), so the distance from (290, 110) is 10.
		assertEquals(10, persons.mindist(290, 110));
	}

	@Test
	void farDetectionSpawnsAPersonAndTheLostOneGoesOnTheEleventhMiss() {
		detect(100, 100);
		// Ten frames without a detection near (100, 100) still keep that person.
		for (int miss = 1; miss <= 10; miss++)
			detect(400, 100);
		assertEquals(2, persons.persons.size());
		assertEquals(0, persons.mindist(100, 100));
		detect(400, 100);
		assertEquals(1, persons.persons.size());
		// Only the person at (400, 100) is left, 300 px from (100, 100).
		assertEquals(300, persons.mindist(100, 100));
	}

	@Test
	void aDetectionMatchesOnlyOnePerson() {
		// Two people are tracked at x = 100 and x = 150.
		persons.calculatePersonPositions(new int[] { 100, 150 }, new int[] { 100, 100 });
		persons.calculatePersonPositions(new int[] { 100, 300 }, new int[] { 100, 100 });
		// The detection at 100 claims the person already there, so the one at 150 is the one that
		// must reach 300.
		assertEquals(2, persons.persons.size());
		assertEquals(0, persons.mindist(300, 100));
	}
}
