import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 26: the digit-key cheat sequences toggle their flags; flag 1 stops the room clock. */
public class CheatTest {
	/** Each sequence is typed after a 0, which restarts every sequence that was half typed. */
	private static void type(final String digits) {
		for (int i = 0; i < digits.length(); i++) {
			Phone.press(digits.charAt(i));
		}
	}

	@Test
	public void sequencesToggleFlagsAndStopTheClock() throws Exception {
		Phone.resume(3);
		Phone.enter(9);
		type("012369874456456");
		final int seconds = Phone.num("seconds");
		Phone.worldFrames(30);
		assertEquals("the clock stands still", seconds, Phone.num("seconds"));
		type("012369874123123");
		type("012369874789789");
		type("012369874369369");
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, (int[]) Phone.get("cheatFlags"));
		type("012369874456456");
		assertEquals("typed again, the flag goes off", 0, ((int[]) Phone.get("cheatFlags"))[1]);
	}
}
