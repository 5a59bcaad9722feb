import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: the cloud and ice buttons (杜泉), the broom and key buttons (the sister), each for a while. */
public class SpecialButtonTest {
	private static int at(final String field, final int index) {
		return ((byte[]) Phone.get(field))[index];
	}

	@Test
	public void iceBridgesTheRiverAndTheFlyingKeyOpensDoorB() throws Exception {
		// Room 6: 杜泉 onto the ice button (7,12), the sister to the river bank (7,11); 杜泉 freezes the river.
		Phone.room(6);
		Phone.play("48 -2 -4 -4*6 49 -4 -4*5 49 53");
		assertEquals(1, Phone.num("pendingAction"));
		assertEquals("ice", 3, Phone.type(9, 11));
		// The sister crosses onto the key button (12,11) and takes the flying key.
		Phone.play("49 -4*5 53");
		assertEquals(3, Phone.num("pendingAction"));
		assertEquals("the key flies", 2, Phone.num("activeMoverIndex"));
		// A first press turns the key, the next ones move it: left to the wall (16,12), then up
		// into door B (16,8).
		Phone.play("-3*5 -1*5");
		assertEquals(44, Phone.tile(16, 8));
		assertEquals(22, Phone.tile(16, 7));
		assertEquals("the key is used up", -1, at("actorKind", 2));
		assertEquals(1, Phone.num("activeMoverIndex"));
	}

	@Test
	public void cloudCarriesTheSisterOverTheAbyss() throws Exception {
		// Room 4: 杜泉 crawls through the small hole (6,9), presses the red button (10,11) that opens
		// the gate and goes onto the cloud button (9,12); the sister comes to (9,11); 53 makes the cloud.
		Phone.room(4);
		Phone.play("48 -1 -1*2 -4 -4*6 -2 -2*2 -4 -4*3 -3 -3 -2 -2 49 -4 -4*7 49 53");
		assertEquals(4, Phone.num("pendingAction"));
		Phone.play("-1 -1 -4 -4*5");
		assertEquals(2, Phone.num("carryState"));
		assertEquals(14, at("moverX", 1));
		assertEquals(11, at("moverY", 1));
		assertEquals("the abyss", 20, Phone.type(14, 11));
	}

	@Test
	public void broomCarriesTheSisterOverWater() throws Exception {
		// Room 12: the sister goes round 杜泉 onto the broom button (13,15), rides it and steps onto the lake.
		Phone.room(12);
		Phone.play("48 49 -2 -2 -3 -3*3 -1 -1 53 -1");
		assertEquals(2, Phone.num("pendingAction"));
		Phone.worldFrames(10);
		assertEquals(13, at("moverX", 1));
		assertEquals(14, at("moverY", 1));
		assertEquals("the water", 20, Phone.type(13, 14));
	}

	@Test
	public void iceMeltsAfterAWhile() throws Exception {
		// Room 6: 杜泉 onto the ice button (7,12), freezes the river and waits.
		Phone.room(6);
		Phone.play("48 -2 -4 -4*6 53");
		final int frozen = Phone.num("animTotal");
		assertEquals(52, Phone.tile(9, 11));
		Phone.waitFor("the ice ends", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("pendingAction") == 0;
			}
		});
		assertTrue("it held for a while", Phone.num("animTotal") - frozen > 100);
		assertEquals(46, Phone.tile(9, 11));
		assertEquals(20, Phone.type(9, 11));
	}
}
