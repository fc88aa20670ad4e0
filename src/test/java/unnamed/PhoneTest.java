package unnamed;

import org.junit.After;

/** A test that plays the MIDlet on one phone and quits it after each case. */
public abstract class PhoneTest {
    /**
     * Screen numbers as currentScreen holds them.
     */
    static final int MENU = 3, ERROR = 99;

    Phone phone;

    @After
    public void quit() throws Exception {
        // Quits even after a failed case, so no thread of this run paints into the next.
        if (phone != null) {
            phone.quit();
        }
    }
}
