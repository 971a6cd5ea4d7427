/*
 * Keeps one process-wide Lucene index behind a singleton that is built when the class loads, from
 * the configured index path. rotateIndex builds a fresh index in a new timestamped subdirectory,
 * opens a searcher over it and then swaps it in, while updateIndex adds records to the current
 * index and reopens its searcher. Readers and whole index entries that get replaced are not closed
 * at once but queued. A background thread closes each one about three seconds later, so searches
 * still running on the old searcher can finish.
 */
package com.obrilor.luc.defines;

import com.obrilor.search.IndexableRecord;
import com.obrilor.search.utils.ConfigReader;
import com.obrilor.search.utils.FileBasedLock;
import com.obrilor.search.utils.LogHelper;
import com.obrilor.search.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.IOUtils;

public class ChannledIndexProxy
{
    LogHelper log = new LogHelper("indexProxy");
    static {
        if(ChannledIndexProxy.instance==null){
            try {
                instance = new ChannledIndexProxy(ITableDefine.instance.getIndexConfig());
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.log.error(e,"can not instance MediaIndexableFS");
                throw new RuntimeException(e);
            }
        }
    }
    public static ChannledIndexProxy getInstance(){
        return instance;
    }
    /**
     * FIFO of readers and entries waiting to be closed; queuedAt rises along the queue, so the
     * head is always the oldest entry.
     */
    final LinkedBlockingQueue<CloseableReader> toClose = new LinkedBlockingQueue<CloseableReader>();
    Thread closeOldIndexThread = new Thread(){
        @Override
        public void run()
        {
            // Only the head is examined each pass, once every 100 ms, so later entries wait behind
            // it even if several are due; entries with no target are dropped without a close.
            while(true){
                CloseableReader entry = toClose.peek();
                if(entry !=null && entry.reader ==null){
                    toClose.poll();
                }else if(entry !=null){
                    long elapsed = System.currentTimeMillis()-entry.queuedAt;
                    // An entry queued at t and polled at t+3050 ms gives elapsed 3050, so it is
                    // closed; at t+2900 it stays at the head until the next pass.
                    if(elapsed>=3000){ //延时3秒关闭
                        toClose.poll();//删除掉这个close计划
                        try {
                            entry.close();
                            log.debug("close with timeout %s, remain to close %s",elapsed,toClose.size());
                        } catch (Exception e) {
                            log.error(e,"when close old indexReader %s", entry.reader);
                            e.printStackTrace();
                        }
                    }
                }
                try{Thread.sleep(100);}catch(InterruptedException e){e.printStackTrace();}
            }
        }
    };

    private boolean canServiceNow = false;
    private static ChannledIndexProxy instance;
    private final File indexPathDir;
    /**
     * One complete index generation: its on-disk and in-memory directories, the indexer that
     * writes them, and the reader and searcher currently opened over them.
     */
    public final class IndexEntry
    {
        IndexReader multiReader;
        AbstractSearcher   searcher;
        final ConfigurableIndexer indexer;
        final Directory diskDir,ramDir;
        final File indexPathDir;
        public IndexEntry(File indexPathDir) throws Exception
        {
            this.indexPathDir = indexPathDir;
            // Creates the directory if it is missing and checks its permissions before opening it.
            diskDir = reinitSystem(indexPathDir);
            log.info("re-index  to index directory %s",indexPathDir);
            ramDir = new RAMDirectory();
            indexer = new ConfigurableIndexer(diskDir,ramDir, ITableDefine.instance);
        }
        void indexAll(Iterator<IndexableRecord> it) throws Exception
        {
            // A full build passes a null detector, whereas updateIndex passes ITableDefine's
            // detector.
            indexer.index(it,null);
            log.info("index OK");
            multiReader = getMMapDirectryReader(indexPathDir,ramDir);
            searcher    = ITableDefine.instance.newAbstractSearcher(multiReader);
            // Warm-up runs before the entry is swapped in by rotateIndex, so the first real
            // queries do not hit a cold searcher.
            warmUp();
        }

        private void warmUp()
        {
            try
            {
                ITableDefine.instance.newAtddTestor().AtddTest(searcher);
            }
            catch (Exception e)
            {
                // Warm-up failures are only printed, so a failing test never stops a rotation.
                e.printStackTrace();
            }
        }

        void closeReader(IndexReader reader)
        {
            toClose.add(new CloseableReader(reader));
        }

        public void closeSequece()
        {
            toClose.add(new CloseableReader(this));
        }
        /**
         * Closes the reader, indexer, disk directory and RAM directory in that order; each close
         * has its own try block, so one failure does not skip the rest.
         */
        private  void closeDirect()
        {
            if(multiReader != null)
            {
                try
                {
                    multiReader.close();
                }
                catch (IOException e)
                {
                    log.error(e, "when close indexReader %s", multiReader);
                    e.printStackTrace();
                }
            }
            try
            {
                indexer.close();
            }
            catch (IOException e)
            {
                log.error(e, "when close indexer %s", indexer);
                e.printStackTrace();
            }
            try
            {
                diskDir.close();
            }
            catch (IOException e)
            {
                log.error(e, "when close dir %s", diskDir);
                e.printStackTrace();
            }
            try
            {
                ramDir.close();
            }
            catch (IOException e)
            {
                log.error(e, "when close dir %s", ramDir);
                e.printStackTrace();
            }
        }
        /**
         * The new reader and searcher are published before the old reader is queued, so a caller
         * still holding the old searcher has about three seconds to finish with it.
         */
        public void updateSearcher() throws Exception
        {
            IndexReader oldReader = multiReader;
            multiReader = getMMapDirectryReader(indexPathDir, ramDir);
            searcher    = ITableDefine.instance.newAbstractSearcher(multiReader);
            closeReader(oldReader);
        }

    }
    /**
     * Combines a memory-mapped view of the on-disk index with the RAM index; a listener closes the
     * MMapDirectory when its reader closes.
     */
    private IndexReader getMMapDirectryReader(File mmapDir, Directory ramDir) throws IOException
    {
        Directory mmDir    = new MMapDirectory(mmapDir);
        DirectoryReader mmReader  = DirectoryReader.open(mmDir);
        mmReader.addReaderClosedListener(new IndexReader.ReaderClosedListener()
        {
            public void onClose(IndexReader reader)
            {
                IOUtils.closeWhileHandlingException(mmDir);
            }
        });
        DirectoryReader ramReader = null;
        try
        {
            ramReader = DirectoryReader.open(ramDir );
        }
        finally
        {
            // If the RAM reader cannot be opened, the mmap reader is closed here, which also
            // releases its directory through the listener, and the exception propagates.
            if (ramReader == null)
                mmReader.close();
        }
        // With this varargs constructor Lucene's MultiReader closes both sub-readers when it is
        // closed.
        return new MultiReader(mmReader,ramReader);
    }
    private IndexEntry ie;
    FileBasedLock indexDirectoryLock;
    /**
     * The default path is "/indexes". The directory is locked before its contents are deleted, so
     * files left by earlier runs are cleared only once this process holds the lock.
     */
    private ChannledIndexProxy(ConfigReader reader) throws IOException
    {
        this.indexPathDir = new File(reader.getValue("indexPath", "/indexes"));
        if (!indexPathDir.exists())
        {
            if (indexPathDir.mkdirs() == false)
                throw new IOException("can not mkdir:" + indexPathDir.getAbsolutePath());
        }
        else
        {
            if (indexPathDir.isDirectory() == false)
                throw new IOException("must be dir:" + indexPathDir.getAbsolutePath());
        }
        indexDirectoryLock = FileBasedLock.tryLockDirAndGetTheLockObject(indexPathDir);
        delFilesInDir(indexPathDir);
        closeOldIndexThread.start();
    }
    private void delFilesInDir(File indexPathDir)
    {
        File[] files = indexPathDir.listFiles();
        // listFiles returns null on an I/O error; in that case nothing is deleted.
        if(files==null)
            return;
        for(File f : files)
            Misc.del(f);
    }
    /**
     * The name has millisecond precision and the loop retries until the name is unused; the
     * directory itself is created later by reinitSystem.
     */
    protected File getNewIndexDirectory() throws IOException
    {
        File idxDir;
        do{
            idxDir = new File(indexPathDir,new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss.SSS").format(System.currentTimeMillis())+".vlssIdx");
        }while(idxDir.exists());
        return idxDir;
    }

    /**
     * Requires a prior successful rotateIndex, because it uses the current entry ie.
     */
    public void updateIndex(Iterator<IndexableRecord> iterator) throws Exception
    {
        ie.indexer.index(iterator, ITableDefine.instance.getDetector());
        ie.updateSearcher();
    }

    public void rotateIndex(Iterator<IndexableRecord> iterator) throws Exception
    {
        File idxDir = getNewIndexDirectory();
        // The new entry is built and fully indexed before the current one is touched, so searches
        // keep using the old index throughout.
        IndexEntry e = new IndexEntry(idxDir);
        try
        {
            e.indexAll(iterator);
        }
        catch (Exception ex)
        {
            // On failure the partial entry is closed and its directory deleted, and ie stays
            // unchanged.
            e.closeDirect();
            Misc.del(idxDir);
            throw ex;
        }
        if(ie != null)
            ie.closeSequece();
        log.info("switch index dir! from %s to %s",ie==null?"null":ie.diskDir,e.diskDir);
        ie = e;
        // Set only after the first successful rotation.
        this.canServiceNow = true;
    }
    public Directory reinitSystem(File indexPathDir) throws IOException
    {
        if (!indexPathDir.exists())
        {
            indexPathDir.mkdirs();
        }
        else
        {
            if (indexPathDir.isDirectory() == false)
                throw new IOException("invalid dir, should be dir, but it's a regular file: " + indexPathDir.getAbsolutePath());
        }
        // Reading, writing and directory traversal are all required, matching the 'drwx' message.
        if (indexPathDir.canWrite() == false || indexPathDir.canRead() == false || indexPathDir.canExecute() == false)
            throw new IOException("dir privileges should be 'drwx'");
        return FSDirectory.open(indexPathDir);
    }
    /**
     * Returns null until the first rotation has installed an entry.
     */
    public AbstractSearcher getSearcher(){return ie!=null && ie.searcher!=null ? ie.searcher : null;}
    public boolean isCanServiceNow(){return canServiceNow;}
    public void setCanServiceNow(boolean can){canServiceNow=can;}
    class CloseableReader{
        final long queuedAt = System.currentTimeMillis();
        /**
         * Either an IndexReader or an IndexEntry; close() handles each type and does nothing for
         * null or any other type.
         */
        final Object reader;
        CloseableReader(Object r){
            reader = r;
        }
        public void close() throws IOException{
            if(reader != null){
                if(reader instanceof IndexReader){
                    ((IndexReader)reader).close();
                }else if(reader instanceof IndexEntry){
                    ((IndexEntry)reader).closeDirect();
                }
            }
        }
    };
}
