/*
 * Acceptance check that each comma-separated query finds at least one document, failing on the
 * first query that finds none.
 */
package com.obrilor.luc.defines;

public class AtddTestor
{
    private final String[] queries;

    public AtddTestor(String queries)
    {
        this.queries = queries.split(",");
    }

    public void AtddTest(AbstractSearcher searcher) throws Exception
    {
        for (String query : queries)
        {
            String text = query.trim();
            // Blank entries, such as the one an empty setting splits into, are skipped.
            if (!text.isEmpty() && searcher.search(text, 1).isEmpty())
                throw new Exception("acceptance query finds nothing: " + text);
        }
    }
}
