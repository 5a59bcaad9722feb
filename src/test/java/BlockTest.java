import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 16: walking into a block pushes it; 5 facing a block grips it and moving drags it. */
public class BlockTest {
	@Before
	public void roomOne() throws Exception {
		if (Phone.midlet == null) {
			Phone.resume(9);
		} else {
			Phone.enter(0);
		}
		// Room 1 played again: 杜泉 at (1,11), the block (mover 6) at (3,11), a wall at (6,11).
		Phone.enter(1);
		Phone.play("48");
	}

	private static void assertCells(final int duquanX, final int blockX) {
		assertEquals("杜泉 x", duquanX, ((byte[]) Phone.get("moverX"))[0]);
		assertEquals("block x", blockX, ((byte[]) Phone.get("moverX"))[6]);
		assertEquals("block y", 11, ((byte[]) Phone.get("moverY"))[6]);
	}

	@Test
	public void pushThenGripAndDrag() {
		Phone.play("-4 -4 -4");
		assertCells(3, 4);
		Phone.play("53 -3 -3");
		assertCells(2, 3);
	}

	@Test
	public void wallStopsThePushAndTheGripEndsBy5OrASideStep() {
		Phone.play("-4 -4*4");
		assertCells(4, 5);
		Phone.play("53 53 -3 -3");
		assertCells(3, 5);
		Phone.play("-4 -4 53 -1 -3 -3");
		assertCells(3, 5);
	}
}
