import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 25: the boss rooms 8 and 17 can be won, and room 17's end scene plays. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	/** Closes dialogue boxes until the script is over and play is ready. */
	private static void talk() {
		Phone.waitFor("play", new Phone.Condition() {
			public boolean holds() {
				if (Phone.talking()) {
					Phone.press(Phone.RIGHT_SOFT);
				}
				return Phone.ready();
			}
		});
	}

	/** Throws a charm each time play is ready, until the hit lands. */
	private static void fireUntil(final Phone.Condition hit) {
		final Phone.Condition readyOrHit = new Phone.Condition() {
			public boolean holds() {
				return Phone.ready() || hit.holds();
			}
		};
		for (Phone.waitFor("a hit", readyOrHit); !hit.holds(); Phone.waitFor("a hit", readyOrHit)) {
			Phone.play("53");
		}
	}

	/** Fires until the room-8 boss takes the hit and turns to the other character. */
	private static void hit() {
		final int target = Phone.num("bossTarget");
		fireUntil(new Phone.Condition() {
			public boolean holds() {
				return Phone.num("bossTarget") != target;
			}
		});
	}

	/** Waits until the room-17 boss runs onto cell (x, y) of its round. */
	private static void bossAt(final int x, final int y) {
		Phone.waitFor("the boss at (" + x + "," + y + ")", new Phone.Condition() {
			public boolean holds() {
				final byte[] kind = (byte[]) Phone.get("actorKind");
				for (int i = 2; i < kind.length; i++) {
					if (kind[i] == 26) {
						return ((byte[]) Phone.get("moverX"))[i] == x && ((byte[]) Phone.get("moverY"))[i] == y;
					}
				}
				return false;
			}
		});
	}

	/**
	 * When the boss reaches (x, y), 杜泉 turns the water to ice from his button and the boss freezes;
	 * the sister walks up to it and throws until the hit lands.
	 */
	private static void freeze(final int x, final int y, final String sister) {
		bossAt(x, y);
		Phone.play("53 49 " + sister);
		final int left = Phone.num("barLength");
		fireUntil(new Phone.Condition() {
			public boolean holds() {
				return Phone.num("barLength") != left || Phone.num("scriptPosition") != -1;
			}
		});
	}

	@Test
	public void a_room8TheThreeZombies() throws Exception {
		Phone.resume(8);
		Phone.enter(8);
		talk();
		// 杜泉 in the hole and the sister at the corridor's end take turns: only her hits hurt
		for (int stage = 1; stage <= 3; stage++) {
			for (int i = 0; i < 3; i++) {
				hit();
				Phone.play(stage == 1 && i == 0 ? "49 -4" : "49");
				hit();
				if (i == 2) {
					talk();
				}
				if (stage < 3 || i < 2) {
					Phone.play("49");
				}
			}
		}
		assertEquals("the boss is dead", 4, Phone.num("bossStage"));
		// 杜泉 becomes a cloud on the button the boss left, carries the sister over the abyss
		Phone.play("49 -3 53 49 -4*10 -3*12 -1 -1*2 -3 -3");
		Phone.talk();
		Phone.play("-3 -1 -1");
		Phone.waitFor("the hub", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("currentRoom") == 0 && Phone.ready();
			}
		});
		assertEquals(9, Phone.num("progress"));
	}

	@Test
	public void b_room17TheBossOnTheRing() throws Exception {
		Phone.room(17);
		talk();
		// the sister waits at (4,5) by the bridge (5,5); 杜泉 swims to the ice button (4,9) while
		// the boss is on the far side of the ring
		Phone.play("48");
		bossAt(30, 8);
		Phone.play("-2 -2 -4 -4 -4 -2 -2*4 -3 -3 49 -2 -2*2 -4 49");
		// each round the boss freezes at (5,7) (the sister shoots down from the bridge), at (12,4)
		// and (17,4) (she shoots up from the hall); between freezes 杜泉 moves to a fresh button
		for (int round = 0; round < 3; round++) {
			freeze(5, 7, "-4 -2");
			Phone.play("-3 -3 -4 49 " + new String[] { "-4 -4 -2 -2*6 -3 -3", "-2 -2 -4 -4*6 -1 -1",
					"-1 -1 -4 -4*5 -2 -2" }[round]);
			freeze(12, 4, "-4*8 -1");
			if (round == 2) {
				break;
			}
			Phone.play("49 " + new String[] { "-4 -4 -2 -2*2 -4 -4*3 -2 -2", "-2 -2 -4 -4*7 -1 -1" }[round]);
			freeze(17, 4, "-4 -4*5 -1");
			Phone.play("-3 -3*13 -4 49");
			if (round == 0) {
				Phone.play("-1 -1*9 -4 -4*3 -1 -1*6");
			} else {
				bossAt(30, 6);
				Phone.play("-2 -2 -4 -4*6 -2 -2*13 -3 -3*8 -2 -2");
			}
		}
		// the eighth hit: the end scene
		final StringBuffer said = new StringBuffer();
		final long end = System.currentTimeMillis() + 60000;
		while (Phone.num("gameState") != 4) {
			assertTrue("the end scene ends on a message", System.currentTimeMillis() < end);
			if (Phone.screen.screenState == 9) {
				said.append(Phone.shownMessage()).append(' ');
				Phone.press(Phone.RIGHT_SOFT);
			}
			Phone.frames(1);
		}
		assertEquals("109 46 47 48 49", said.toString().trim());
		assertEquals("the door out", 12, Phone.tile(3, 0));
		assertEquals(3, ((byte[]) Phone.get("moverX"))[0]);
		assertEquals("杜泉 walks up to the door", 2, ((byte[]) Phone.get("moverY"))[0]);
		assertEquals("the last words", 98, Phone.num("boxMessageId"));
	}
}
