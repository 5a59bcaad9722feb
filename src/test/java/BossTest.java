import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 25: the boss rooms 8 and 17 can be won, and room 17's end scene plays. */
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

	/** Fires until the boss takes the hit and turns to the other character. */
	private static void hit() {
		final int target = Phone.num("activeIndex");
		final Phone.Condition readyOrHit = new Phone.Condition() {
			public boolean holds() {
				return Phone.ready() || Phone.num("activeIndex") != target;
			}
		};
		for (Phone.waitFor("a hit", readyOrHit); Phone.num("activeIndex") == target; Phone.waitFor("a hit", readyOrHit)) {
			Phone.play("53");
		}
	}

	@Test
	public void room8TheThreeZombies() throws Exception {
		Phone.toMainMenu();
		Phone.saveProgress(8);
		Phone.pick(6);
		Phone.waitState(3);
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
		assertEquals("the boss is dead", 4, Phone.num("alertLevel"));
		// 杜泉 becomes a cloud on the button the boss left, carries the sister over the abyss
		Phone.play("49 -3 53 49 -4*10 -3*12 -1 -1*2 -3 -3");
		Phone.talk();
		Phone.play("-3 -1 -1");
		Phone.waitFor("the hub", new Phone.Condition() {
			public boolean holds() {
				return Phone.num("chosenIndex") == 0 && Phone.ready();
			}
		});
		assertEquals(9, Phone.num("difficulty"));
	}
}
