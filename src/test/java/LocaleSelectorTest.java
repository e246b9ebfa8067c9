/*
 * Runs LocaleSelector.selectLocale on a fixed six-code list, with the Force-Locale JAD property
 * served from Host.props through the bare host and the microedition.locale system property set per
 * case, and checks the index returned. Both are removed after every test so one case cannot leak
 * into the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Which language the game starts in: the Force-Locale JAD property and the device locale. */
public class LocaleSelectorTest {
    /**
     * Indices follow this order: en 0, fr 1, it 2, de 3, es 4, pt 5.
     */
    private static final String[] CODES = {"en", "fr", "it", "de", "es", "pt"};

    @BeforeClass
    public static void host() {
        Host.install();
    }

    @After
    public void clear() {
        Host.props.remove("Force-Locale");
        System.clearProperty("microedition.locale");
    }

    private static int pick(String forced, String device) {
        if (forced != null) {
            Host.props.put("Force-Locale", forced);
        }
        if (device != null) {
            System.setProperty("microedition.locale", device);
        }
        // A copy is passed because selectLocale can rewrite entries of the array it gets, as the
        // regional test shows.
        return LocaleSelector.selectLocale(CODES.clone(), -1);
    }

    @Test
    public void deviceLocaleChoosesTheLanguage() {
        assertEquals(1, pick(null, "fr-FR"));
    }

    @Test
    public void unknownDeviceLocaleLeavesTheChoiceToThePlayer() {
        assertEquals(-1, pick(null, "ja-JP"));
    }

    @Test
    public void forcedLocaleWinsOverTheDevice() {
        // " DE " still matches "de" at index 3, so spaces and case are ignored.
        assertEquals(3, pick(" DE ", "fr-FR"));
    }

    @Test
    public void unknownForcedLocaleFallsBackToTheDevice() {
        assertEquals(2, pick("xx", "it"));
    }

    @Test
    public void menuModeReportsTheDeviceLanguageNegated() {
        // es sits at index 4 and comes back as -5, that is -(4 + 1).
        assertEquals(-5, pick("menu", "es-ES"));
    }

    @Test
    public void autoModeTriesTheDeviceFirstThenItsOwnLanguage() {
        assertEquals(0, pick("auto-pt", "en-GB"));
        // "ja" matches no entry, so the auto mode falls back to its own "pt", index 5.
        assertEquals(5, pick("auto-pt", "ja"));
    }

    @Test
    public void regionalEntriesAreShortenedOnlyWhenUnambiguous() {
        System.setProperty("microedition.locale", "en");
        String[] available = {"en-gb", "fr", "pt-br", "pt-pt"};
        assertEquals(0, LocaleSelector.selectLocale(available, -1));
        // "en-gb" is rewritten in place to "en" because no other entry shares that language, while
        // "pt-br" keeps its region next to "pt-pt".
        assertEquals("en", available[0]);
        assertEquals("pt-br", available[2]);
        // "pt" is a prefix of a longer entry, so it matches nothing.
        System.setProperty("microedition.locale", "pt");
        assertEquals(-1, LocaleSelector.selectLocale(available, -1));
    }

    @Test
    public void singleLanguageIsAlwaysChosen() {
        Host.props.put("Force-Locale", "de");
        // With one entry the answer is 0 even though the forced "de" is not in the list.
        assertEquals(0, LocaleSelector.selectLocale(new String[] {"en"}, -1));
    }
}
