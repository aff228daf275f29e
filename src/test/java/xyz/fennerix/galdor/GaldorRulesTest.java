/*
 * The rules the galdor tables rest on, read from config/auren/galdor without a server: the shipped
 * defaults hold together; a Naedre line that does not stain twice, or a Witness unmarked, refuses
 * the load and leaves the tables in force as they were.
 */
package xyz.fennerix.galdor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GaldorRulesTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void folder() {
        System.setProperty("auren.gamedir", game.toString());
    }

    static void edit(String file, String from, String to) throws Exception {
        Path f = Data.dir().resolve(file);
        String text = Files.readString(f);
        assertTrue(text.contains(from), from);
        Files.writeString(f, text.replaceFirst(java.util.regex.Pattern.quote(from), to));
    }

    @Test
    void theShippedTablesHoldAndABrokenEditIsRefusedWholeFromTheTablesInForce() throws Exception {
        assertEquals("", Data.load());
        assertTrue(Data.sound());
        assertEquals(2.0, Data.lineages.get("naedre").stain);

        edit("lineages.json", "\"stain\": 2.0", "\"stain\": 1.5");
        assertEquals("the N\u01e3dre's line must stain x2 (found 1.5)", Data.load());
        assertFalse(Data.sound());
        assertEquals(2.0, Data.lineages.get("naedre").stain, "the tables in force stay");
        edit("lineages.json", "\"stain\": 1.5", "\"stain\": 2.0");
        assertEquals("", Data.load());

        edit("gods.json", "\"witness\": true", "\"witness\": false");
        assertEquals("gods.json: the Seven Witnesses must all be present (thalara)", Data.load());
        assertEquals(12, Data.gods.size());
    }
}
