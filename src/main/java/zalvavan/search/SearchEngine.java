/*
 * Answers query strings against the Lucene index that EloIndexer writes and turns each hit into a
 * SearchResult of URI, version and score. search picks a route from the first field named in the
 * query. Names in Tokenized go through QueryParser with the StandardAnalyzer, and any other field
 * becomes an exact TermQuery. Both routes ask the shared searcher for up to maxDoc hits, so every
 * matching document comes back, and each hit is also printed to standard output.
 */
package zalvavan.search;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

import zalvavan.api.search.ISearchResult;
import zalvavan.elo.RepositoryJcrImpl;

/**
 * The searcher is static and opened in the constructor. It sees the index as it was then, and each
 * new instance replaces it for all instances and closes the one it replaced.
 */
public class SearchEngine {
	
	/**
	 * Compared case-sensitively with the query's field, so "title:x" is not routed here and
	 * becomes an exact term search on a field named "title"; "contents" is lower case to match the
	 * field EloIndexer writes.
	 */
	private static enum Tokenized {TYPE, TITLE, AUTHOR, SUBJECT, DATE, contents};
	private static String DEFAULT_FIELD = "contents";
	private RepositoryJcrImpl repositoryJcrImpl;
	private  String indexPath = null;
	private static Searcher indexSearcher = null;
	private QueryParser queryParser = null;
	private Analyzer analyzer = null;

	public SearchEngine(String path) throws CorruptIndexException, IOException {
		this.repositoryJcrImpl = new RepositoryJcrImpl();
		this.indexPath = path;
		Searcher previousSearcher = indexSearcher;
		indexSearcher = new IndexSearcher(this.indexPath);
		if (previousSearcher != null) {
			previousSearcher.close();
		}
		this.analyzer = new StandardAnalyzer();
	}
	
	/**
	 * An exception while hits are being collected returns the results gathered so far; an
	 * exception earlier gives an empty list.
	 */
	public List<ISearchResult> search(String queryStr) {
		List<ISearchResult> eloResults = new ArrayList();
		 TopDocs results = null;
		 ScoreDoc[] hits = null;
		 String field;
		 boolean fieldIsTokenized = false;
		try {
			
			field = takeFirstField(queryStr);
			
			// check if field is a tokenized field
			for (Tokenized token : Tokenized.values()) {
				if(token.name().equals(field)) {
					fieldIsTokenized = true;
					break;
				}
			}
			
			// tokenized search for tokenized fields, term search otherwise
			if(fieldIsTokenized) {
				 results = searchTokenized(queryStr);
			} else {
				// Only the first colon separates the field, so "URI:a:b" looks for "a:b".
				String[] parts = queryStr.split(":", 2);
				// takeFirstField returns a field other than contents only when the query has a
				// colon with text after it, so parts always has two elements here.
				results = searchUntokenized(parts[0], parts[1]);
			}
			
			// Either search helper returns null after an IllegalArgumentException, and that
			// becomes an empty list.
			if(results == null) {
				  return eloResults;
			  }
			 
			  System.out.println("Results found: " + results.totalHits);
			  System.out.format("%1$-25s, %2$-5s, %3$-20s", "URI OF ELO", "VER.", field);
			  System.out.println();
			  System.out.println("*******************************************************");

			  
			  //retrieving the matched eLos one by one 
			  hits = results.scoreDocs;
		      // Hits arrive in descending score order, so the returned list is ranked.
		      for (ScoreDoc hit : hits) {
		        Document doc = indexSearcher.doc(hit.doc);
		        System.out.println(doc);
		        System.out.format("%1$-25s, %2$-5s, %3$-10s", doc.get("URI"), doc.get("VERSION"), doc.get(field));
		        System.out.println();
   
    		    // The Lucene hit score is the relevance.
    		    eloResults.add(new SearchResult(new URI(doc.get("URI")), doc.get("VERSION"), hit.score));
		      }
			  
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return eloResults;
	}
	
	private TopDocs searchTokenized(String queryString) throws ParseException, IOException {
		// A new parser for each call; terms without a field prefix search contents, and the
		// analyzer lowercases and splits them as was done at index time.
		QueryParser queryParser = new QueryParser(DEFAULT_FIELD, analyzer);
		Query query = queryParser.parse(queryString);

		try {
			// maxDoc counts every document slot, so no match is cut off.
			return indexSearcher.search(query, indexSearcher.maxDoc());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private TopDocs searchUntokenized(String field, String queryString) throws ParseException, IOException {
		
		// Not analyzed, so the value must equal the indexed term exactly, case included;
		// "ISCURRENT:true" matches only a stored "true".
		Term term = new Term(field, queryString);
		Query query = new TermQuery(term);
		
		try {
			return indexSearcher.search(query, indexSearcher.maxDoc());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	
	/*
	 *  Returns the first field of a query, or "contents" if the query names no field
	 */
	private static String takeFirstField(String queryStr) {
		// Splits on every colon; a trailing colon yields no second element, so "TITLE:" counts as
		// naming no field.
		String[] field = queryStr.split(":");
		if(field.length < 2) {
			return DEFAULT_FIELD;
		} else {
			return field[0];
		}
	}
	
	private class SearchedElo {
		private String uri = null;
		private String version = null;
		
		public SearchedElo() {}
		
		public void setUri(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}
	}
}
