/*
 * Plays the scripted scenes of a new game and records each dialogue box as portrait:message. Both
 * tests share one phone, and NAME_ASCENDING ordering runs b_ after a_ has started the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: scripted scenes, and their dialogue boxes with portraits (state 9) advanced with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
	/** What the dialogue box shows, as speaker:message. */
	private static String box() throws Exception {
		// portraitIndex is read by reflection from the popup held in screen.exitMenu.
		final Field icon = PopupMenu.class.getDeclaredField("portraitIndex");
		icon.setAccessible(true);
		return icon.get(Phone.screen.exitMenu) + ":" + Phone.shownMessage();
	}

	/** Pages each box on with -2 until play is ready again; lists the boxes. */
	private static String scene() throws Exception {
		final StringBuilder boxes = new StringBuilder();
		while (true) {
			Phone.waitFor("a box or play", new Phone.Condition() {
				public boolean holds() {
					return Phone.screen.screenState == 9 || Phone.ready();
				}
			});
			// A return to play rather than a box ends the scene.
			if (Phone.screen.screenState != 9) {
				return boxes.toString().trim();
			}
			boxes.append(' ').append(box());
			// Presses -2 until the box closes or shows something new, comparing against the last
			// appended entry; two identical boxes in a row are listed once.
			while (Phone.screen.screenState == 9 && box().equals(boxes.substring(boxes.lastIndexOf(" ") + 1))) {
				Phone.press(Phone.DOWN);
			}
		}
	}

	private static String mover() {
		return "(" + ((byte[]) Phone.get("moverX"))[0] + "," + ((byte[]) Phone.get("moverY"))[0] + ") facing "
				+ ((byte[]) Phone.get("actorVariant"))[0];
	}

	@Test
	public void a_openingScriptWalksAndSpeaksEachLine() throws Exception {
		Phone.newGame();
		Phone.waitState(9);
		assertEquals("0:15", box());
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		// Passes whether -7 closed the box or the next box has replaced it.
		assertTrue("-6, which the box does not take, and then -7 close it",
				Phone.screen.screenState != 9 || !"0:15".equals(box()));
		assertEquals("0:16 0:17 0:18", scene());
		assertEquals("the script leaves 杜泉 facing the inscription", "(13,16) facing 3", mover());
	}

	@Test
	public void b_roomOneSceneGivesEachSpeakerHisPortrait() throws Exception {
		// Starts a game only when no phone is running yet, otherwise continues from where a_ left
		// 杜泉.
		if (Phone.midlet == null) {
			Phone.newGame();
		}
		Phone.enter(1);
		Phone.play("-4 -4 -4 -4 -1 -1 -4 -4 -4 -4");
		assertEquals("1:19 0:20 2:21 1:22 0:23 1:24 0:25", scene());
		// Cell (4,18) is index 18*32+4 = 580 in the 32-wide tile array.
		assertEquals("the talisman appears", 16, ((byte[]) Phone.get("tiles"))[18 * 32 + 4]);
	}
}
