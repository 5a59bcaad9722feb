import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 23: 5, facing up two cells below a wall inscription, shows its message (world state 4). */
public class InscriptionTest {
	@Test
	public void fiveFacingUpBelowAnInscriptionShowsItsMessage() throws Exception {
		Phone.resume(3);
		Phone.enter(2);
		Phone.play("-1 -1*2 -4 -4*3 53");
		assertEquals("facing right under the inscription (8,7): no message", 1, Phone.num("gameState"));
		Phone.play("-1 53");
		assertEquals(4, Phone.num("gameState"));
		assertEquals("room 2's second inscription", 77, Phone.num("boxMessageId"));
		Phone.press(Phone.LEFT);
		assertEquals("any key closes it without moving", 1, Phone.num("gameState"));
		assertEquals(8, ((byte[]) Phone.get("moverX"))[0]);
	}
}
