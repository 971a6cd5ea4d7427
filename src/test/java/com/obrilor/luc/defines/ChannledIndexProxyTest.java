/*
 * Exercises the ChannledIndexProxy singleton against a temporary root. The test methods run in
 * name order because they share the singleton's state and each builds on the last. Class setup
 * writes a config naming that root and two acceptance queries. It then points the index.config
 * property at that config before any test reaches the proxy or ITableDefine.instance, which read
 * it only once. The tests expect startup to wipe and lock the root, rotation to swap in a new
 * index, updates to replace keyed records, the acceptance check to name the failing query, and
 * reinitSystem to reject a plain file.
 */
package com.obrilor.luc.defines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrilor.search.IndexableRecord;
import com.obrilor.search.utils.FileBasedLock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.store.AlreadyClosedException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannledIndexProxyTest
{
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    static File root;

    @BeforeClass
    public static void pointProxyAtTemporaryRoot() throws IOException
    {
        root = new File(tmp.getRoot(), "idx");
        // The leftover subdirectory lets the first test check that the proxy clears the root on
        // start.
        assertTrue(new File(root, "left/over").mkdirs());
        File config = tmp.newFile("index.properties");
        Files.write(config.toPath(), Arrays.asList("indexPath=" + root, "atddQueries=apple,nothingmatches"));
        System.setProperty("index.config", config.getPath());
    }

    static IndexableRecord record(String id, String name)
    {
        final Map<String, String> fields = new HashMap<String, String>();
        fields.put("id", id);
        fields.put("name", name);
        return new IndexableRecord()
        {
            public Map<String, String> getFields()
            {
                return fields;
            }
        };
    }

    static List<String> ids(AbstractSearcher searcher, String text) throws Exception
    {
        List<String> ids = new ArrayList<String>();
        for (Document doc : searcher.search(text, 10))
            ids.add(doc.get("id"));
        // Sorting makes the comparisons independent of hit score order.
        Collections.sort(ids);
        return ids;
    }

    static ChannledIndexProxy proxy()
    {
        return ChannledIndexProxy.getInstance();
    }

    @Test
    public void a_startWipesTheRootAndLocksIt() throws Exception
    {
        assertNull(proxy().getSearcher());
        assertArrayEquals(new String[0], root.list());
        assertFalse(proxy().isCanServiceNow());
        try
        {
            // A second lock attempt from this JVM hits OverlappingFileLockException inside
            // FileBasedLock, which surfaces as an IOException.
            FileBasedLock.tryLockDirAndGetTheLockObject(root);
            fail("the root is locked by the proxy");
        }
        catch (IOException expected)
        {
        }
        assertTrue(new File(root.getPath() + ".lock").exists());
    }

    @Test
    public void b_rotationServesOnlyItsOwnRecordsAndClosesTheReplacedEntryLater() throws Exception
    {
        proxy().rotateIndex(Arrays.asList(record("1", "red apple"), record("2", "green apple")).iterator());
        assertTrue(proxy().isCanServiceNow());
        AbstractSearcher replaced = proxy().getSearcher();
        assertEquals(Arrays.asList("1", "2"), ids(replaced, "apple"));
        proxy().rotateIndex(Arrays.asList(record("3", "yellow banana")).iterator());
        // The second rotation replaces the index rather than extending it, so the apple records
        // from the first batch are gone.
        assertEquals(Arrays.asList(), ids(proxy().getSearcher(), "apple"));
        assertEquals(Arrays.asList("3"), ids(proxy().getSearcher(), "banana"));
        String[] dirs = root.list();
        assertEquals(2, dirs.length);
        assertTrue(dirs[0].endsWith(".vlssIdx") && dirs[1].endsWith(".vlssIdx"));
        // The replaced searcher still answers right after rotation. It is expected to be closed
        // only after a delay, which is checked after sleeping four seconds.
        assertEquals(Arrays.asList("1", "2"), ids(replaced, "apple"));
        Thread.sleep(4000);
        try
        {
            replaced.search("apple", 10);
            fail("the replaced entry's reader should be closed by now");
        }
        catch (AlreadyClosedException expected)
        {
        }
        try
        {
            // A null name is expected to throw IllegalArgumentException, since Lucene fields
            // reject null values. The directory count afterwards shows the failed rotation left no
            // extra directory behind.
            proxy().rotateIndex(Arrays.asList(record("4", null)).iterator());
            fail("a record without a name can not be indexed");
        }
        catch (IllegalArgumentException expected)
        {
        }
        assertEquals(2, root.list().length);
    }

    @Test
    public void c_updateReplacesChangedRecordsInBothPartsAndAddsNewOnes() throws Exception
    {
        proxy().rotateIndex(Arrays.asList(record("1", "red apple"), record("2", "yellow banana")).iterator());
        // The assertions expect record 2's banana text to vanish and record 3 to appear. This
        // matches ConfigurableIndexer deleting keyed records from disk and inserting or replacing
        // them in RAM.
        proxy().updateIndex(Arrays.asList(record("2", "ripe apple"), record("3", "baked pear")).iterator());
        assertEquals(Arrays.asList(), ids(proxy().getSearcher(), "banana"));
        assertEquals(Arrays.asList("1", "2"), ids(proxy().getSearcher(), "apple"));
        assertEquals(Arrays.asList("3"), ids(proxy().getSearcher(), "pear"));
        // A second update of the same key replaces the RAM copy, so record 2 drops out of the
        // apple results.
        proxy().updateIndex(Arrays.asList(record("2", "sour cherry")).iterator());
        assertEquals(Arrays.asList("1"), ids(proxy().getSearcher(), "apple"));
        assertEquals(Arrays.asList("2"), ids(proxy().getSearcher(), "cherry"));
    }

    @Test
    public void d_failingWarmUpNamesTheQueryAndTheIndexStillServes() throws Exception
    {
        proxy().rotateIndex(Arrays.asList(record("1", "red apple")).iterator());
        // The query syntax "id:1" searches the untokenized key field instead of the default name
        // field.
        assertEquals(Arrays.asList("1"), ids(proxy().getSearcher(), "id:1"));
        try
        {
            // "apple" from the configured list finds record 1, so the failure must come from
            // "nothingmatches", and the message must end with that query.
            ITableDefine.instance.newAtddTestor().AtddTest(proxy().getSearcher());
            fail("nothingmatches finds nothing");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().endsWith(": nothingmatches"));
        }
    }

    @Test(expected = IOException.class)
    public void e_reinitSystemRefusesARegularFile() throws Exception
    {
        proxy().reinitSystem(tmp.newFile("plain"));
    }
}
