/*
 * Maps a record to a Term on the key field holding the record's key value, or to null when the
 * record has no entry for that field.
 */
package com.obrilor.luc.defines;

import com.obrilor.search.IndexableRecord;

import org.apache.lucene.index.Term;

public class DuplicateDetector
{
    private final String keyField;

    public DuplicateDetector(String keyField)
    {
        this.keyField = keyField;
    }

    public Term detect(IndexableRecord record)
    {
        String key = record.getFields().get(keyField);
        return key == null ? null : new Term(keyField, key);
    }
}
