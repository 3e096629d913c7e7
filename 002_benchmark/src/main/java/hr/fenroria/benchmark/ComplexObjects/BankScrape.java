/*
 * Represents one bank scrape record: its accounts, website, timestamps, free-form info map,
 * external id, ranking and tags, with a string URI as its identity. Instances come from the public
 * constructors, from Jackson through the private creator, or from a Postgres row through the
 * reader constructor, which runs an array of per-column reader lambdas filled in beforehand by
 * __configureConverter or __configureConverterExtended. equals and hashCode look only at the URI,
 * while deepEquals compares every stored field. The static block registers persistence hooks with
 * the repository: one builds URIs from the id before insert, and one swaps the change-tracking
 * snapshot held in __originalValue.
 */
package hr.fenroria.benchmark.ComplexObjects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import hr.fenroria.benchmark.ComplexObjects.converters.AccountConverter;
import hr.fenroria.benchmark.ComplexObjects.converters.BankScrapeConverter;
import hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository;

import java.io.Serializable;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.revenj.Guards;
import org.revenj.patterns.AggregateRoot;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.Specification;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.HstoreConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;
import org.revenj.postgres.converters.UrlConverter;

@JsonTypeName("ComplexObjects.BankScrape")
public class BankScrape implements Cloneable, Serializable, AggregateRoot, hr.fenroria.benchmark.Complex.BankScrape<BankScrape> {
    /**
     * Identity string used alone by equals and hashCode, so two instances with the same URI are
     * equal even when their id or accounts differ.
     */
    private String URI;

    @JsonProperty("URI")
    public String getURI() {
        return this.URI;
    }

    @Override
    public int hashCode() {
        // Because the hash depends only on URI, an instance placed in a hash-based collection
        // hashes differently once the insert hook or the reader constructor reassigns URI.
        return URI.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || !(other instanceof BankScrape)) return false;
        BankScrape item = (BankScrape)other;
        return URI.equals(item.URI);
    }

    /**
     * Compares every stored field, with id and ranking compared by value. OffsetDateTime.equals
     * also requires equal offsets, so 10:00Z and 11:00+01:00 count as different here even though
     * they are the same instant.
     */
    public boolean deepEquals(BankScrape other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!this.URI.equals(other.URI)) return false;
        if (this.id != other.id) return false;
        if (!(this.accounts == other.accounts || (this.accounts != null && this.accounts.equals(other.accounts)))) return false;
        if (!(this.website == other.website || (this.website != null && this.website.equals(other.website)))) return false;
        if (!(this.at == other.at || (this.at != null && other.at != null && this.at.equals(other.at)))) return false;
        if (!(this.info == other.info || (this.info != null && this.info.equals(other.info)))) return false;
        if (!(this.externalId == other.externalId || (this.externalId != null && this.externalId.equals(other.externalId)))) return false;
        if (this.ranking != other.ranking) return false;
        if (!(this.tags == other.tags || (this.tags != null && this.tags.equals(other.tags)))) return false;
        if (!(this.createdAt == other.createdAt || (this.createdAt != null && other.createdAt != null && this.createdAt.equals(other.createdAt)))) return false;
        return true;
    }

    /**
     * Snapshot of the state as loaded or last persisted. It is set by the reader constructor and
     * replaced by the update hook in the static block; being transient, it is not serialized.
     */
    private transient BankScrape __originalValue;

    /**
     * Copy constructor used by clone and by the snapshot logic. Accounts are cloned one by one,
     * and info and tags are copied into new collections, so changing the copy's collections leaves
     * the source untouched. website, at and createdAt are immutable types and are shared. accounts
     * must not be null here, since it is streamed directly.
     */
    private BankScrape(BankScrape other) {
        URI = other.URI;
        __locator = other.__locator;
        id = other.id;
        accounts = other.accounts.stream().map(v -> (Account) v.clone()).collect(Collectors.toList());
        __originalValue = other.__originalValue;
        website = other.website;
        at = other.at;
        info = other.info == null ? null : new LinkedHashMap<>(other.info);
        externalId = other.externalId;
        ranking = other.ranking;
        tags = other.tags == null ? null : new HashSet<String>(other.tags);
        createdAt = other.createdAt;
    }

    @Override
    public Object clone() {
        return new BankScrape(this);
    }

    private static final long serialVersionUID = 7040467998038949585L;

    /**
     * Empty unless Jackson injects a locator or a PostgresReader supplies one.
     */
    private transient Optional<ServiceLocator> __locator = Optional.empty();

    private int id;
    private List<Account> accounts;
    private URI website;
    private OffsetDateTime at;
    private Map<String, String> info;
    private String externalId;
    private int ranking;
    private Set<String> tags;
    private OffsetDateTime createdAt;

    /**
     * Gives a temporary URI from the identity hash, so new unsaved instances are distinct from one
     * another. Both timestamps start at the current time in the system default offset, while
     * website, info, externalId and tags remain null.
     */
    public BankScrape() {
        URI = Integer.toString(System.identityHashCode(this));
        this.id = 0;
        this.accounts = new ArrayList<Account>(4);
        this.at = OffsetDateTime.now(ZoneOffset.systemDefault());
        this.ranking = 0;
        this.createdAt = OffsetDateTime.now(ZoneOffset.systemDefault());
    }

    @Override
    public String toString() {
        return "BankScrape(" + URI + ')';
    }

    /**
     * Jackson entry point, which assigns fields directly and so skips the setter checks. A missing
     * URI falls back to a fixed UUID string, which makes all such instances equal to each other. A
     * missing accounts becomes an empty list, and missing timestamps become Utils.MIN_DATE_TIME.
     * website, info and tags may stay null.
     */
    @com.fasterxml.jackson.annotation.JsonCreator
    private BankScrape(
        @JsonProperty("URI") String URI,
        @com.fasterxml.jackson.annotation.JacksonInject("__locator") ServiceLocator locator,
        @JsonProperty("id") int id, 
        @JsonProperty("accounts") List<Account> accounts, 
        @JsonProperty("website") URI website, 
        @JsonProperty("at") OffsetDateTime at, 
        @JsonProperty("info") Map<String, String> info, 
        @JsonProperty("externalId") String externalId, 
        @JsonProperty("ranking") int ranking, 
        @JsonProperty("tags") Set<String> tags, 
        @JsonProperty("createdAt") OffsetDateTime createdAt) {
        this.URI = URI != null ? URI : new UUID(0, 0).toString();
        this.__locator = Optional.ofNullable(locator);
        this.id = id;
        this.accounts = accounts == null ? new ArrayList<Account>(4) : accounts;
        this.website = website;
        this.at = at == null ? org.revenj.Utils.MIN_DATE_TIME : at;
        this.info = info;
        this.externalId = externalId;
        this.ranking = ranking;
        this.tags = tags;
        this.createdAt = createdAt == null ? org.revenj.Utils.MIN_DATE_TIME : createdAt;
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    /**
     * URI is not recomputed here; it keeps its old value until the insert hook or a reload
     * rebuilds it from the id.
     */
    public BankScrape setId(int value) {
        this.id = value;
        return this;
    }

    @JsonProperty("accounts")
    public List<Account> getAccounts() {
        return accounts;
    }

    public BankScrape setAccounts(List<Account> value) {
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through this object.
        if (value == null) throw new IllegalArgumentException("Property \"accounts\" cannot be null!");
        Guards.checkNulls(value);
        this.accounts = value;
        return this;
    }

    @Override
    @JsonProperty("website")
    public URI getWebsite() {
        return website;
    }

    @Override
    public BankScrape setWebsite(URI value) {
        // Once set through this setter, website cannot return to null, although the no-argument
        // and Jackson constructors leave it null.
        if (value == null) throw new IllegalArgumentException("Property \"website\" cannot be null!");
        this.website = value;
        return this;
    }

    @Override
    @JsonProperty("at")
    public OffsetDateTime getAt() {
        return at;
    }

    @Override
    public BankScrape setAt(OffsetDateTime value) {
        if (value == null) throw new IllegalArgumentException("Property \"at\" cannot be null!");
        this.at = value;
        return this;
    }

    @Override
    @JsonProperty("info")
    public Map<String, String> getInfo() {
        return info;
    }

    @Override
    public BankScrape setInfo(Map<String, String> value) {
        this.info = value;
        return this;
    }

    @Override
    @JsonProperty("externalId")
    public String getExternalId() {
        return externalId;
    }

    @Override
    public BankScrape setExternalId(String value) {
        // null is accepted; only a non-null value is passed to Guards.checkLength with a limit of
        // 50.
        if (value != null) Guards.checkLength(value, 50);
        this.externalId = value;
        return this;
    }

    @Override
    @JsonProperty("ranking")
    public int getRanking() {
        return ranking;
    }

    @Override
    public BankScrape setRanking(int value) {
        this.ranking = value;
        return this;
    }

    @Override
    @JsonProperty("tags")
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public BankScrape setTags(Set<String> value) {
        // Guards.checkNulls is called even for a null set, and the length check with limit 10 runs
        // only when the value is non-null.
        Guards.checkNulls(value);
        if (value != null) Guards.checkLength(value, 10);
        this.tags = value;
        return this;
    }

    @Override
    @JsonProperty("createdAt")
    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public BankScrape setCreatedAt(OffsetDateTime value) {
        if (value == null) throw new IllegalArgumentException("Property \"createdAt\" cannot be null!");
        this.createdAt = value;
        return this;
    }

    /**
     * Each reader assigns one field from the current column, in array order, so every slot must
     * hold a reader. The URI is built only after the loop because it needs the id that was just
     * read. The snapshot is taken last, so it reflects the fully loaded row.
     */
    public BankScrape(PostgresReader reader, int ordinal, ObjectConverter.Reader<BankScrape>[] readers) throws java.io.IOException {
        for (ObjectConverter.Reader<BankScrape> it : readers) {
            it.read(this, reader, ordinal);
        }
        URI = BankScrapeConverter.buildURI(reader, id);
        __locator = Optional.ofNullable(reader.locator);
        __originalValue = new BankScrape(this);
    }

    public static void __configureConverter(
            ObjectConverter.Reader<BankScrape>[] readers,
            int idIndex, AccountConverter accountsConverter, int accountsIndex, int websiteIndex, int atIndex, int infoIndex, int externalIdIndex, int rankingIndex, int tagsIndex, int createdAtIndex) {
        // Fills the reader slots at the given column indexes; the reader constructor then runs
        // them in array-index order.
        readers[idIndex] = (self, reader, ordinal) -> self.id = IntConverter.parse(reader);
        readers[accountsIndex] = (self, reader, ordinal) -> {
            // A null array from the row becomes an empty list, so accounts is never null after
            // loading.
            var items = ArrayTuple.<Account>parse(reader, ordinal, accountsConverter::from);
            if (items != null) self.accounts = items;
            else self.accounts = new ArrayList<Account>(4);
        };
        readers[websiteIndex] = (self, reader, ordinal) -> self.website = UrlConverter.parse(reader, ordinal);
        readers[atIndex] = (self, reader, ordinal) -> self.at = TimestampConverter.parseOffset(reader, ordinal, false, false);
        readers[infoIndex] = (self, reader, ordinal) -> self.info = HstoreConverter.parse(reader, ordinal, true);
        readers[externalIdIndex] = (self, reader, ordinal) -> self.externalId = StringConverter.parse(reader, ordinal, true);
        readers[rankingIndex] = (self, reader, ordinal) -> self.ranking = IntConverter.parse(reader);
        readers[tagsIndex] = (self, reader, ordinal) -> {
            // When the parsed collection is null, tags is left untouched, which leaves it at its
            // field default of null in the reader constructor.
            var items = StringConverter.parseCollection(reader, ordinal, false);
            if (items != null) self.tags = new HashSet<String>(items);
        };
        readers[createdAtIndex] = (self, reader, ordinal) -> self.createdAt = TimestampConverter.parseOffset(reader, ordinal, false, false);
    }

    /**
     * Same layout as __configureConverter, except that accounts are parsed through
     * accountsConverter::fromExtended instead of from.
     */
    public static void __configureConverterExtended(
            ObjectConverter.Reader<BankScrape>[] readers,
            int idIndex, AccountConverter accountsConverter, int accountsIndex, int websiteIndex, int atIndex, int infoIndex, int externalIdIndex, int rankingIndex, int tagsIndex, int createdAtIndex) {
        readers[idIndex] = (self, reader, ordinal) -> self.id = IntConverter.parse(reader);
        readers[accountsIndex] = (self, reader, ordinal) -> {
            var items = ArrayTuple.<Account>parse(reader, ordinal, accountsConverter::fromExtended);
            if (items != null) self.accounts = items;
            else self.accounts = new ArrayList<Account>(4);
        };
        readers[websiteIndex] = (self, reader, ordinal) -> self.website = UrlConverter.parse(reader, ordinal);
        readers[atIndex] = (self, reader, ordinal) -> self.at = TimestampConverter.parseOffset(reader, ordinal, false, false);
        readers[infoIndex] = (self, reader, ordinal) -> self.info = HstoreConverter.parse(reader, ordinal, true);
        readers[externalIdIndex] = (self, reader, ordinal) -> self.externalId = StringConverter.parse(reader, ordinal, true);
        readers[rankingIndex] = (self, reader, ordinal) -> self.ranking = IntConverter.parse(reader);
        readers[tagsIndex] = (self, reader, ordinal) -> {
            var items = StringConverter.parseCollection(reader, ordinal, false);
            if (items != null) self.tags = new HashSet<String>(items);
        };
        readers[createdAtIndex] = (self, reader, ordinal) -> self.createdAt = TimestampConverter.parseOffset(reader, ordinal, false, false);
    }

    /**
     * Every value goes through its setter, so the null and length checks apply. The URI comes from
     * the identity hash, as in the no-argument constructor, until the persist hook assigns one.
     */
    public BankScrape(int id, List<Account> accounts, URI website, OffsetDateTime at, Map<String, String> info, String externalId, int ranking, Set<String> tags, OffsetDateTime createdAt) {
        URI = Integer.toString(System.identityHashCode(this));
        // The setters run in this order, so the first invalid value (a null accounts, website, at
        // or createdAt, or an over-long externalId or tags) throws before the later fields are
        // set.
        setId(id);
        setAccounts(accounts);
        setWebsite(website);
        setAt(at);
        setInfo(info);
        setExternalId(externalId);
        setRanking(ranking);
        setTags(tags);
        setCreatedAt(createdAt);
    }

    /**
     * Specification matching scrapes whose createdAt lies in the inclusive range from start to
     * end. OffsetDateTime.compareTo orders by instant first, so with start 10:00Z and end 12:00Z,
     * a createdAt of 12:00Z matches (compareTo gives 0), and 11:00+01:00 also matches as the
     * instant 10:00Z.
     */
    public static class FindBy implements Serializable, Specification<BankScrape> {
        private static final long serialVersionUID = -6198866057274885548L;

        @JsonProperty("start")
        public OffsetDateTime getStart() {
            return start;
        }

        public FindBy setStart(OffsetDateTime value) {
            if (value == null) throw new IllegalArgumentException("Property \"start\" cannot be null!");
            this.start = value;
            return this;
        }

        @JsonProperty("end")
        public OffsetDateTime getEnd() {
            return end;
        }

        public FindBy setEnd(OffsetDateTime value) {
            if (value == null) throw new IllegalArgumentException("Property \"end\" cannot be null!");
            this.end = value;
            return this;
        }

        private OffsetDateTime start;
        private OffsetDateTime end;

        public FindBy(OffsetDateTime start, OffsetDateTime end) {
            setStart(start);
            setEnd(end);
        }

        /**
         * start and end come from two separate now() calls, so end is equal to start or slightly
         * later, and the default range matches almost nothing.
         */
        public FindBy() {
            this.start = OffsetDateTime.now(ZoneOffset.systemDefault());
            this.end = OffsetDateTime.now(ZoneOffset.systemDefault());
        }

        @Override
        public boolean test(BankScrape candidate) {
            // getCreatedAt is never null for instances built through the setters or the Jackson
            // creator, which fall back to MIN_DATE_TIME.
            return candidate.getCreatedAt().compareTo(getStart()) >= 0 && candidate.getCreatedAt().compareTo(getEnd()) <= 0;
        }
    }

    // Persistence hooks: assign URIs on insert and keep a snapshot of the original value for change tracking.
    static {
        // Registers four hooks. The first builds each new entity's URI from the writer and its id,
        // wrapping any exception in a RuntimeException. The second and third do nothing. The last
        // returns the previous snapshot and replaces it with a fresh copy of the entity's current
        // state.
        BankScrapeRepository.__setupPersist((entities, writer) -> {
			try {
				// Each entity's id must already be final here, because the URI is derived from it
				// and is not rebuilt by setId.
				for (var item : entities) {item.URI = BankScrapeConverter.buildURI(writer, item.id);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}}, (entities, newEntities) -> {
            }, entities -> {
            }, (entity) -> {
            var original = entity.__originalValue;
            entity.__originalValue = new BankScrape(entity);
            return original;}
        );
    }
}
