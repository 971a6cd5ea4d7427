/*
 * A record supplies its fields as a map from field name to string value.
 */
package com.obrilor.search;

import java.util.Map;

public interface IndexableRecord
{
    Map<String, String> getFields();
}
