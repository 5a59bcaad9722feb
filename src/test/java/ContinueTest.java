import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: 旧的回忆 continues from the progress saved in CasperHighScores. */
public class ContinueTest {
	@Test
	public void continueResumesAtSavedProgress() throws Exception {
		Phone.toMainMenu();
		final RecordStore store = RecordStore.openRecordStore("CasperHighScores", true);
		final byte[] save = new byte[10];
		save[4] = 5;
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
		Phone.pick(6);
		Phone.waitState(3);
		assertEquals(5, Phone.num("difficulty"));
		assertEquals(0, Phone.num("chosenIndex"));
		assertEquals("the pair comes out of the last room's door", 4, Phone.num("hiScoreCount"));
		assertEquals(-1, Phone.num("bossTimer"));
	}
}
