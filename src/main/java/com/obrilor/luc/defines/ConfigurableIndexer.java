/*
 * Writes records into two Lucene indexes, one on a disk directory and one on a RAM directory,
 * using the table's analyzer and document mapping. Without a detector, every record is added to
 * disk. With a detector, records lacking a key are added to the RAM index, while keyed records are
 * deleted from disk and inserted or replaced in RAM, so the newest copy of a key lives only in
 * RAM. Both writers commit once, after the whole iterator is consumed.
 */
package com.obrilor.luc.defines;

import com.obrilor.search.IndexableRecord;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

public class ConfigurableIndexer
{
    private final ITableDefine table;
    private final IndexWriter diskWriter;
    private final IndexWriter ramWriter;

    public ConfigurableIndexer(Directory diskDir, Directory ramDir, ITableDefine table) throws IOException
    {
        this.table = table;
        diskWriter = new IndexWriter(diskDir, new IndexWriterConfig(Version.LUCENE_4_10_4, table.getAnalyzer()));
        ramWriter = new IndexWriter(ramDir, new IndexWriterConfig(Version.LUCENE_4_10_4, table.getAnalyzer()));
    }

    public void index(Iterator<IndexableRecord> records, DuplicateDetector detector) throws IOException
    {
        while (records.hasNext())
        {
            IndexableRecord record = records.next();
            Document doc = table.toDocument(record);
            Term term = detector == null ? null : detector.detect(record);
            if (detector == null)
                diskWriter.addDocument(doc);
            else if (term == null)
                ramWriter.addDocument(doc);
            else
            {
                diskWriter.deleteDocuments(term);
                ramWriter.updateDocument(term, doc);
            }
        }
        diskWriter.commit();
        ramWriter.commit();
    }

    /**
     * The finally block closes the RAM writer even when closing the disk writer throws.
     */
    public void close() throws IOException
    {
        try
        {
            diskWriter.close();
        }
        finally
        {
            ramWriter.close();
        }
    }
}
