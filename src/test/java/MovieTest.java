import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 1 and 2: -7 turns sound off, and the movie plays its five stages into the menu. */
public class MovieTest {
	@Test
	public void movieRunsThroughToMenu() {
		final GameScreen screen = Phone.start();
		Phone.waitState(8);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Phone.midlet.soundOn);
		assertEquals(13, screen.screenState);
		Phone.waitState(0);
	}
}
