import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 17: red and hold buttons, switchable and timed spikes, gates, coloured blocks in holes. */
public class ButtonTest {
	private static void play(final String keys) {
		Phone.playToRest(keys);
		Phone.worldFrames(5);
	}

	private static int spikes(final int x, final int y) {
		return Phone.tile(x, y) == 30 && Phone.type(x, y) == 2 ? 1 : Phone.tile(x, y) == 40 && Phone.type(x, y) == 3 ? 0 : -1;
	}

	private static int group(final int group) {
		return ((int[]) Phone.get("previousSwitchGroups"))[group];
	}

	@Test
	public void holdButtonLowersSpikesAndRedButtonLatches() throws Exception {
		// Room 1: the block onto the hold button (5,11), 杜泉 over the spikes (6,10) and the red button (7,10).
		Phone.room(1);
		play("48");
		assertEquals("spikes up", 2, Phone.type(6, 10));
		play("-4 -4 -4 -4");
		assertEquals("spikes down", 3, Phone.type(6, 10));
		play("-1 -1 -4 -4 -4");
		assertEquals(0, group(2));
		play("-4 -4");
		assertEquals("杜泉 crossed the spikes and the button", 8, ((byte[]) Phone.get("moverX"))[0]);
		assertEquals("the red button stays pressed", 1, group(2));
	}

	@Test
	public void holdButtonCountsOnlyWhileHeldAndInvertedSpikesDoTheOpposite() throws Exception {
		// Room 11: 杜泉 steps onto the hold button (15,9) and off; spikes (7,9), inverted spikes (21,9).
		Phone.room(11);
		play("48 -1 -1");
		assertEquals(2, Phone.type(7, 9));
		assertEquals(3, Phone.type(21, 9));
		play("-1");
		assertEquals(3, Phone.type(7, 9));
		assertEquals(2, Phone.type(21, 9));
		play("-1");
		assertEquals(2, Phone.type(7, 9));
		assertEquals(3, Phone.type(21, 9));
	}

	@Test
	public void gateOpensWhenTheWholeGroupIsHeldAndStaysOpen() throws Exception {
		// Room 9: the pair, teamed, puts the block onto the hold button (10,17) and goes up over the
		// spikes; 杜泉 goes onto the button (14,12), the sister onto (9,12), then off.
		Phone.room(9);
		play("-1 -1 -3 -3 -1 -1*5 48 -4 -4*3");
		assertEquals("one button of two: the gate (10,9) stays shut", 1, Phone.type(10, 9));
		play("49 -1 -1 -3 -3*2");
		assertEquals(22, Phone.tile(10, 9));
		assertEquals(0, Phone.type(10, 9));
		assertEquals(44, Phone.tile(10, 10));
		assertEquals(0, Phone.type(10, 10));
		play("-4 -4");
		assertEquals(0, group(1));
		assertEquals("the gate stays open", 44, Phone.tile(10, 10));
	}

	@Test
	public void holeTakesOnlyItsOwnColour() throws Exception {
		// Room 3: 杜泉 pushes Y (mover 6) into its hole (3,12): the spikes (7,11) go down. He grips it
		// and pulls it out, then pushes X (mover 7) down and left into the same hole.
		Phone.room(3);
		play("48 -1 -1*4 -4 -4*2 -2 -2 -2");
		assertEquals(3, Phone.type(7, 11));
		play("53 -1 -1");
		assertEquals(2, Phone.type(7, 11));
		play("-1 -4 -4*2 -2 -2*2 -4 -4 -2 -2 -3 -3*2");
		assertEquals(3, ((byte[]) Phone.get("moverX"))[7]);
		assertEquals(12, ((byte[]) Phone.get("moverY"))[7]);
		assertEquals(2, Phone.type(7, 11));
	}

	@Test
	public void timedSpikesRiseAndFallOutOfStep() throws Exception {
		// Room 10: timed spikes t (12,11), n (12,13) and u (12,15).
		Phone.room(10);
		final boolean[] seen = new boolean[4];
		Phone.waitFor("every row up and down", new Phone.Condition() {
			public boolean holds() {
				final int t = spikes(12, 11);
				final int n = spikes(12, 13);
				final int u = spikes(12, 15);
				seen[0] |= t == 1 && n == 0;
				seen[1] |= t == 0 && n == 1;
				seen[2] |= u == 1;
				seen[3] |= u == 0;
				return seen[0] && seen[1] && seen[2] && seen[3];
			}
		});
	}
}
