import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 22: talisman, both at the exit, progress saved, exit dialogue, hub; 旧的回忆 then resumes there. */
public class ExitRoomTest {
	/** Closes the dialogue boxes until play is back in the hub, and returns the messages shown. */
	private static String talkToTheHub() throws Exception {
		final StringBuffer said = new StringBuffer();
		final long end = System.currentTimeMillis() + 30000;
		while (Phone.num("currentRoom") != 0 || !Phone.ready()) {
			assertTrue("back in the hub", System.currentTimeMillis() < end);
			if (Phone.screen.screenState == 9) {
				said.append(Phone.shownMessage()).append(' ');
				Phone.press(Phone.RIGHT_SOFT);
			}
			Phone.frames(1);
		}
		return said.toString().trim();
	}

	@Test
	public void talismanAndExitRaiseAndSaveProgress() throws Exception {
		final GameScreen screen = Phone.resume(4);
		Phone.enter(4);
		// room 4: 杜泉 through the small hole onto the red button (the gate opens) and the cloud
		// button; the sister through the gate; the cloud carries her over the abyss to the talisman
		Phone.play("48 -1 -1*2 -4 -4*6 -2 -2*2 -4 -4*3 -3 -3 -2 -2 49 -4 -4*7 49 53 -1 -1 -4 -4*10");
		Phone.waitFor("message 87: the exit opens", new Phone.Condition() {
			public boolean holds() {
				return Phone.screen.screenState == 9 && ((byte[]) Phone.get("dialogState"))[0] == 87;
			}
		});
		assertEquals("the talisman is taken", 1, Phone.num("hasTalisman"));
		Phone.talk();
		assertEquals("the exit is open", 44, Phone.tile(Phone.num("exitX"), Phone.num("exitY")));
		Phone.play("-1 -1*3");
		final String said = talkToTheHub();
		assertEquals(5, Phone.num("progress"));
		final RecordStore store = RecordStore.openRecordStore("CasperHighScores", false);
		assertEquals("saved", 5, store.getRecord(1)[4]);
		store.closeRecordStore();

		Phone.press(Phone.LEFT_SOFT);
		Phone.pick(2);
		assertEquals(0, screen.screenState);
		Phone.pick(6);
		Phone.waitState(3);
		assertEquals("旧的回忆 resumes at the new progress", 5, Phone.num("progress"));
		assertEquals("the exit dialogue", "50 51", said);
	}
}
