package com.obrilor.search.utils;

import java.io.File;

public class Misc
{
    /**
     * Deletes a file or directory tree depth first, since a directory must be empty before it can
     * be deleted; failures are logged, not thrown.
     */
    public static void del(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                del(child);
        }
        if (!file.delete())
            LogHelper.log.info("can not delete %s", file.getAbsolutePath());
    }
}
