/*
 * Builds three records, rotates them into a fresh index through the proxy singleton and searches
 * for "apple". It then updates record 3, adds record 4 and searches again, printing the id and
 * name of each hit.
 */
import com.obrilor.luc.defines.ChannledIndexProxy;
import com.obrilor.search.IndexableRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

public class Example
{
    /**
     * Wraps an id and a name in an IndexableRecord backed by a two-entry map. The key names match
     * the defaults ConfigTableDefine falls back to: "id" as the key field and "name" as the search
     * field.
     */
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

    public static void main(String[] args) throws Exception
    {
        ChannledIndexProxy proxy = ChannledIndexProxy.getInstance();
        proxy.rotateIndex(Arrays.asList(record("1", "red apple"), record("2", "green apple"), record("3", "yellow banana")).iterator());
        System.out.println("search 'apple':");
        for (Document doc : proxy.getSearcher().search("apple", 10))
            System.out.println("    " + doc.get("id") + " " + doc.get("name"));
        proxy.updateIndex(Arrays.asList(record("3", "ripe apple"), record("4", "baked apple")).iterator());
        System.out.println("updated 3 to 'ripe apple', added 4 'baked apple'; search 'apple':");
        for (Document doc : proxy.getSearcher().search("apple", 10))
            System.out.println("    " + doc.get("id") + " " + doc.get("name"));
        // The update replaced record 3's banana text, so this count is expected to be zero.
        System.out.println("search 'banana' finds " + proxy.getSearcher().search("banana", 10).size());
        System.out.println("can service now: " + proxy.isCanServiceNow());
        System.exit(0);
    }
}
