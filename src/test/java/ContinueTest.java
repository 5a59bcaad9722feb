import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: 旧的回忆 continues from the progress saved in CasperHighScores. */
public class ContinueTest {
	@Test
	public void continueResumesAtSavedProgress() throws Exception {
		Phone.resume(5);
		assertEquals(5, Phone.num("progress"));
		assertEquals(0, Phone.num("currentRoom"));
		assertEquals("the pair comes out of the last room's door", 4, Phone.num("previousRoom"));
		assertEquals(-1, Phone.num("scriptPosition"));
	}
}
