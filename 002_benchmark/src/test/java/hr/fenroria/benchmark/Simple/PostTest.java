/*
 * Drives PostRepository against the database through one life cycle. One persist call inserts two
 * posts. A second call inserts, updates and deletes at once. The result is then checked with find,
 * a paged search and a Specification search. The last checks are the exact IOException text for
 * updating a Post that is not stored, through update and through persist.
 */
package hr.fenroria.benchmark.Simple;

import static hr.fenroria.benchmark.Db.*;
import static org.junit.jupiter.api.Assertions.*;

import hr.fenroria.benchmark.Simple.repositories.PostRepository;

import java.io.IOException;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.revenj.patterns.Specification;

class PostTest {
	@Test
	void persistFindSearchAndQuery() throws Exception {
		PostRepository repository = clean("\"Simple\".\"Post_entity\"").resolve(PostRepository.class);
		Post first = new Post(1, "a\"b\\c, (d)", LocalDate.of(2026, 1, 1)), second = new Post(2, "", LocalDate.of(2026, 1, 2));
		assertArrayEquals(new String[] { "1", "2" }, repository.persist(List.of(first, second), null, null));
		// The title "NULL" is later compared with deepEquals after a find, so it must come back as
		// that text and not as a null.
		Post third = new Post(3, "NULL", LocalDate.of(1999, 12, 31));
		second.setTitle("renamed");
		// A single call inserts third, updates second with a null old value and deletes first, so
		// afterwards only ids 2 and 3 are found.
		repository.persist(List.of(third), List.of(new SimpleEntry<>(null, second)), List.of(first));
		List<Post> found = repository.find(new String[] { "1", "2", "3" });
		assertEquals(set("2", "3"), uris(found, Post::getURI));
		for (Post it : found) assertTrue(it.deepEquals(it.getId() == 2 ? second : third));
		// Limit 5 with offset 1 over the two remaining rows leaves exactly one.
		assertEquals(1, repository.search(Optional.empty(), Optional.of(5), Optional.of(1)).size());
		Specification<Post> old = it -> it.getCreated().getYear() < 2000;
		assertEquals(set("3"), uris(repository.search(Optional.of(old), Optional.empty(), Optional.empty()), Post::getURI));
		IOException missing = assertThrows(IOException.class, () -> repository.update(first, first));
		assertEquals("Unable to update Post with URI 1: not found", missing.getMessage());
		Post ghost = new Post(9, "never stored", LocalDate.of(2026, 1, 9));
		// Post 9 was never stored, so persist with a null old value fails with the same message
		// that update gives.
		IOException noOriginal = assertThrows(IOException.class, () -> repository.persist(null, List.of(new SimpleEntry<>(null, ghost)), null));
		assertEquals("Unable to update Post with URI 9: not found", noOriginal.getMessage());
	}
}
