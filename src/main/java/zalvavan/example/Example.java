/*
 * Runs the whole flow end to end in fresh temporary folders. It stores three versionable ELO nodes
 * with two checked-in titles each and logs out. It then rebuilds the index from the repository and
 * changes the index directly: it adds a fourth ELO, updates its title and deletes elo3. Finally it
 * runs a new SearchEngine for each command-line query and prints every result.
 */
package zalvavan.example;

import java.net.URI;
import java.nio.file.Files;

import javax.jcr.Node;
import javax.jcr.Session;

import zalvavan.api.search.ISearchResult;
import zalvavan.elo.ELO;
import zalvavan.elo.ELOMetadataKeys;
import zalvavan.elo.RepositoryJcrImpl;
import zalvavan.search.EloIndexer;
import zalvavan.search.SearchEngine;

/**
 * A caller's part, in a fresh repository and index: stores three ELOs with two versions each,
 * builds the index from them, adds, updates and deletes an ELO, then runs each query given on the
 * command line.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// This must come before the first session, because the shared repository reads its home
		// property only when it is first created.
		System.setProperty("org.apache.jackrabbit.repository.home",
				Files.createTempDirectory("elo-repository").toString());
		String indexDir = Files.createTempDirectory("elo-index").toString();

		Session session = new RepositoryJcrImpl().getNewSession();
		Node elos = session.getRootNode().addNode("elos");
		storeElo(elos, "elo1", "Ann", "science", "Water cycle", "The water cycle");
		storeElo(elos, "elo2", "Ben", "biology", "Rain forest", "Tropical rain forest");
		storeElo(elos, "elo3", "Cas", "geology", "Volcanoes", "Volcanoes and earthquakes");
		// Logging out the only session stops the transient repository, and its content stays in
		// the home folder for buildIndex's own login.
		session.logout();

		EloIndexer indexer = new EloIndexer(new RepositoryJcrImpl(), indexDir);
		indexer.buildIndex("admin", "admin");

		ELO elo = new ELO(new URI("http://example.org/elo/4"));
		elo.getMetadata().setValue(ELOMetadataKeys.TITLE.getKey(), "Photosynthesis");
		elo.getMetadata().setValue(ELOMetadataKeys.ISCURRENT.getKey(), "true");
		indexer.addEloToIndex(elo);
		elo.getMetadata().setValue(ELOMetadataKeys.TITLE.getKey(), "Photosynthesis in a rain forest");
		indexer.updateEloInIndex(elo);
		// The argument is the node name used above; JobsTest expects rebuilt results to carry the
		// node name as their URI.
		indexer.deleteEloFromIndex("elo3");

		for (String query : args) {
			System.out.println("\nQuery " + query);
			for (ISearchResult result : new SearchEngine(indexDir).search(query)) {
				System.out.println("=> " + result);
			}
		}
	}

	/**
	 * Checks the ELO in once for each title. Only the last version is current.
	 */
	private static void storeElo(Node elos, String name, String author, String subject, String... titles)
			throws Exception {
		Node elo = elos.addNode(name);
		// The versionable mixin is what allows the checkin and checkout calls below.
		elo.addMixin("mix:versionable");
		elo.setProperty(ELOMetadataKeys.TYPE.getId(), "text");
		elo.setProperty(ELOMetadataKeys.AUTHOR.getId(), author);
		elo.setProperty(ELOMetadataKeys.SUBJECT.getId(), subject);
		elo.setProperty(ELOMetadataKeys.GRADELEVEL.getId(), "5");
		elo.setProperty(ELOMetadataKeys.FAMILYTAG.getId(), name);
		for (int i = 0; i < titles.length; i++) {
			elo.setProperty(ELOMetadataKeys.TITLE.getId(), titles[i]);
			// With two titles, the first version gets isCurrent "false" and the second gets
			// "true".
			elo.setProperty(ELOMetadataKeys.ISCURRENT.getId(), String.valueOf(i == titles.length - 1));
			// JCR refuses to check in a node with unsaved changes, so each title is saved first.
			// The checkout then makes the node writable again for the next title.
			elos.getSession().save();
			elo.checkin();
			elo.checkout();
		}
	}
}
