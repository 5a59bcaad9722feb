import org.junit.Test;

public class SceneTest {
	static String pos() {
		byte[] a = (byte[]) Phone.get("altTileA"), b = (byte[]) Phone.get("altTileB");
		return "D=(" + a[0] + "," + b[0] + ") S=(" + a[1] + "," + b[1] + ") face=" + ((byte[]) Phone.get("actorVariant"))[0]
				+ " room=" + Phone.num("chosenIndex") + " level=" + Phone.num("level") + " state=" + Phone.screen.screenState
				+ " boss=" + Phone.num("bossTimer") + " cam=" + Phone.num("cameraX") + "," + Phone.num("cameraY") + " frame=" + Phone.num("animTotal");
	}

	@Test
	public void explore() {
		long t0 = System.currentTimeMillis();
		Phone.newGame();
		System.out.println("NEW " + pos());
		int last = -2;
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			if (Phone.screen.screenState == 9) {
				System.out.println("DLG msg " + ((byte[]) Phone.get("dialogState"))[0] + " voice " + ((byte[]) Phone.get("dialogVoice"))[0] + " count " + Phone.num("dialogCount") + " " + pos());
				Phone.press(Phone.RIGHT_SOFT);
				Phone.frames(1);
			} else {
				if (Phone.num("bossTimer") != last) {
					last = Phone.num("bossTimer");
					System.out.println("boss " + last + " " + pos());
				}
				if (Phone.ready()) break;
				Phone.frames(1);
			}
		}
		System.out.println("READY " + pos() + " t=" + (System.currentTimeMillis() - t0));
		Phone.play("53");
		System.out.println("after 53 " + pos() + " msg " + Phone.num("mapCursorX"));
		Phone.talk();
		System.out.println("after talk " + pos());
		Phone.play("-3");
		System.out.println("after -3 " + pos());
		Phone.play("-3*3");
		System.out.println("after -3*3 " + pos() + " t=" + (System.currentTimeMillis() - t0));
	}
}
