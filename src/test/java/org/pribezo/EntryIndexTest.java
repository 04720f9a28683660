/*
 * Checks that EntryIndex keeps records in their input order through both getEntries and forEach.
 */
package org.pribezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.base.args.store.PageEntry;
import org.junit.jupiter.api.Test;

class EntryIndexTest {

    @Test
    void keepsEveryRecordInOrderAcrossTheirGroups() {
        PageEntry first = new PageEntry() {};
        PageEntry second = new PageEntry() {};
        // The records alternate first, second, first, so the two records for first share an equal
        // CacheKey while the record for second sits between them; grouping by entry must not move
        // it.
        List<CacheRecord> records = List.of(
                new CacheRecord(first, null, 0L, null, new byte[] {1}),
                new CacheRecord(second, null, 0L, null, new byte[] {2}),
                new CacheRecord(first, null, 0L, null, new byte[] {3}));
        EntryIndex index = new EntryIndex(0L, records);
        assertEquals(records, new ArrayList<>(index.getEntries()));
        List<CacheRecord> iterated = new ArrayList<>();
        index.forEach(iterated::add);
        assertEquals(records, iterated);
    }
}
