/*
 * Drives the exit prompt from the main menu. Cancelling returns to the menu. Confirming should
 * store the sound and vibration flags so that a freshly built GameScreen restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 and 10: the exit prompt saves the settings, and the next start reads them back. */
public class ExitTest {
	@Test
	public void exitPromptCancelsThenSavesSettingsForNextStart() {
		final GameScreen screen = Phone.toMainMenu();
		Phone.pick(1);
		assertEquals(11, screen.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("取消 returns to the menu", 0, screen.screenState);
		Phone.midlet.soundOn = true;
		Phone.midlet.vibrationOn = false;
		Phone.pick(1);
		Phone.press(Phone.LEFT_SOFT);
		// Inverting both flags first means the asserts pass only if the new GameScreen reloads the
		// values stored when the prompt was confirmed.
		Phone.midlet.soundOn = false;
		Phone.midlet.vibrationOn = true;
		new GameScreen(Phone.midlet);
		assertTrue("sound setting read back", Phone.midlet.soundOn);
		assertFalse(Phone.midlet.vibrationOn);
	}
}
