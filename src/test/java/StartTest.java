import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the start, the sound prompt, the intro movie, the main menu. */
public class StartTest {
	@Test
	public void soundPromptThenMovieSkippedToMenu() {
		final GameScreen screen = Phone.start();
		Phone.waitState(8);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("-6 turns sound on", Phone.midlet.soundOn);
		assertEquals(13, screen.screenState);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("-6 skips the movie", 0, screen.screenState);
	}
}
