import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: only the sister picks up keys A/B/C; each opens its door. */
public class KeyDoorTest {
	@Test
	public void onlyTheSisterTakesKeyAAndItOpensDoorA() throws Exception {
		// Room 9: through the gate as in ButtonTest (杜泉 on (14,12), the sister on (9,12)); 杜泉 walks
		// onto key A (11,8) and on; the sister takes it and walks up into door A (10,6).
		Phone.room(9);
		Phone.playToRest("-1 -1 -3 -3 -1 -1*5 48 -4 -4*3 49 -1 -1 -3 -3*2");
		Phone.playToRest("49 -3 -3*4 -1 -1*4 -4 -4");
		assertEquals(11, ((byte[]) Phone.get("moverX"))[0]);
		assertEquals(8, ((byte[]) Phone.get("moverY"))[0]);
		assertEquals("key A stays", 4, Phone.type(11, 8));
		assertEquals(0, Phone.num("hasKeyA"));
		Phone.playToRest("-4 49 -4 -4 -1 -1*4 -4 -4");
		assertEquals(0, Phone.type(11, 8));
		assertEquals(1, Phone.num("hasKeyA"));
		Phone.playToRest("-3 -3 -1 -1 -1");
		assertEquals(44, Phone.tile(10, 6));
		assertEquals(0, Phone.type(10, 6));
		assertEquals(22, Phone.tile(10, 5));
		assertEquals("the key is used up", 0, Phone.num("hasKeyA"));
	}

	@Test
	public void keyCOpensDoorC() throws Exception {
		// Room 11: 杜泉 holds the button (15,9); the sister fetches key C (3,9) past the lowered
		// spikes and walks up into door C (16,6).
		Phone.room(11);
		Phone.playToRest("48 -1 -1 -1 49 -1 -3 -3*5 -1 -1 -3 -3*8");
		assertEquals(1, Phone.num("hasKeyC"));
		Phone.playToRest("-4 -4*8 -1 -1*2 -4 -4*5 -1 -1");
		assertEquals(44, Phone.tile(16, 6));
		assertEquals(0, Phone.type(16, 6));
		assertEquals(22, Phone.tile(16, 5));
		assertEquals(0, Phone.num("hasKeyC"));
	}
}
