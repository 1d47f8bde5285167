/*
 * Opens sessions on one lazily created, process-wide Jackrabbit repository and reads stored ELO
 * versions back as ELO objects. getRepository builds the repository once from the bundled
 * repository.xml. retrieveVersion opens a per-instance session on first use and reuses it until
 * closeSession logs it out, after which the next call opens a fresh one.
 */
package zalvavan.elo;

import java.net.URI;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.core.config.RepositoryConfig;

import zalvavan.elo.api.IELO;
import zalvavan.elo.api.IMetadataKey;

/**
 * The ELO repository: an embedded JCR repository in which each ELO is a versionable node
 * /elos/&lt;uri&gt; whose metadata are string properties named by the key ids. All instances share
 * one repository, whose home folder is the system property org.apache.jackrabbit.repository.home
 * ("jackrabbit" when unset). It starts with the first session and stops when the last one is
 * logged out.
 */
public class RepositoryJcrImpl {

	private static Repository repository = null;
	private Session session;

	/**
	 * The method is synchronized so that concurrent first callers create only one repository. The
	 * home property is read only at that moment, so it must be set before the first session
	 * anywhere in the process.
	 */
	private static synchronized Repository getRepository() throws RepositoryException {
		if (repository == null) {
			String home = System.getProperty("org.apache.jackrabbit.repository.home", "jackrabbit");
			repository = new TransientRepository(RepositoryConfig.create(
					RepositoryJcrImpl.class.getResourceAsStream("repository.xml"), home));
		}
		return repository;
	}

	/**
	 * A new session that can read and write. The caller logs it out.
	 */
	public Session getNewSession() throws RepositoryException {
		return getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()));
	}

	/**
	 * The ELO as version versionName of its node holds it, read through this instance's session.
	 */
	public IELO<IMetadataKey> retrieveVersion(URI uri, String versionName) {
		try {
			if (session == null) {
				session = getNewSession();
			}
			// The path is elos/ plus the URI's string form. A missing node or version raises a
			// RepositoryException, which is rethrown unchecked below.
			Node frozenNode = session.getRootNode().getNode("elos/" + uri).getVersionHistory()
					.getVersion(versionName).getFrozenNode();
			ELO elo = new ELO(uri);
			for (ELOMetadataKeys key : ELOMetadataKeys.values()) {
				// URI comes from the argument and VERSION from versionName, so the frozen node
				// needs a property for every other key. Any absent one throws
				// PathNotFoundException.
				if (key != ELOMetadataKeys.URI && key != ELOMetadataKeys.VERSION) {
					elo.getMetadata().setValue(key, frozenNode.getProperty(key.getId()).getString());
				}
			}
			elo.getMetadata().setValue(ELOMetadataKeys.VERSION, versionName);
			return elo;
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	public void closeSession() {
		if (session != null) {
			session.logout();
			// Clearing the field lets retrieveVersion open a new session later.
			session = null;
		}
	}
}
