/*
 * Exercises HighScoreTable on record stores of the once-started emulator: ranks, ties, a full
 * table dropping its lowest row, and rows read back after save.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HighScoreTableTest
{
    @Test
    public void scoresStayInOrderAndTheLowestLeavesAFullTable()
    {
        Emulator.start();
        HighScoreTable table = new HighScoreTable("T1", 3);
        // An empty table ranks any score first.
        assertEquals(1, table.rankOf(0));
        table.add("B", 200);
        table.add("C", 100);
        table.add("A", 300);
        // a full table takes a score only above its lowest; equal scores go below
        assertEquals(3, table.rankOf(101));
        assertEquals(0, table.rankOf(100));
        // D ties B at 200 and goes below it, pushing C out: A 300, B 200, D 200.
        table.add("D", 200);
        assertEquals(3, table.count());
        assertEquals("A", table.getName(1));
        assertEquals("B", table.getName(2));
        assertEquals("D", table.getName(3));
        // 50 is below the lowest row, so the full table stays as it was.
        table.add("E", 50);
        assertEquals(200, table.getScore(3));
        table.save();

        // A new table on the same store reads back the saved record.
        HighScoreTable stored = new HighScoreTable("T1", 3);
        assertEquals(3, stored.count());
        assertEquals("D", stored.getName(3));
        assertEquals(300, stored.getScore(1));
    }

    @Test
    public void anEmptyTableIsSeededInOrderAndStored()
    {
        Emulator.start();
        HighScoreTable stored = new HighScoreTable("HiS", 10);
        // The store named HiS must already hold ten rows, each score no higher than the one above
        // it.
        assertEquals(10, stored.count());
        for (int i = 2; i <= 10; i++)
            assertTrue(stored.getScore(i - 1) >= stored.getScore(i));
    }
}
