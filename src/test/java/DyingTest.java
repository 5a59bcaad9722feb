import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 21: spikes, enemies and water cost lives; with none left, or at 0:00, message 86 and the hub. */
public class DyingTest {
	private static void waitFor(final String name, final int value) {
		Phone.waitFor(name + " " + value, new Phone.Condition() {
			public boolean holds() {
				return Phone.num(name) == value && Phone.ready();
			}
		});
	}

	private static void at(final int mover, final int x, final int y) {
		assertEquals(x, ((byte[]) Phone.get("moverX"))[mover]);
		assertEquals(y, ((byte[]) Phone.get("moverY"))[mover]);
	}

	private static void message86ThenHub() {
		Phone.waitFor("message 86", new Phone.Condition() {
			public boolean holds() {
				return Phone.screen.screenState == 9 && ((byte[]) Phone.get("dialogState"))[0] == 86;
			}
		});
		Phone.talk();
		assertEquals(0, Phone.num("currentRoom"));
	}

	@Test
	public void spikesAndAGhostTakeAllLives() throws Exception {
		Phone.room(11);
		Phone.playToRest("48 -3 -3*4 -1 -1*2 -3 -3 -3");
		assertEquals(2, Phone.num("livesLeft"));
		at(0, 10, 9);
		// east along row 9 into the column (27,9) the ghost walks up and down
		Phone.play("-4 -4*17");
		waitFor("livesLeft", 1);
		// step out until the blink is over, then back into the ghost's way
		Phone.play("-3 -3");
		waitFor("respawnTimerA", 0);
		Phone.play("-4 -4");
		message86ThenHub();
	}

	@Test
	public void waterDrownsOnlyTheSisterAndTheClockRunsOut() throws Exception {
		Phone.room(12);
		Phone.playToRest("48 -1 -1");
		assertEquals("杜泉 swims", 3, Phone.num("livesLeft"));
		at(0, 15, 14);
		// the sister rides the broom (13,15) up over the lake and falls in when it ends
		Phone.play("49 -3 -3*3 53 -1 -1");
		waitFor("livesLeft", 2);
		at(1, 13, 15);
		Phone.set("minutes", new Integer(0));
		Phone.set("seconds", new Integer(0));
		message86ThenHub();
	}
}
