import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: 1/3 switch character, 0 breaks the pair up, 5 facing the other teams up and the other follows. */
public class PairTest {
	/** Both characters once they have come to rest. */
	private static String pair() {
		Phone.worldFrames(8);
		final byte[] x = (byte[]) Phone.get("moverX"), y = (byte[]) Phone.get("moverY");
		return "杜泉 (" + x[0] + "," + y[0] + ") sister (" + x[1] + "," + y[1] + ")";
	}

	@Test
	public void switchBreakUpAndTeamUp() throws Exception {
		Phone.resume(3);
		Phone.enter(2);
		Phone.play("49");
		assertEquals("1 switches to the sister", 1, Phone.num("activeMoverIndex"));
		assertEquals("the camera centres on her", 6 * 22 - 120, Phone.num("cameraX"));
		Phone.play("-2");
		assertEquals("teamed, 杜泉 follows her", "杜泉 (6,11) sister (6,12)", pair());
		Phone.play("48 -3 -3");
		assertEquals("broken up, he stays", "杜泉 (6,11) sister (5,12)", pair());
		Phone.play("51");
		assertEquals("3 switches back", 0, Phone.num("activeMoverIndex"));
		// 杜泉 steps left above her, turns down to face her and teams up with 5
		Phone.play("-3 -2 53 -1");
		assertEquals("teamed again, she follows him", "杜泉 (5,10) sister (5,11)", pair());
	}
}
