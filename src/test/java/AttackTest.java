import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: 5 throws a charm; it breaks jars, freeing what hides there, and kills what its thrower can kill. */
public class AttackTest {
	private static void shoot() {
		Phone.play("53");
		Phone.waitFor("the charm ends", new Phone.Condition() {
			public boolean holds() {
				return kind(3) == -1 && kind(4) == -1;
			}
		});
	}

	private static int kind(final int mover) {
		return ((byte[]) Phone.get("actorKind"))[mover];
	}

	@Test
	public void sisterBreaksJarsAndKillsTheGhostInside() throws Exception {
		// Room 13: the sister at (9,20) faces the jars (9,17) and (9,16); a ghost (mover 9) hides in the second.
		Phone.room(13);
		Phone.play("48 49");
		shoot();
		assertEquals(22, Phone.tile(9, 17));
		assertEquals(20, kind(9));
		shoot();
		assertEquals(22, Phone.tile(9, 16));
		Phone.waitFor("the ghost comes out", new Phone.Condition() {
			public boolean holds() {
				return ((byte[]) Phone.get("moverY"))[9] > 16;
			}
		});
		shoot();
		assertEquals(-1, kind(9));
		assertEquals("the charm stopped at the ghost", 39, Phone.tile(9, 15));
	}

	@Test
	public void duquansCharmPassesTheGhost() throws Exception {
		// Room 13: the sister steps aside to (8,20); 杜泉 goes to (9,20), faces up and shoots three times.
		Phone.room(13);
		Phone.play("48 49 -3 -3 49 -3 -3 -1");
		shoot();
		shoot();
		shoot();
		assertEquals("the jar (9,15) behind the ghost broke", 22, Phone.tile(9, 15));
		assertEquals(20, kind(9));
	}

	@Test
	public void duquanKillsThePatrollerThroughABlock() throws Exception {
		// Room 7: the block (3,12) onto the hold button (3,11) lowers the spikes (7,12); 杜泉 goes to
		// (16,11) and faces the block (18,11) with the patroller (mover 7) behind it.
		Phone.room(7);
		Phone.play("48 -3 -3 -3 -1 -1 -4 -4*13 -1 -1 -4");
		assertEquals(21, kind(7));
		shoot();
		assertEquals(-1, kind(7));
	}
}
