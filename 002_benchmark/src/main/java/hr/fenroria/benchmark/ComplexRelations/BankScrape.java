/*
 * Aggregate root of the ComplexRelations model, holding an id, a list of Account children (each
 * with its Transactions) and descriptive fields with setter checks. Identity is the URI string: it
 * starts as an identity hash and is rebuilt from the id when the object is read or persisted. The
 * static block registers persistence callbacks with BankScrapeRepository. These build URIs and
 * write keys into every Account and Transaction through __keyChildren, and keep a copy in
 * __originalValue that the change-tracking callback swaps out. Field readers for the two account
 * layouts are wired through __configure, and FindBy selects aggregates whose createdAt lies within
 * a range.
 */
package hr.fenroria.benchmark.ComplexRelations;

import hr.fenroria.benchmark.ComplexRelations.converters.AccountConverter;
import hr.fenroria.benchmark.ComplexRelations.converters.BankScrapeConverter;
import hr.fenroria.benchmark.ComplexRelations.converters.TransactionConverter;
import hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.revenj.Guards;
import org.revenj.patterns.AggregateRoot;
import org.revenj.patterns.Specification;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.HstoreConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;
import org.revenj.postgres.converters.UrlConverter;

/**
 * Aggregate whose accounts and their transactions are kept in their own tables. Identity for
 * equals and hashCode is the URI alone; deepEquals compares every field, children included.
 */
public class BankScrape implements Cloneable, Serializable, AggregateRoot, hr.fenroria.benchmark.Complex.BankScrape<BankScrape> {
    private String URI;
    /**
     * Snapshot for change tracking, taken after a read and replaced by the last persist callback;
     * it is not serialized.
     */
    private transient BankScrape __originalValue;

    private int id;
    private List<Account> accounts;
    private URI website;
    private OffsetDateTime at;
    private Map<String, String> info;
    private String externalId;
    private int ranking;
    private Set<String> tags;
    private OffsetDateTime createdAt;

    public BankScrape() {
        // The identity hash serves as the URI until the persist hook assigns one.
        URI = Integer.toString(System.identityHashCode(this));
        this.accounts = new ArrayList<Account>(4);
        // Both timestamps default to the current time in the system offset, so a bare instance
        // passes the non-null rules of their setters.
        this.at = OffsetDateTime.now(ZoneOffset.systemDefault());
        this.createdAt = OffsetDateTime.now(ZoneOffset.systemDefault());
    }

    public BankScrape(int id, List<Account> accounts, URI website, OffsetDateTime at, Map<String, String> info, String externalId, int ranking, Set<String> tags, OffsetDateTime createdAt) {
        this();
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
     * Backs both clone and the snapshots. Accounts are cloned one by one, info and tags are copied
     * into new collections, and the remaining values are shared.
     */
    private BankScrape(BankScrape other) {
        URI = other.URI;
        // The copy gets the source's snapshot reference, not a copy of it.
        __originalValue = other.__originalValue;
        id = other.id;
        accounts = other.accounts.stream().map(v -> (Account) v.clone()).collect(Collectors.toList());
        website = other.website;
        at = other.at;
        // A LinkedHashMap keeps the source's entry order in the copy.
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

    public String getURI() {
        return this.URI;
    }

    @Override
    public int hashCode() {
        return URI.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BankScrape)) return false;
        return URI.equals(((BankScrape) other).URI);
    }

    public boolean deepEquals(BankScrape other) {
        if (this == other) return true;
        if (other == null) return false;
        // Accounts are compared with Account.equals, which includes their URIs and keys, so a
        // difference in child keys also makes this false.
        return URI.equals(other.URI) && id == other.id && Objects.equals(accounts, other.accounts)
            && Objects.equals(website, other.website) && Objects.equals(at, other.at) && Objects.equals(info, other.info)
            && Objects.equals(externalId, other.externalId) && ranking == other.ranking
            && Objects.equals(tags, other.tags) && Objects.equals(createdAt, other.createdAt);
    }

    @Override
    public String toString() {
        return "BankScrape(" + URI + ')';
    }

    public int getId() {
        return id;
    }

    public BankScrape setId(int value) {
        this.id = value;
        return this;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public BankScrape setAccounts(List<Account> value) {
        if (value == null) throw new IllegalArgumentException("Property \"accounts\" cannot be null!");
        Guards.checkNulls(value);
        this.accounts = value;
        return this;
    }

    @Override
    public URI getWebsite() {
        return website;
    }

    @Override
    public BankScrape setWebsite(URI value) {
        if (value == null) throw new IllegalArgumentException("Property \"website\" cannot be null!");
        this.website = value;
        return this;
    }

    @Override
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
    public Map<String, String> getInfo() {
        return info;
    }

    @Override
    public BankScrape setInfo(Map<String, String> value) {
        // Null is allowed here, matching the nullable hstore reader.
        this.info = value;
        return this;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public BankScrape setExternalId(String value) {
        // Null is allowed; a non-null value is length-checked by Guards with a limit of 50.
        if (value != null) Guards.checkLength(value, 50);
        this.externalId = value;
        return this;
    }

    @Override
    public int getRanking() {
        return ranking;
    }

    @Override
    public BankScrape setRanking(int value) {
        this.ranking = value;
        return this;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public BankScrape setTags(Set<String> value) {
        // Null is allowed for tags; a non-null set is also passed to Guards.checkLength with a
        // limit of 10.
        Guards.checkNulls(value);
        if (value != null) Guards.checkLength(value, 10);
        this.tags = value;
        return this;
    }

    @Override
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
     * Fields are read first so that id is known when the URI is built from it; the snapshot is
     * taken last, from the fully read state.
     */
    public BankScrape(PostgresReader reader, int ordinal, ObjectConverter.Reader<BankScrape>[] readers) throws IOException {
        for (ObjectConverter.Reader<BankScrape> it : readers) {
            it.read(this, reader, ordinal);
        }
        URI = BankScrapeConverter.buildURI(reader, id);
        __originalValue = new BankScrape(this);
    }

    public static void __configureConverter(
            ObjectConverter.Reader<BankScrape>[] readers,
            int idIndex, AccountConverter accountsConverter, int accountsIndex, int websiteIndex, int atIndex, int infoIndex, int externalIdIndex, int rankingIndex, int tagsIndex, int createdAtIndex) {
        // Uses AccountConverter.from, which reads accounts in the Account_entity column layout.
        __configure(readers, idIndex, accountsConverter::from, accountsIndex, websiteIndex, atIndex, infoIndex, externalIdIndex, rankingIndex, tagsIndex, createdAtIndex);
    }

    public static void __configureConverterExtended(
            ObjectConverter.Reader<BankScrape>[] readers,
            int idIndex, AccountConverter accountsConverter, int accountsIndex, int websiteIndex, int atIndex, int infoIndex, int externalIdIndex, int rankingIndex, int tagsIndex, int createdAtIndex) {
        // Same readers, but accounts are parsed with fromExtended, the converter's second column
        // layout.
        __configure(readers, idIndex, accountsConverter::fromExtended, accountsIndex, websiteIndex, atIndex, infoIndex, externalIdIndex, rankingIndex, tagsIndex, createdAtIndex);
    }

    // A NULL accounts array becomes an empty list; a NULL tags array leaves tags as they were.
    private static void __configure(
            ObjectConverter.Reader<BankScrape>[] readers,
            int idIndex, ArrayTuple.Parser<Account> accountParser, int accountsIndex, int websiteIndex, int atIndex, int infoIndex, int externalIdIndex, int rankingIndex, int tagsIndex, int createdAtIndex) {
        readers[idIndex] = (self, reader, ordinal) -> self.id = IntConverter.parse(reader);
        readers[accountsIndex] = (self, reader, ordinal) -> {
            // accountParser decides which Account column layout is read for each array element.
            var items = ArrayTuple.<Account>parse(reader, ordinal, accountParser);
            self.accounts = items != null ? items : new ArrayList<Account>(4);
        };
        readers[websiteIndex] = (self, reader, ordinal) -> self.website = UrlConverter.parse(reader, ordinal);
        // Both timestamp columns are parsed as non-nullable offset times.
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
     * Specification with two required bounds, both checked for null by the setters the constructor
     * calls.
     */
    public static class FindBy implements Serializable, Specification<BankScrape> {
        private OffsetDateTime start;
        private OffsetDateTime end;

        public FindBy(OffsetDateTime start, OffsetDateTime end) {
            setStart(start);
            setEnd(end);
        }

        public OffsetDateTime getStart() {
            return start;
        }

        public FindBy setStart(OffsetDateTime value) {
            if (value == null) throw new IllegalArgumentException("Property \"start\" cannot be null!");
            this.start = value;
            return this;
        }

        public OffsetDateTime getEnd() {
            return end;
        }

        public FindBy setEnd(OffsetDateTime value) {
            if (value == null) throw new IllegalArgumentException("Property \"end\" cannot be null!");
            this.end = value;
            return this;
        }

        @Override
        public boolean test(BankScrape candidate) {
            // Both bounds are inclusive.
            return candidate.getCreatedAt().compareTo(getStart()) >= 0 && candidate.getCreatedAt().compareTo(getEnd()) <= 0;
        }
    }

    // Accounts get id and their position as keys, transactions those and their own position.
    private static void __keyChildren(BankScrape item, PostgresBuffer buffer) throws IOException {
        // Keys follow list position: with id 7, the account at position 1 gets BankScrapeid 7,
        // Index 1 and URI "7/1", and its transaction at position 2 gets keys 7, 1 and 2.
        for (int i = 0; i < item.accounts.size(); i++) {
            Account account = item.accounts.get(i);
            account.BankScrapeid = item.id;
            account.Index = i;
            account.URI = AccountConverter.buildURI(buffer, item.id, i);
            List<Transaction> transactions = account.getTransactions();
            for (int j = 0; j < transactions.size(); j++) {
                Transaction transaction = transactions.get(j);
                transaction.AccountBankScrapeid = item.id;
                transaction.AccountIndex = i;
                transaction.Index = j;
                transaction.URI = TransactionConverter.buildURI(buffer, item.id, i, j);
            }
        }
    }

    // Persistence hooks: assign URIs and child keys, and keep a snapshot for change tracking.
    static {
        // Four callbacks. The first rebuilds each entity's URI from its id and keys its children.
        // The second keys the children of newEntities with a fresh writer and leaves the URIs as
        // they are. The third does nothing, and the fourth rotates the snapshot.
        BankScrapeRepository.__setupPersist((entities, writer) -> {
            try {
                for (var item : entities) {
                    item.URI = BankScrapeConverter.buildURI(writer, item.id);
                    __keyChildren(item, writer);
                }
            } catch (Exception e) {
                // Checked exceptions from URI building are wrapped so they can leave the lambda.
                throw new RuntimeException(e);
            }
        }, (entities, newEntities) -> {
            // The writer exists only for this loop; try-with-resources closes it even when keying
            // throws.
            try (PostgresWriter writer = PostgresWriter.create()) {
                for (var item : newEntities) {
                    __keyChildren(item, writer);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, entities -> { }, entity -> {
            // Returns the previous snapshot, or null if none, and stores a fresh copy.
            var original = entity.__originalValue;
            // A copy, not the entity itself, so later changes to the entity do not alter the
            // stored snapshot.
            entity.__originalValue = new BankScrape(entity);
            return original;
        });
    }
}
