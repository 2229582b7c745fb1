import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** The %U substitution behind the texts with numbers (status, records, demo plays, about). */
public class StringTableTest {
    /** Tokens are filled left to right; extra arguments are ignored. */
    @Test
    public void tokensFillLeftToRight() {
        assertEquals("a1b2c", StringTable.substituteAll("a%Ub%Uc", new String[] { "1", "2", "3" }));
    }

    /** Tokens without an argument stay as they are (substituteOne fills only the first). */
    @Test
    public void extraTokensAreKept() {
        assertEquals("5-%U-%U", StringTable.substituteOne("%U-%U-%U", "5"));
    }

    /**
     * Entry 34 (about) of the generated /1.dat holds the four %U that StringTable.load fills with
     * the version, build, date and name, in that order.
     */
    @Test
    public void entry34TakesTheFourVersionValues() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/1.dat"));
        // Skips the leading int before the UTF entries.
        in.readInt();
        String raw = null;
        // Reads entries 0..34, leaving raw holding entry 34.
        for (int i = 0; i <= 34; i++) {
            raw = in.readUTF();
        }
        // Limit -1 keeps trailing empty strings, so a %U at the very end still counts: n tokens
        // give n + 1 parts.
        assertEquals(4, raw.split("%U", -1).length - 1);
    }
}
