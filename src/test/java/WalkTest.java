import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: walking with arrows or 2/4/6/8, walls and the partner block, the camera follows, the room clock runs. */
public class WalkTest {
	/** 杜泉 once he is at rest, and the camera drawn after that. */
	private static String duQuan() {
		Phone.waitFor("rest", new Phone.Condition() {
			public boolean holds() {
				return Phone.ready();
			}
		});
		Phone.frames(1);
		return "(" + ((byte[]) Phone.get("moverX"))[0] + "," + ((byte[]) Phone.get("moverY"))[0] + ") facing "
				+ ((byte[]) Phone.get("actorVariant"))[0];
	}

	private static String camera() {
		return Phone.num("cameraX") + "," + Phone.num("cameraY");
	}

	@Test
	public void keysTurnThenStepUntilBlockedWhileCameraAndClockFollow() throws Exception {
		Phone.resume(3);
		Phone.enter(2);
		final int entered = Phone.num("animTotal");
		assertEquals(3, Phone.num("livesLeft"));
		Phone.play("-1");
		assertEquals("the first press only turns", "(5,11) facing 3", duQuan());
		Phone.play("50 -1 50");
		assertEquals("the wall above stops him", "(5,9) facing 3", duQuan());
		assertEquals("the camera stops at the room's left edge", "0," + (9 * 22 - 160), camera());
		Phone.play("54 -4 54 -4");
		assertEquals("(8,9) facing 0", duQuan());
		assertEquals("centred on 杜泉", 8 * 22 - 120 + "," + (9 * 22 - 160), camera());
		// 0 breaks the pair up, so the sister, who followed him to (7,9), stays when he walks into her
		Phone.play("48 52 -3");
		assertEquals("her cell stops him", "(8,9) facing 2", duQuan());
		final int left = 3 * 60 + 10 - (Phone.num("animTotal") - entered) / 21;
		assertEquals("the room clock runs down from 3:10, a second per 21 frames", left,
				Phone.num("minutes") * 60 + Phone.num("seconds"), 1);
	}
}
