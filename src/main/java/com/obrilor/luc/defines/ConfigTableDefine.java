/*
 * Reads the key field and search field names from the config, defaulting to "id" and "name", and
 * turns records into Lucene documents. The searchers, acceptance testors and duplicate detector it
 * builds all share those names and one StandardAnalyzer. The key field is indexed untokenized, so
 * the detector's Term on it matches a document exactly for deletes and updates.
 */
package com.obrilor.luc.defines;

import com.obrilor.search.IndexableRecord;
import com.obrilor.search.utils.ConfigReader;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class ConfigTableDefine implements ITableDefine
{
    private final ConfigReader config;
    private final String keyField;
    private final String searchField;
    private final Analyzer analyzer = new StandardAnalyzer();
    private final DuplicateDetector detector;

    public ConfigTableDefine(ConfigReader config)
    {
        this.config = config;
        keyField = config.getValue("keyField", "id");
        searchField = config.getValue("searchField", "name");
        detector = new DuplicateDetector(keyField);
    }

    public ConfigReader getIndexConfig()
    {
        return config;
    }

    public AbstractSearcher newAbstractSearcher(IndexReader reader)
    {
        return new AbstractSearcher(reader)
        {
            @Override
            protected Query toQuery(String text) throws ParseException
            {
                // A fresh parser is built for each query. Unqualified terms go to searchField,
                // while "field:value" syntax, as in "id:1", targets other fields.
                return new QueryParser(searchField, analyzer).parse(text);
            }
        };
    }

    public AtddTestor newAtddTestor()
    {
        // An absent atddQueries setting gives an empty string, which yields no checks.
        return new AtddTestor(config.getValue("atddQueries", ""));
    }

    public DuplicateDetector getDetector()
    {
        return detector;
    }

    public Analyzer getAnalyzer()
    {
        return analyzer;
    }

    public Document toDocument(IndexableRecord record)
    {
        Document doc = new Document();
        for (Map.Entry<String, String> field : record.getFields().entrySet())
        {
            // Lucene Field constructors reject a null value with IllegalArgumentException, so a
            // record with a null field value fails here.
            if (field.getKey().equals(keyField))
                doc.add(new StringField(field.getKey(), field.getValue(), Field.Store.YES));
            else
                doc.add(new TextField(field.getKey(), field.getValue(), Field.Store.YES));
        }
        return doc;
    }
}
