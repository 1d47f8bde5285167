/*
 * Maintains a Lucene index of elo metadata stored in a JCR repository. Adding, updating and
 * deleting one elo each open their own writer, apply one change, optimize and close, so the index
 * write lock is held only for that call. A full rebuild first reads the version names of each elo
 * node through a session on the repository. It then loads each version through a separate
 * RepositoryJcrImpl and indexes a fixed set of metadata fields through one writer kept in the
 * indexWriter field. Documents are found for replacement and deletion by an exact term on their
 * URI field.
 */
package zalvavan.search;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

import zalvavan.elo.ELOMetadataKeys;
import zalvavan.elo.RepositoryJcrImpl;
import zalvavan.elo.api.IELO;
import zalvavan.elo.api.IMetadata;
import zalvavan.elo.api.IMetadataKey;
import zalvavan.elo.api.metadata.MetadataTokenization;

public class EloIndexer {

	/**
	 * Name of the root's child node whose children are the elos walked by retrieveAllElos.
	 */
	private String ELOSNODE = "elos";
	private String indexDir;
	/**
	 * Set by each getIndexWriter call and used by indexMetadata and closeIndex, so those two only
	 * work after getIndexWriter has opened it and before it is closed.
	 */
	private IndexWriter indexWriter = null;
	private String zalvavanServerURL;

	private RepositoryJcrImpl repository = null;
	/**
	 * Opened lazily by retrieveAllElos, then logged out and reset to null at the end of that call,
	 * so it is not kept between builds.
	 */
	private Session session;

	/**
	 * Only stores its arguments; neither the repository nor the index is touched until a method is
	 * called.
	 */
	public EloIndexer(RepositoryJcrImpl repository, String indexDir)
			throws IOException {
		
		this.repository = repository;
		this.indexDir = indexDir;

	}

	public void addEloToIndex(IELO eloToAdd) throws IOException {
		Document doc = documentifyElo(eloToAdd);

		// A new writer for each call; the finally closes it even when adding fails, so the next
		// writer can take the index lock.
		IndexWriter indexWriter = getIndexWriter();
		try {
			// Earlier documents with the same URI stay in place; updateEloInIndex is the call that
			// replaces them.
			indexWriter.addDocument(doc);

			// Merges the index down to one segment after this single change.
			indexWriter.optimize();
		} finally {
			indexWriter.close();
		}

	}

	public void updateEloInIndex(IELO eloToUpdate) throws IOException {
		Document doc = documentifyElo(eloToUpdate);

		IndexWriter indexWriter = getIndexWriter();
		// updateDocument deletes every document whose URI term equals this string exactly,
		// including all version documents from a rebuild, and then adds the one new document.
		Term idTerm = new Term("URI", eloToUpdate.getUri().toString());
		try {
			indexWriter.updateDocument(idTerm, doc);

			indexWriter.optimize();
		} finally {
			indexWriter.close();
		}
	}

	public void deleteEloFromIndex(String uri) throws IOException {
		IndexWriter indexWriter = getIndexWriter();
		// Exact, case-sensitive match on the URI field: every document of that elo, one per
		// version after a rebuild, is removed, and an unknown uri removes nothing.
		Term idTerm = new Term("URI", uri);
		try {
			indexWriter.deleteDocuments(idTerm);

			indexWriter.optimize();
		} finally {
			indexWriter.close();
		}
	}

	/**
	 * Builds one document with a stored field per metadata key, named by the key id in upper case,
	 * plus a combined contents field; unlike indexMetadata it takes whatever keys the metadata
	 * holds.
	 */
	private Document documentifyElo(IELO elo) {

		Document doc = new Document();
		IMetadata metadata = elo.getMetadata();

		Set<IMetadataKey> metadataKeys = metadata.getAllMetadataKeys();

		Field curField = null;
		String curKeyId = null;
		String curKeyValue = null;
		Field.Index curKeyTokenization = null;

		StringBuilder contentsBuilder = new StringBuilder();

		for (IMetadataKey curMetadataKey : metadataKeys) {
			curKeyId = curMetadataKey.getId().toUpperCase();
			// Keys marked TOKENIZED are run through the analyzer so single words match; all other
			// keys are indexed as one exact term.
			curKeyTokenization = (curMetadataKey.getMetadataTokenization() == MetadataTokenization.TOKENIZED) ? Field.Index.ANALYZED
					: Field.Index.NOT_ANALYZED;
			// A key with a null value container or value throws NullPointerException here, so the
			// calling method fails before it opens a writer.
			curKeyValue = metadata.getMetadataValueContainer(curMetadataKey)
					.getValue().toString();

			curField = new Field(
                    curKeyId,
                    curKeyValue,
                    Field.Store.YES,
                    curKeyTokenization);

			doc.add(curField);

			// Values are joined in the set's iteration order with a space after each, so values
			// "Intro" and "alice" give contents "Intro alice " with a trailing space.
			contentsBuilder.append(curKeyValue).append(" ");
		}

		// The catch-all analyzed field that SearchEngine queries when a query names no field.
		doc.add(new Field("contents", contentsBuilder.toString(), Field.Store.YES, Field.Index.ANALYZED));

		return doc;

	}

	/**
	 * Nothing is rebuilt when retrieveAllElos returns null, which happens when no session can be
	 * opened, or there is no elos node or it has no children.
	 */
	public void buildIndex(String user, String password) {
		Map<String, List<String>> elosToIndex = retrieveAllElos(user, password);
		if (elosToIndex != null) {
			rebuildIndexes(elosToIndex);
		}
	}

	/**
	 * Opens a fresh writer with the same StandardAnalyzer that SearchEngine parses with, and
	 * overwrites the field; the caller must close it, since only one writer can hold the index's
	 * write lock. LIMITED caps the number of terms indexed per field.
	 */
	private IndexWriter getIndexWriter() throws IOException {

		indexWriter = new IndexWriter(this.indexDir, new StandardAnalyzer(),
				IndexWriter.MaxFieldLength.LIMITED);
		return indexWriter;
	}

	/**
	 * Builds a document from a fixed set of keys, analyzed for TYPE, TITLE, AUTHOR and SUBJECT and
	 * indexed as exact terms for URI, VERSION, GRADELEVEL, FAMILYTAG and ISCURRENT, and adds it
	 * through the shared indexWriter.
	 */
	private void indexMetadata(IMetadata metadata, String version) {
		try {
			Document doc = new Document();

			doc.add(new Field(
                    "URI", 
                    metadata.getMetadataValueContainer(ELOMetadataKeys.URI.getKey()).getValue().toString(),
                    Field.Store.YES, 
                    Field.Index.NOT_ANALYZED));

			// These casts require String values; a missing key or a value of another type throws,
			// and the catch below drops only this version's document.
			doc.add(new Field(
                    "TYPE",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.TYPE.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.ANALYZED));

			doc.add(new Field(
                    "VERSION",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.VERSION.getKey()).getValue(),
                    Field.Store.YES, 
                    Field.Index.NOT_ANALYZED));

			doc.add(new Field(
                    "TITLE",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.TITLE.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.ANALYZED));

			doc.add(new Field(
                    "AUTHOR",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.AUTHOR.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.ANALYZED));

			doc.add(new Field(
                    "SUBJECT",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.SUBJECT.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.ANALYZED));

			doc.add(new Field(
                    "GRADELEVEL",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.GRADELEVEL.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED));

			doc.add(new Field(
                    "FAMILYTAG",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.FAMILYTAG.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED));

			doc.add(new Field(
                    "ISCURRENT",
                    (String) metadata.getMetadataValueContainer(ELOMetadataKeys.ISCURRENT.getKey()).getValue(),
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED));

			// The eight values after URI, joined by single spaces in a fixed order with no
			// trailing space; type "text" and version "1" start it as "text 1 ...".
			String contents = new StringBuilder(
                    metadata.getMetadataValueContainer(
                    		ELOMetadataKeys.TYPE.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.VERSION.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.TITLE.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.AUTHOR.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.SUBJECT.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.GRADELEVEL.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.FAMILYTAG.getKey()).getValue().toString())
                            .append(" ")
                            .append(metadata.getMetadataValueContainer(ELOMetadataKeys.ISCURRENT.getKey()).getValue().toString()).toString();

			doc.add(new Field("contents", contents, Field.Store.YES, Field.Index.ANALYZED));

			// Writes through the field, so this must run between getIndexWriter and closeIndex, as
			// rebuildIndexes arranges.
			indexWriter.addDocument(doc);

		} catch (Exception e) {
			// Failures are only printed, so a rebuild carries on past a version that cannot be
			// indexed and never rolls back for it.
			e.printStackTrace();
		}

	}

	/**
	 * Formats as year, two-digit month and day, an underscore, then hour, minute, second and
	 * millisecond without padding, in the default time zone; day 5 becomes "05" while hour 9 and
	 * minute 7 stay "9" and "7".
	 */
	private String convertDate(Date date) {
		String day;
		String month;
		String timeStr;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = new StringBuilder("0").append(day).toString();
		}

		// Calendar months count from 0, hence the +1 so that January becomes "01".
		month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = new StringBuilder("0").append(month).toString();
		}

		timeStr = String.valueOf(calendar.get(Calendar.YEAR))
				+ month
				+ day
				+ "_"
				+ String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ String.valueOf(calendar.get(Calendar.MINUTE))
				+ ":"
				+ String.valueOf(calendar.get(Calendar.SECOND))
				+ "."
				+ String.valueOf(calendar.get(Calendar.MILLISECOND));

		return timeStr;
	}

	/**
	 * Acts on the field, so it closes the writer from the last getIndexWriter call; closing
	 * commits the rebuild and frees the lock.
	 */
	private void closeIndex() throws CorruptIndexException, IOException {
		indexWriter.optimize();
		indexWriter.close();
	}

	/**
	 * Collects the version names of every elo node, skipping the first
	 * entry of each version history.
	 */
	private Map<String, List<String>> retrieveAllElos(String user,
			String password) {
		// Insertion order keeps the repository's child order, so rebuildIndexes walks the elos in
		// that order; keys are node names and values are version names.
		Map<String, List<String>> elosMap = new LinkedHashMap();
		try {
			if (session == null) {
				session = this.repository.getNewSession();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A session that cannot be opened returns null here, before the try whose finally logs
			// out, so no logout is attempted.
			return null;
		}

		try {
			Node parentNode = null;
			if (session.getRootNode().hasNode(this.ELOSNODE)) {
				parentNode = session.getRootNode().getNode(this.ELOSNODE);

				NodeIterator iterator = parentNode.getNodes();

				// Only a size of exactly zero stops here; JCR reports -1 when the size is unknown,
				// and the loop below then simply runs.
				if (iterator.getSize() == 0L) {
					return null;
				}

				Node eloNode = null;

				while (iterator.hasNext()) {
					eloNode = iterator.nextNode();
					VersionHistory verHistory = eloNode.getVersionHistory();
					VersionIterator versionIterator = verHistory.getAllVersions();
					versionIterator.skip(1L);
					List versionsList = new ArrayList();
					while (versionIterator.hasNext()) {
						Version version = versionIterator.nextVersion();
						version.getNodes();
						versionsList.add(version.getName());
					}

					// An elo with no versions beyond the skipped entry still gets an empty list,
					// so a rebuild deletes its documents and adds none.
					elosMap.put(eloNode.getName(), versionsList);
				}

				return elosMap;
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
			// A repository error partway through returns the elos collected so far, so a rebuild
			// covers only those.
			return elosMap;
		} finally {
			// Logout runs on every path, including the early return of null. The next build opens
			// a new session.
			session.logout();
			session = null;
		}
		// Reached only when the root has no elos node, so buildIndex does nothing.
		return null;
	}

	/**
	 * Indexes one document for every stored version of every elo, all through a single writer
	 * opened here and closed at the end. A rebuild that fails is rolled back, which keeps the index
	 * as it was and releases its lock.
	 */
	private void rebuildIndexes(Map<String, List<String>> retrievedMap) {
		// A separate repository object loads the versions, and the finally closes its session on
		// every path.
		RepositoryJcrImpl repositoryJcrImpl = new RepositoryJcrImpl();
		IndexWriter writer = null;
		try {
			// writer and the indexWriter field now refer to the same writer, which indexMetadata
			// and closeIndex use.
			writer = getIndexWriter();

			List<String> versionsList;

			Set<String> uriKeys = retrievedMap.keySet();
			String uriStr;
			for (Iterator key = uriKeys.iterator(); key.hasNext();) {
				uriStr = key.next().toString();
				// The versions of this elo indexed before are replaced, so none is indexed twice.
				indexWriter.deleteDocuments(new Term("URI", uriStr));
				versionsList = retrievedMap.get(uriStr);

				for (int i = 0; i < versionsList.size(); i++) {
					// A node name that is not a valid URI throws URISyntaxException, which ends
					// the whole loop and rolls the rebuild back.
					IELO<IMetadataKey> retrievedElo = repositoryJcrImpl
							.retrieveVersion(new URI(uriStr),
									versionsList.get(i));
					IMetadata<IMetadataKey> metadata = retrievedElo
							.getMetadata();
					// A version that fails to index is skipped inside indexMetadata and does not
					// trigger the rollback.
					indexMetadata(metadata, versionsList.get(i));
				}
			}

			// Commits and frees the lock; if this throws, writer is still set and the finally
			// rolls back.
			closeIndex();
			// Marks success, so the finally does not roll back a writer that is already closed.
			writer = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			repositoryJcrImpl.closeSession();
			try {
				if (writer != null) {
					writer.rollback();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
