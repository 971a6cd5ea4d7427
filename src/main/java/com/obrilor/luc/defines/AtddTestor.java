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
            if (query.trim().isEmpty())
                continue;
            if (searcher.search(query.trim(), 1).isEmpty())
                throw new Exception("acceptance query finds nothing: " + query.trim());
        }
    }
}
