/*
 * Tests EloIndexer and SearchEngine against a temporary Jackrabbit home and a fresh index folder
 * for each test. Each test writes through EloIndexer, either from ELO objects or by rebuilding
 * from versioned nodes under /elos. It then reads back through SearchEngine and checks hit counts,
 * URIs, versions and relevance order.
 */
package zalvavan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalvavan.api.search.ISearchResult;
import zalvavan.elo.ELO;
import zalvavan.elo.ELOMetadataKeys;
import zalvavan.elo.RepositoryJcrImpl;

public class JobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryRepository() throws Exception {
		// This runs before any test opens a session, since the shared repository reads its home
		// only once per process.
		System.setProperty("org.apache.jackrabbit.repository.home", folder.newFolder().getPath());
	}

	/**
	 * The ELO holds only URI, TITLE and ISCURRENT "true". Its TYPE stays unset, so it never
	 * matches TYPE:type.
	 */
	private static ELO elo(String uri, String title) throws Exception {
		ELO elo = new ELO(new URI(uri));
		elo.getMetadata().setValue(ELOMetadataKeys.TITLE.getKey(), title);
		elo.getMetadata().setValue(ELOMetadataKeys.ISCURRENT.getKey(), "true");
		return elo;
	}

	private static List<ISearchResult> search(String indexDir, String query) throws Exception {
		return new SearchEngine(indexDir).search(query);
	}

	private static void storeElo(Node elos, String name, String... titles) throws Exception {
		Node elo = elos.addNode(name);
		elo.addMixin("mix:versionable");
		for (ELOMetadataKeys key : ELOMetadataKeys.values()) {
			// Each property gets its key's lower-cased enum name; for example, TYPE holds "type",
			// so TYPE:type matches every version rebuilt from these nodes.
			elo.setProperty(key.getId(), key.name().toLowerCase());
		}
		for (String title : titles) {
			elo.setProperty(ELOMetadataKeys.TITLE.getId(), title);
			elos.getSession().save();
			elo.checkin();
			elo.checkout();
		}
	}

	@Test
	public void buildIndexIndexesEveryStoredVersion() throws Exception {
		String indexDir = folder.newFolder().getPath();
		EloIndexer indexer = new EloIndexer(new RepositoryJcrImpl(), indexDir);
		indexer.buildIndex("user", "password");
		// With no /elos node, buildIndex is expected to write no files at all.
		assertEquals("no /elos node builds nothing", 0, new java.io.File(indexDir).list().length);

		Session session = new RepositoryJcrImpl().getNewSession();
		Node elos = session.getRootNode().addNode("elos");
		storeElo(elos, "elo1", "water cycle", "the water cycle");
		storeElo(elos, "elo2", "rain forest", "tropical rain forest");

		// Two nodes with two titles each give four versions, so building twice must still count
		// four, not eight.
		indexer.buildIndex("user", "password");
		indexer.buildIndex("user", "password");
		assertEquals("a rebuild replaces what was indexed before", 4, search(indexDir, "TYPE:type").size());
		List<ISearchResult> found = search(indexDir, "TITLE:tropical");
		assertEquals(1, found.size());
		// Only the second title of elo2 contains tropical. The expected URI is the node name, and
		// the expected version is that second check-in, 1.1.
		assertEquals(new URI("elo2"), found.get(0).getUri());
		assertEquals("1.1", ((SearchResult) found.get(0)).getVersion());

		// A name with spaces is not a valid java.net.URI, so the next rebuild is expected to
		// complete without throwing and keep the four earlier documents. The elo3 added after it
		// has no TYPE, so the count stays at four.
		storeElo(elos, "not a uri", "volcanoes");
		session.logout();
		indexer.buildIndex("user", "password");
		indexer.addEloToIndex(elo("elo3", "volcanoes"));
		assertEquals("a failed rebuild leaves the index as it was", 4, search(indexDir, "TYPE:type").size());
	}

	@Test
	public void addEloToIndexAddsOneDocument() throws Exception {
		String indexDir = folder.newFolder().getPath();
		new EloIndexer(new RepositoryJcrImpl(), indexDir).addEloToIndex(elo("http://example.org/elo/1", "water cycle"));
		List<ISearchResult> found = search(indexDir, "URI:http://example.org/elo/1");
		assertEquals(1, found.size());
		assertEquals(new URI("http://example.org/elo/1"), found.get(0).getUri());
	}

	@Test
	public void updateEloInIndexReplacesTheDocument() throws Exception {
		String indexDir = folder.newFolder().getPath();
		EloIndexer indexer = new EloIndexer(new RepositoryJcrImpl(), indexDir);
		indexer.addEloToIndex(elo("http://example.org/elo/1", "water cycle"));
		indexer.updateEloInIndex(elo("http://example.org/elo/1", "rain forest"));
		// water appears only in the replaced title, so zero hits show the old document is gone.
		assertEquals(0, search(indexDir, "TITLE:water").size());
		assertEquals(1, search(indexDir, "TITLE:rain").size());
	}

	@Test
	public void deleteEloFromIndexRemovesOnlyThatUri() throws Exception {
		String indexDir = folder.newFolder().getPath();
		EloIndexer indexer = new EloIndexer(new RepositoryJcrImpl(), indexDir);
		indexer.addEloToIndex(elo("http://example.org/elo/1", "water cycle"));
		indexer.addEloToIndex(elo("http://example.org/elo/2", "water cycle"));
		indexer.deleteEloFromIndex("http://example.org/elo/1");
		// This is an unfielded query, and both documents matched it before the delete.
		List<ISearchResult> found = search(indexDir, "water");
		assertEquals(1, found.size());
		assertEquals(new URI("http://example.org/elo/2"), found.get(0).getUri());
	}

	@Test
	public void searchParsesTokenizedFieldsAndMatchesOthersExactly() throws Exception {
		String indexDir = folder.newFolder().getPath();
		EloIndexer indexer = new EloIndexer(new RepositoryJcrImpl(), indexDir);
		indexer.addEloToIndex(elo("elo1", "water"));
		indexer.addEloToIndex(elo("elo2", "the water cycle"));

		// elo2 contains both water and cycle, so it is expected first and with higher relevance
		// than elo1, which holds only water.
		List<ISearchResult> found = search(indexDir, "TITLE:water cycle");
		assertEquals(2, found.size());
		assertEquals(new URI("elo2"), found.get(0).getUri());
		assertTrue(found.get(0).getRelevance() > found.get(1).getRelevance());
		// ISCURRENT is untokenized, so only the whole value true matches, and the prefix tru finds
		// nothing.
		assertEquals(2, search(indexDir, "ISCURRENT:true").size());
		assertEquals(0, search(indexDir, "ISCURRENT:tru").size());
		// Only elo2 has cycle anywhere, in its title, so the unfielded term must find one hit.
		assertEquals(1, search(indexDir, "cycle").size());
		// An unbalanced parenthesis is expected to yield an empty list rather than an exception.
		assertTrue("a query that does not parse", search(indexDir, "TITLE:(water").isEmpty());
	}
}
