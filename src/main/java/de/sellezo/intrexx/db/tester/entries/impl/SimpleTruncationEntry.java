package de.sellezo.intrexx.db.tester.entries.impl;

import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.TruncationEntry;

/**
 * Plain TruncationEntry.
 * 
 */
public class SimpleTruncationEntry implements TruncationEntry {

    /** the data source */
    private final DataSourceEntry dataSourceEntry;

    /** the table to truncate */
    private final String tableName;

    /**
     * Creates a new instance.
     *
     * @param dataSourceEntry the data source
     * @param tableName the table to truncate
     */
    public SimpleTruncationEntry(DataSourceEntry dataSourceEntry, String tableName) {
        // The data source and table name are stored as given, unchecked and without trimming or
        // change of case.
        this.dataSourceEntry = dataSourceEntry;
        this.tableName = tableName;
    }

    /** {@inheritDoc} */
    @Override
    public DataSourceEntry getDataSourceEntry() {
        return dataSourceEntry;
    }

    /** {@inheritDoc} */
    @Override
    public String getTableName() {
        // A null table name passed to the constructor comes back here unchanged.
        return tableName;
    }
}
