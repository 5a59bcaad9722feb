/*
 * Opens the pause menu with -6 in the hub and then in room 1, picks each item and checks the
 * screen state or room fields it leads to. The hub menu lacks the two room-only items, so the same
 * pick index means different things in the two places.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 24: the pause menu, with three items in the hub and five in a room. */
public class PauseTest {
	@Test
	public void pauseMenuInHubAndRoom() throws Exception {
		final GameScreen screen = Phone.resume(3);
		// Waits for world state 1, which ready() also requires, before the first -6 is sent.
		Phone.waitFor("play", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("gameState") == 1;
			}
		});

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, screen.screenState);
		Phone.pick(1);
		assertEquals("系统设置 in the hub", 6, screen.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("back to play", 3, screen.screenState);
		// Leaving the pause menu clears currentMenu as well as restoring state 3.
		assertNull(screen.currentMenu);

		Phone.enter(1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.pick(0);
		assertEquals("继续游戏", 3, screen.screenState);
		Phone.press(Phone.LEFT_SOFT);
		Phone.pick(1);
		// A reload keeps room 1 current and previousRoom at the hub, so only those two fields and
		// world state 1 tell it has finished.
		Phone.waitFor("重新冒险 reloads the room from its start", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("currentRoom") == 1 && Phone.num("previousRoom") == 0
						&& Phone.num("gameState") == 1;
			}
		});
		Phone.press(Phone.LEFT_SOFT);
		Phone.pick(2);
		Phone.waitFor("离开房间 goes back to the hub", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("currentRoom") == 0 && Phone.num("gameState") == 1;
			}
		});
		// In the hub, index 2 is 回主菜单, while in a room the same index was 离开房间.
		Phone.press(Phone.LEFT_SOFT);
		Phone.pick(2);
		assertEquals("回主菜单", 0, screen.screenState);
	}
}
