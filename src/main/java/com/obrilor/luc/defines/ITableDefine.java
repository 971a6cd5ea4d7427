/*
 * Contract for the table definition shared by the indexing and search code.
 */
package com.obrilor.luc.defines;

import com.obrilor.search.IndexableRecord;
import com.obrilor.search.utils.ConfigReader;

import java.io.File;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public interface ITableDefine
{
    /**
     * Created once, when the interface is first initialized, from the file named by the
     * index.config system property or else index.properties; setting the property later has no
     * effect.
     */
    ITableDefine instance = new ConfigTableDefine(new ConfigReader(new File(System.getProperty("index.config", "index.properties"))));

    ConfigReader getIndexConfig();

    AbstractSearcher newAbstractSearcher(IndexReader reader);

    AtddTestor newAtddTestor();

    DuplicateDetector getDetector();

    Analyzer getAnalyzer();

    Document toDocument(IndexableRecord record);
}
