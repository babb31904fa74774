/*
 * Indexes numeric keys under lowercased string field values in Lucene and looks them up again by
 * query. The index is kept on disk when the configured path is an existing directory, and in
 * memory otherwise. A single instance is built at class load and shares its directory and analyzer
 * across calls. Each write opens its own writer and closes it before returning, and each search
 * opens a fresh reader, so a search sees every write that completed before it.
 */
package com.ai.bayes.server.search;

import com.ai.util.resource.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class LuceneSearch {

	private static final Log m_log = LogFactory.getLog(LuceneSearch.class);
	
	StandardAnalyzer analyzer ;
	Directory directory;
	IndexWriterConfig indexWriterConfig ;

	private static boolean init=false;
	
	/**
	 * When opening the disk directory fails, init stays false, so every getInstance call throws.
	 */
	private LuceneSearch(){
		String luceneDirectoryIndex = Config.getInstance().getLuceneDirectoryIndex();
		if(luceneDirectoryIndex!= null && new File(luceneDirectoryIndex).isDirectory() ){
			m_log.info("Start lucene engine width disk: " + luceneDirectoryIndex);
			try {
				directory = FSDirectory.open(new File(luceneDirectoryIndex));
			} catch (IOException e) {
				m_log.error(e.getLocalizedMessage());
				e.printStackTrace();
				return;
			}
		}else{
			m_log.info("Start lucene engine in RAM mode");
			directory = new RAMDirectory();
		}
		
		analyzer  = new StandardAnalyzer(Version.LUCENE_40);
		indexWriterConfig= new IndexWriterConfig(Version.LUCENE_40, analyzer);
		init=true;
	}
	
	/**
	 * Static fields initialise in textual order: init is set to false first, then this constructor
	 * sets it to true; declaring init below this line would reset it.
	 */
	private static LuceneSearch instance = new LuceneSearch();
	public static LuceneSearch getInstance(){
		if(!init) throw new RuntimeException("Lucene engine not properly initialised");
		return instance;
	}
	
	public void addEntries(Long key, String[] fields, String[] content) throws Exception{
		
		m_log.debug("addEntries: " + key +", "  +  Arrays.toString(fields) +", "  +  Arrays.toString(content));

		// Fields and content pair up by index; key must also be non-null because LongField unboxes
		// it to a long.
		if(fields == null || content == null || fields.length != content.length) throw new Exception("input not correct");
		
		IndexWriter indexWriter = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_40, analyzer));
		try {
			Document doc = new Document();
			
			for(int i=0;i<fields.length; i++){
				m_log.debug("add search entry: " +  fields[i].toLowerCase() + ", " + content[i].toLowerCase() );
				// StringField indexes the whole lowercased value as one untokenised term and also
				// stores it.
				doc.add(new StringField(fields[i].toLowerCase(), content[i].toLowerCase(), Field.Store.YES));
			}
			// The key is stored so getKeysForField can read it back from each hit as a string and
			// parse it.
			doc.add(new LongField("key", key, Field.Store.YES));
			
			indexWriter.addDocument(doc);
			indexWriter.commit();
		} finally {
			indexWriter.close();
		}
	}
	
	public List<Long> getKeysForField(String field, String querystr, int hitsPerPage) {
		
		// querystr is dereferenced here, before the try, so a null query throws instead of
		// returning an empty list.
		m_log.debug("getKeysForField: " + field +", "  +  querystr.toLowerCase() +", "  +  hitsPerPage);
		
		
		ArrayList<Long> list = new ArrayList<Long>();
		
		try {
			Query query = new QueryParser(Version.LUCENE_40, field, analyzer).parse(querystr);
			IndexReader indexReader = DirectoryReader.open(directory); 
			IndexSearcher indexSearcher = new IndexSearcher(indexReader);
			
	 	    // At most hitsPerPage documents are kept, best score first: with 10 and 25 matching
	 	    // documents, 10 keys are returned.
	 	    TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
	        indexSearcher.search(query, collector);
	        ScoreDoc[] hits = collector.topDocs().scoreDocs;
	        
	        m_log.debug("Found [" + hits.length + "] hits for search string[" + querystr + "]" );
	        for(int i=0;i<hits.length;++i){
		        Document doc = indexSearcher.doc(hits[i].doc);
		        m_log.debug("Found entry(" + (i+1) + ") for " + doc.get(field) );
		        m_log.debug("Found key: " + doc.get("key") );
		        list.add(Long.valueOf(doc.get("key")));
	        }
	        indexReader.close();
		} catch (Exception e) {
			m_log.error("Error in search " + e.getLocalizedMessage());
		}
		return list;
	}
	
	public void removeEntryThatStartsWith(String field, String content) throws Exception{
		
		m_log.debug("removeEntryThatStartsWith: " + field +", "  +  content) ;
		
		// Documents matching the parsed query on field are deleted, and the deletion is visible to
		// readers opened after the writer closes.
		Query q = new QueryParser(Version.LUCENE_40, field, analyzer).parse(content);
		IndexWriter w =  new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_40, analyzer));		
		w.deleteDocuments(q);
		w.close();
	}

}
