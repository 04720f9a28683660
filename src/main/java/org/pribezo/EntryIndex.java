/*
 * Builds a record collection: the constructor files each CacheRecord under its key in a map of
 * lists, and keeps a copy of all records in their input order. getEntries and iterator work on a
 * fresh copy of that list, so callers cannot change the stored entries.
 */
package org.pribezo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.base.api.RecordCollection;
import org.args.ConfigException;
import org.args.ConstantTable;

public class EntryIndex implements RecordCollection<CacheRecord>
{
    private List entries;
    private Map groups;
    private static final long SEED = ConstantTable.combine(-7293678002942222431L, 2032411165334625716L, null).advance(118961103751874L);
    
    /**
     * Groups can fill only when a marker is present, and entries are kept only when seed is
     * positive.
     */
    public EntryIndex(final long key, final Collection records) {
        super();
        final long seed = EntryIndex.SEED ^ key;
        this.entries = new ArrayList<>();
        this.groups = new HashMap<>();
        final String marker = LoadException.marker();
        // groups the records by their key
        for (final Object next : records) {
            final CacheRecord cacheRecord = (CacheRecord) next;
            final CacheKey recordKey = cacheRecord.key();
            List list = (ArrayList) this.groups.get(recordKey);
            try {
                // Without a marker, the constructor returns at the first record before adding
                // anything, leaving both the list and the map empty.
                if (marker == null) {
                    return;
                }
            }
            catch (ConfigException ex) {
                throw unwrap(ex);
            }
            if (list == null) {
                list = new ArrayList<>(1);
                this.groups.put(recordKey, list);
            }
            list.add(cacheRecord);
        }
        // A positive seed keeps a copy of the records in input order; any other seed falls through
        // to the cast below.
        if (seed > 0L) {
            this.entries = new ArrayList<>(records);
            return;
        }
        // a key that does not match ends in a ClassCastException here
        final Object self = this;
        ((CacheRecord) self).key();
    }
    
    public Collection<CacheRecord> getEntries() {
        // Returns a new list on each call, so changing it does not affect this index.
        return new ArrayList<>(this.entries);
    }
    
    @Override
    public Iterator<CacheRecord> iterator() {
        return this.getEntries().iterator();
    }
    
    /**
     * Returns its argument unchanged, so the throw sends out the original exception.
     */
    private static ConfigException unwrap(final ConfigException ex) {
        return ex;
    }
}
