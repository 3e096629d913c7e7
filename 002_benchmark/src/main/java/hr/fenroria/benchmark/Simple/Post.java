/*
 * Post is an aggregate whose identity string, URI, is an identity-hash placeholder until the post
 * is read from the database or inserted. After that it is the id rendered by
 * PostConverter.buildURI. Values come either from the public constructors, whose setters reject a
 * null title or created, or from the reader constructor. The reader constructor runs each column
 * reader, builds the URI and keeps a snapshot in __originalValue. The static block hands
 * PostRepository its persist hooks; it runs on class initialization, so any code holding a Post
 * already has them registered.
 */
package hr.fenroria.benchmark.Simple;

import hr.fenroria.benchmark.Simple.converters.PostConverter;
import hr.fenroria.benchmark.Simple.repositories.PostRepository;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import org.revenj.patterns.AggregateRoot;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DateConverter;
import org.revenj.postgres.converters.IntConverter;
import org.revenj.postgres.converters.StringConverter;

/**
 * Identity for equals and hashCode is the URI alone; deepEquals compares every field.
 */
public class Post implements Cloneable, Serializable, AggregateRoot {
    private static final long serialVersionUID = 1L;

    /**
     * Reassigned by the insert hook, which also changes hashCode, since equals and hashCode read
     * only this field.
     */
    private String URI;
    /**
     * Snapshot of the last loaded or persisted state; because it is transient, a deserialized Post
     * has none.
     */
    private transient Post __originalValue;
    private int id;
    private String title;
    private LocalDate created;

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
        if (!(other instanceof Post)) return false;
        return URI.equals(((Post) other).URI);
    }

    public boolean deepEquals(Post other) {
        if (this == other) return true;
        if (other == null) return false;
        // The snapshot is not compared; only the URI and the three data fields are.
        return URI.equals(other.URI) && id == other.id && Objects.equals(title, other.title) && Objects.equals(created, other.created);
    }

    /**
     * Copies every field, the snapshot reference included. String and LocalDate are immutable, so
     * later setter calls on either object leave the other unchanged.
     */
    private Post(Post other) {
        URI = other.URI;
        __originalValue = other.__originalValue;
        id = other.id;
        title = other.title;
        created = other.created;
    }

    @Override
    public Object clone() {
        return new Post(this);
    }

    public Post() {
        // Identity-hash URI until the persist hook assigns one.
        URI = Integer.toString(System.identityHashCode(this));
        // These defaults satisfy the non-null rules that setTitle and setCreated enforce.
        this.title = "";
        this.created = LocalDate.now();
    }

    public Post(int id, String title, LocalDate created) {
        URI = Integer.toString(System.identityHashCode(this));
        // Going through the setters applies their checks, so a null title or created throws
        // IllegalArgumentException.
        setId(id);
        setTitle(title);
        setCreated(created);
    }

    @Override
    public String toString() {
        return "Post(" + URI + ')';
    }

    public int getId() {
        return id;
    }

    public Post setId(int value) {
        this.id = value;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Post setTitle(String value) {
        if (value == null) throw new IllegalArgumentException("Property \"title\" cannot be null!");
        this.title = value;
        return this;
    }

    public LocalDate getCreated() {
        return created;
    }

    public Post setCreated(LocalDate value) {
        if (value == null) throw new IllegalArgumentException("Property \"created\" cannot be null!");
        this.created = value;
        return this;
    }

    public Post(PostgresReader reader, int ordinal, ObjectConverter.Reader<Post>[] readers) throws IOException {
        // Readers run in column order, each either assigning a field or skipping its column. The
        // URI is built only after the loop, once id is set, and the snapshot gives change tracking
        // an original.
        for (ObjectConverter.Reader<Post> it : readers) {
            it.read(this, reader, ordinal);
        }
        URI = PostConverter.buildURI(reader, id);
        __originalValue = new Post(this);
    }

    public static void __configureConverter(ObjectConverter.Reader<Post>[] readers, int idIndex, int titleIndex, int createdIndex) {
        // Overwrites only the three mapped slots of the converter's array; every other column
        // keeps its skip reader.
        readers[idIndex] = (self, reader, ordinal) -> self.id = IntConverter.parse(reader);
        readers[titleIndex] = (self, reader, ordinal) -> self.title = StringConverter.parse(reader, ordinal, false);
        readers[createdIndex] = (self, reader, ordinal) -> self.created = DateConverter.parse(reader, false);
    }

    static {
        PostRepository.__setupPersist((entities, writer) -> {
            try {
                // The writer serves as the URI buffer, so an id of 7 yields the URI "7".
                for (var item : entities) item.URI = PostConverter.buildURI(writer, item.id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, (entities, newEntities) -> {
        }, entities -> {
        }, entity -> {
            // Returns the previous snapshot and stores a fresh copy (without its own history).
            var original = entity.__originalValue;
            entity.__originalValue = new Post(entity);
            entity.__originalValue.__originalValue = null;
            return original;
        });
    }
}
