/*
 * Tests how SmartNews derives its fields. The category comes from the feed title, and titles and
 * descriptions lose their HTML, then their stopwords, then are stemmed. The stopword list must
 * load even when the user.dir property points elsewhere.
 */
package it.pelsarex.inf.rtbdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartNewsTest {

    @Test
    void categoryIsTheThirdWordOfTheFeedTitle() {
        // The words are Il, Post, Cultura and Italia, so the third, "Cultura", is expected and the
        // fourth is ignored.
        assertEquals("Cultura", new SmartNews("Il Post Cultura Italia", "", "", "", "").getCategory());
    }

    @Test
    void titleWithHtmlAndAccentsIsStrippedFilteredAndStemmed() {
        SmartNews news = new SmartNews("Il Post Cultura", "<h1>Perché la <i>città</i> è più bella di sera?</h1>",
                "<p>Le biblioteche della regione restano aperte</p>", "", "");
        assertEquals("Perché la città è più bella di sera?", news.getOriginalTitle());
        // Perché, la, è, più and di are dropped as stopwords along with the question mark, leaving
        // three words.
        assertEquals("città bella sera", news.getPlainTitle());
        assertEquals("citt bell ser", news.getStemTitle());
        assertEquals("biblioteche regione restano aperte", news.getPlainDescription());
        assertEquals("bibliotec region rest apert", news.getStemDescription());
    }

    @Test
    void stopwordsAreReadWhateverTheWorkingDirectory(@TempDir Path elsewhere) {
        String userDir = System.getProperty("user.dir");
        // Restored in the finally block, so later tests see the original directory.
        System.setProperty("user.dir", elsewhere.toString());
        try {
            // cleanText is expected to return the tag-free text, then the filtered text, then the
            // stemmed text. Losing "Le" shows the stopword list was read.
            assertEquals(List.of("Le biblioteche", "biblioteche", "bibliotec"),
                    new SmartNews("Il Post Cultura", "", "", "", "").cleanText("<b>Le biblioteche</b>"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
