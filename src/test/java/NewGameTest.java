import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 and 5: 新的冒险 starts in the hub with the opening script; 旧的回忆 with no save does too. */
public class NewGameTest {
	@Test
	public void newGameStartsInTheHubWithTheOpeningScript() {
		Phone.toMainMenu();
		Phone.pick(6);
		Phone.waitState(3);
		assertEquals("no saved progress: a new game", 1, Phone.num("progress"));
		assertEquals(0, Phone.num("currentRoom"));
		assertTrue("the opening script runs", Phone.num("scriptPosition") != -1);
		Phone.waitState(9);
	}
}
