import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: 旧的回忆 continues from the progress saved in CasperHighScores. */
public class ContinueTest {
	@Test
	public void continueResumesAtSavedProgress() throws Exception {
		Phone.toMainMenu();
		Phone.saveProgress(5);
		Phone.pick(6);
		Phone.waitState(3);
		assertEquals(5, Phone.num("difficulty"));
		assertEquals(0, Phone.num("chosenIndex"));
		assertEquals("the pair comes out of the last room's door", 4, Phone.num("hiScoreCount"));
		assertEquals(-1, Phone.num("bossTimer"));
	}
}
