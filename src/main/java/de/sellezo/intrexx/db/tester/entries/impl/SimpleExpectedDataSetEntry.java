package de.sellezo.intrexx.db.tester.entries.impl;

import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.ExpectedDataSetEntry;

import java.util.Map;

import org.dbunit.dataset.IDataSet;

/**
 * Plain ExpectedDataSetEntry.
 * 
 */
public class SimpleExpectedDataSetEntry implements ExpectedDataSetEntry {

    /** the data source */
    private final DataSourceEntry dataSourceEntry;

    /** the expected rows */
    private final IDataSet expectedDataSet;

    /** result table names and their queries */
    private final Map<String, String> tables;

    /**
     * Creates a new instance.
     *
     * @param dataSourceEntry the data source
     * @param expectedDataSet the expected rows
     * @param tables result table names and their queries
     */
    public SimpleExpectedDataSetEntry(DataSourceEntry dataSourceEntry, IDataSet expectedDataSet, Map<String, String> tables) {
        this.dataSourceEntry = dataSourceEntry;
        this.expectedDataSet = expectedDataSet;
        // The map is kept, not copied, so its order is the one the caller built; DataSetParser
        // passes a LinkedHashMap in the document order of the table elements.
        this.tables = tables;
    }

    /** {@inheritDoc} */
    @Override
    public DataSourceEntry getDataSourceEntry() {
        return dataSourceEntry;
    }

    /** {@inheritDoc} */
    @Override
    public IDataSet getExpectedDataSet() {
        return expectedDataSet;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getTables() {
        // Returns the map the constructor received, so changes made through it show in every later
        // call.
        return tables;
    }
}
