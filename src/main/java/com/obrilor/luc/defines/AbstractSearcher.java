/*
 * Runs a text query against one IndexReader. Subclasses turn the text into a Lucene Query, and
 * search returns the stored documents of the top n hits in score order.
 */
package com.obrilor.luc.defines;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;

public abstract class AbstractSearcher
{
    protected final IndexSearcher searcher;

    public AbstractSearcher(IndexReader reader)
    {
        searcher = new IndexSearcher(reader);
    }

    protected abstract Query toQuery(String text) throws Exception;

    /**
     * Returns an empty list when nothing matches; exceptions from toQuery, such as parse errors,
     * reach the caller.
     */
    public List<Document> search(String text, int n) throws Exception
    {
        List<Document> docs = new ArrayList<Document>();
        for (ScoreDoc hit : searcher.search(toQuery(text), n).scoreDocs)
            docs.add(searcher.doc(hit.doc));
        return docs;
    }
}
