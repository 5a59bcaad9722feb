/*
 * Resumes at progress 3, plays room 3 and comes back to check the hub: where the pair reappears,
 * how many doors carry lock markers, that a locked door leaves the pair below it, and that an open
 * door loads its room.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the hub's doors open in the order of progress, locked doors are marked, a door leads to its room and back. */
public class HubTest {
	/**
	 * Builds one string from movers 0 and 1 so that a single assert compares both positions and
	 * shows both on failure.
	 */
	private static String pair() {
		final byte[] x = (byte[]) Phone.get("moverX"), y = (byte[]) Phone.get("moverY");
		return "杜泉 (" + x[0] + "," + y[0] + ") sister (" + x[1] + "," + y[1] + ")";
	}

	/**
	 * Counts sprite slots of type 28, which the asserts treat as lock marks; at progress 3 the
	 * doors of rooms 4 to 17 give 14.
	 */
	private static int locks() {
		final byte[] type = (byte[]) Phone.get("spriteType");
		int n = 0;
		for (int i = 0; i < type.length; i++) {
			if (type[i] == 28) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void doorsOpenInProgressOrderAndLeadToTheirRooms() throws Exception {
		Phone.resume(3);
		Phone.enter(3);
		Phone.enter(0);
		assertEquals("back from room 3, the pair stands under its door (21,9)", "杜泉 (21,11) sister (21,10)", pair());
		assertEquals("the doors of rooms 4..17 are marked locked", 14, locks());
		assertEquals("the door of room 1, done, stands open", 44, Phone.tile(3, 15));
		// Heads to room 4's locked door and presses up. The pair stays below it and tile 13 there
		// is unchanged.
		Phone.play("-4 -4*4 -1 -1 -1");
		assertEquals("room 4's door stays shut", "杜泉 (25,10) sister (25,11)", pair());
		assertEquals(13, Phone.tile(25, 9));
		Phone.play("-3 -3*4 -1 -1 -1");
		// Loading takes frames, so this polls until room 3 is current and gameState is 1.
		Phone.waitFor("room 3", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("currentRoom") == 3 && Phone.num("gameState") == 1;
			}
		});
	}
}
