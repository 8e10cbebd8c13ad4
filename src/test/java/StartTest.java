import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void startReachesTheMainMenuWithSoundOn() {
        Phone phone = new Phone();
        assertTrue(phone.get("soundPlayer") != null);
        phone.toMenu(true);
        assertTrue(phone.b("soundOn"));
        assertEquals(8, phone.i("state"));
        phone.stop();
    }

    @Test
    public void rightSoftTurnsSoundOff() {
        Phone phone = new Phone();
        phone.toMenu(false);
        assertFalse(phone.b("soundOn"));
        phone.stop();
    }
}
