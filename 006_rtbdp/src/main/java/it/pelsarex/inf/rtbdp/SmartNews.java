/*
 * Turns one RSS item into a set of derived text fields: a category word from the feed title, the
 * item title with HTML removed, and plain and stemmed keyword versions of the Italian title and
 * description. Both constructors compute the same fields. One takes separate strings; the other
 * reads payload.feed.title, payload.title, payload.content, payload.link and payload.date from a
 * JSON tree. cleanText does the text work and returns a three-element list that the constructors
 * index by position. toJsonString writes all eight fields out as a flat JSON object.
 */
package it.pelsarex.inf.rtbdp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import opennlp.tools.stemmer.snowball.SnowballStemmer;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNews {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNews.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String category;
    private final String originalTitle;
    private final String plainTitle;
    private final String stemTitle;
    private final String plainDescription;
    private final String stemDescription;
    private final String url;
    private final String publicationDate;

    public SmartNews(String feedTitle,
                     String title,
                     String description,
                     String url,
                     String publicationDate
    ){
        // The category is the third space-separated word of the feed title, so "Ultime notizie
        // Sport" gives "Sport". A title with fewer than three words throws
        // ArrayIndexOutOfBoundsException, and a null feedTitle throws NullPointerException.
        this.category = feedTitle.split(" ")[2];
        ArrayList<String> plainStemTitles = cleanText(title);
        // Index 0 is the HTML-free title, 1 its filtered words and 2 their stems, while the
        // description keeps only slots 1 and 2.
        this.originalTitle = plainStemTitles.get(0);
        this.plainTitle = plainStemTitles.get(1);
        this.stemTitle = plainStemTitles.get(2);
        ArrayList<String> plainStemDescriptions = cleanText(description);
        this.plainDescription = plainStemDescriptions.get(1);
        this.stemDescription = plainStemDescriptions.get(2);
        this.url = url;
        this.publicationDate = publicationDate;
    }

    /**
     * path never returns null: a missing key yields a MissingNode, and asText on it gives empty
     * text rather than null.
     */
    public SmartNews(ObjectNode jsonMessage) {
        JsonNode payload = jsonMessage.path("payload");
        String feedTitle = payload.path("feed").path("title").asText();
        String title = payload.path("title").asText();
        String description = payload.path("content").asText();
        String url = payload.path("link").asText();
        String publicationDate = payload.path("date").asText();

        // An absent feed title splits into a single element, so this index throws and the caller
        // rejects the record.
        this.category = feedTitle.split(" ")[2];
        ArrayList<String> plainStemTitles = cleanText(title);
        this.originalTitle = plainStemTitles.get(0);
        this.plainTitle = plainStemTitles.get(1);
        this.stemTitle = plainStemTitles.get(2);
        ArrayList<String> plainStemDescriptions = cleanText(description);
        this.plainDescription = plainStemDescriptions.get(1);
        this.stemDescription = plainStemDescriptions.get(2);
        this.url = url;
        this.publicationDate = publicationDate;
    }


    public String getCategory() {
        return category;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getPlainTitle() {
        return plainTitle;
    }

    public String getStemTitle() {
        return stemTitle;
    }

    public String getPlainDescription() {
        return plainDescription;
    }

    public String getStemDescription() {
        return stemDescription;
    }

    public String getUrl() {
        return url;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    /**
     * put with a null value stores a JSON null, which can only happen through the string
     * constructor, and toString renders the tree as compact JSON.
     */
    public String toJsonString() {
        ObjectNode smartNews = MAPPER.getNodeFactory().objectNode();
        smartNews.put("category", getCategory());
        smartNews.put("originalTitle", getOriginalTitle());
        smartNews.put("plainTitle", getPlainTitle());
        smartNews.put("stemTitle", getStemTitle());
        smartNews.put("plainDescription", getPlainDescription());
        smartNews.put("stemDescription", getStemDescription());
        smartNews.put("url", getUrl());
        smartNews.put("publicationDate", getPublicationDate());
        return smartNews.toString();
    }

    /**
     * Returns [HTML-free text, filtered words, filtered stems], all derived from the same input.
     * If anything in the stopword block throws, the three slots all hold the unmodified message
     * with any HTML still in it. A missing resource is one such case: getResourceAsStream returns
     * null, so readAllBytes throws.
     */
    public ArrayList<String> cleanText(String message) {
        ArrayList<String> results = new ArrayList<>();
        // Jsoup parses the string as an HTML document and text() returns its visible text with
        // whitespace normalized, so "<p>Ciao <b>mondo</b></p>" yields "Ciao mondo".
        String plainText = Jsoup.parse(message).text();
        results.add(plainText);
        // Every character but a letter, accented ones kept, becomes a space. For example, "Città di
        // Roma!" becomes "città di roma ", which leaves "città roma" unless those are stopwords.
        plainText = plainText.replaceAll("[^\\p{L}]", " ");
        // Lowercasing comes before the stopword check, so a stopword entry only matches if it is
        // written in lowercase.
        plainText = plainText.toLowerCase();
        // The file is read from the classpath, and reread on every call, twice per record.
        try (InputStream stopwordsFile = SmartNews.class.getResourceAsStream("/stopwords-it.txt")) {
            SnowballStemmer stemmer = new SnowballStemmer(SnowballStemmer.ALGORITHM.ITALIAN);
            // The file holds one stopword per line, read as UTF-8, and List.contains scans the
            // whole list for each word.
            List<String> stopwords = new String(stopwordsFile.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
            // Splitting on single spaces leaves empty strings wherever spaces repeat. The length >
            // 2 filter drops those along with one- and two-letter words, so "città di roma "
            // becomes "città roma" even without "di" in the list.
            String plainResult = Stream.of(plainText.split(" "))
                    .filter (x -> !stopwords.contains(x))
                    .filter(x -> x.length() > 2)
                    .collect(Collectors.joining(" "));
            // Stopwords are removed before stemming, but the length check applies to the stem. A
            // word whose stem has two letters or fewer is therefore dropped here, though it may
            // survive in plainResult.
            String stemResult = Stream.of(plainText.split(" "))
                    .filter (x -> !stopwords.contains(x))
                    .map(x -> stemmer.stem(x).toString())
                    .filter(x -> x.length() > 2)
                    .collect(Collectors.joining(" "));
            results.add(plainResult);
            results.add(stemResult);
            return results;
        } catch (Exception e) {
            LOGGER.warn("Error while loading the stopwords txt file, perhaps the file is missing?");
            ArrayList<String> result = new ArrayList<>();
            // The fallback keeps the three-slot shape, so the constructors' get(1) and get(2)
            // calls never fail on it.
            result.add(message);
            result.add(message);
            result.add(message);
            return result;
        }
    }

}
