/*
 * Declares the properties a BankScrape carries: a website URI, two timestamps, a string map, an
 * external id, an integer ranking and a set of tags.
 */
package hr.fenroria.benchmark.Complex;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Set;

/**
 * What both BankScrape aggregates share; setters return the implementing type T for chaining.
 */
public interface BankScrape<T> {
    URI getWebsite();

    T setWebsite(URI value);

    OffsetDateTime getAt();

    T setAt(OffsetDateTime value);

    Map<String, String> getInfo();

    T setInfo(Map<String, String> value);

    String getExternalId();

    T setExternalId(String value);

    /**
     * A primitive int, so a ranking can't be absent.
     */
    int getRanking();

    T setRanking(int value);

    Set<String> getTags();

    T setTags(Set<String> value);

    OffsetDateTime getCreatedAt();

    T setCreatedAt(OffsetDateTime value);
}
