/*
 * Loads the string tables once under the system locale de-DE, then checks the list of tables,
 * switching between them, and parsing of a key-value file. parse calls the private parsers by name
 * through Emulator.call, so the list and the current table keep what earlier calls added. Counts
 * are therefore taken relative to the size before each parse.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocaleStringsTest
{
    private static void parse(String method, String text)
    {
        Emulator.call(LocaleStrings.class, method, new Class<?>[] { String.class }, text);
    }

    @BeforeClass
    public static void load()
    {
        // Set before the constructor runs, so its default pick (index 1, Deutsch) can follow the
        // system language.
        System.setProperty("microedition.locale", "de-DE");
        new LocaleStrings("/t");
    }

    @Test
    public void theListNamesTablesThatHaveAFileAndMatchesTheSystemLanguage()
    {
        assertEquals("English", LocaleStrings.getLocales().elementAt(0));
        assertEquals("Deutsch", LocaleStrings.getLocales().elementAt(1));
        assertEquals(1, LocaleStrings.defaultIndex);

        // a third line has no /t3.dat, so it is not offered
        int count = LocaleStrings.getLocaleCount();
        parse("parseLocaleList", "One,1,xx\r\nTwo,2,yy\nThree,3,zz\n");
        // Three lines are parsed but only two are added; the CRLF ending on the first line is read
        // like a plain newline.
        assertEquals(count + 2, LocaleStrings.getLocaleCount());
        assertEquals("Two", LocaleStrings.getLocales().elementAt(count + 1));

        // a line with only a name, also as the last line without a newline
        parse("parseLocaleList", "Solo\nTwo,2,yy\nLast");
        // Solo and Two go in at count + 2 and count + 3, and the total ends at count + 4, two more
        // than before.
        assertEquals(count + 4, LocaleStrings.getLocaleCount());
        assertEquals("Solo", LocaleStrings.getLocales().elementAt(count + 2));
        assertEquals("Two", LocaleStrings.getLocales().elementAt(count + 3));
    }

    @Test
    public void selectingATableLoadsItsStrings()
    {
        LocaleStrings.selectLocale("Deutsch");
        assertEquals("Deutsch", LocaleStrings.getCurrentLocale());
        assertEquals("Neues Spiel", LocaleStrings.getString("mst"));
        LocaleStrings.selectLocale("Klingon");
        assertEquals("Deutsch", LocaleStrings.getCurrentLocale());
        LocaleStrings.selectLocale("English");
        assertEquals("New game", LocaleStrings.getString("mst"));
    }

    @Test
    public void valuesAreTrimmedAndTheirEscapesDecoded()
    {
        // k1 shows each escape: \n becomes a newline, \s a space, \\ one backslash, and an unknown
        // \x stays as written; spaces around the key and the value are trimmed.
        parse("parseStringTable", " k1 = a\\nb\\sc\\\\d\\x \r\nk2=v2\nk3=\nk4=v4\n");
        assertEquals("a\nb c\\d\\x", LocaleStrings.getString("k1"));
        assertEquals("v2", LocaleStrings.getString("k2"));
        // a line without a value is passed over, and the lines after it are read
        assertEquals("v4", LocaleStrings.getString("k4"));
        // An unknown key gives this fixed fallback text.
        assertEquals("Text is missing!", LocaleStrings.getString("nothing"));
    }
}
