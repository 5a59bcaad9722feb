/*
 * Exercises the seven-item main-menu ring and the pages it opens. Arrow keys move the focus with
 * wraparound, picks open pages whose screenState the asserts check, and the soft keys either back
 * out or accept. Only the first test builds the menu; later ones reuse Phone.screen and reset it
 * with showMainMenu, so they do not depend on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 7-11: the main menu ring and the pages it opens, and the pause prompt. */
public class MenuTest {
	private GameScreen screen;

	@Before
	public void mainMenu() {
		if (Phone.midlet == null) {
			screen = Phone.toMainMenu();
		} else {
			screen = Phone.screen;
			screen.showMainMenu(0, 0, 0);
			Phone.frames(2);
		}
	}

	@Test
	public void ringTurnsBothWaysAndWraps() {
		final int start = screen.currentMenu.focusIndex;
		Phone.press(Phone.DOWN);
		// With seven items, focus wraps. From start 6, DOWN gives 0, and two UPs then give 5,
		// which is (6 + 6) % 7.
		assertEquals((start + 1) % 7, screen.currentMenu.focusIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals((start + 6) % 7, screen.currentMenu.focusIndex);
		assertEquals(0, screen.screenState);
	}

	@Test
	public void aKeyTheRingDoesNotTakeIsReplacedByTheNext() {
		final int start = screen.currentMenu.focusIndex;
		// Key 53 must not move the ring, and the DOWN that follows must still advance it by
		// exactly one.
		Phone.press(53);
		Phone.press(Phone.DOWN);
		assertEquals((start + 1) % 7, screen.currentMenu.focusIndex);
	}

	@Test
	public void moreOpensTheJadUrl() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The page is checked through printed output, so System.out is captured; the finally block
		// restores it even if a pick throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.pick(2);
			Phone.frames(2);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("http://mobile.gamestudio.example") >= 0);
		assertEquals(0, screen.screenState);
	}

	@Test
	public void aboutAndHelpPagesScrollAndGoBack() {
		Phone.pick(3);
		assertEquals(7, screen.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, screen.screenState);
		Phone.pick(5);
		assertEquals(2, screen.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, screen.screenState);
	}

	@Test
	public void optionsAcceptAppliesAndBackLeaves() {
		Phone.midlet.soundOn = true;
		Phone.midlet.vibrationOn = true;
		Phone.pick(4);
		assertEquals(6, screen.screenState);
		Phone.press(Phone.RIGHT);
		// RIGHT changes the sound choice, but RIGHT_SOFT leaves without applying it, so soundOn
		// stays true.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, screen.screenState);
		assertTrue("back leaves the choice", Phone.midlet.soundOn);
		Phone.pick(4);
		// RIGHT, DOWN, RIGHT change both choices, and LEFT_SOFT applies them, turning both
		// settings off.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, screen.screenState);
		assertFalse("accept turns sound off", Phone.midlet.soundOn);
		assertFalse(Phone.midlet.vibrationOn);
	}

	@Test
	public void pausedPhoneShowsBlankPromptAndContinues() {
		final PopupMenu menu = screen.currentMenu;
		// pauseApp stores the current state and switches to the blank prompt (14). startApp only
		// shows the same screen again.
		Phone.midlet.pauseApp();
		assertEquals(14, screen.screenState);
		Phone.midlet.startApp();
		Phone.press(Phone.LEFT_SOFT);
		Phone.frames(3);
		assertEquals("the confirming key does not also pick a menu item", 0, screen.screenState);
		assertSame(menu, screen.currentMenu);
	}
}
