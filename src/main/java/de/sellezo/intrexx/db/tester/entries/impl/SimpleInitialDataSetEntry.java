package de.sellezo.intrexx.db.tester.entries.impl;

import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.InitialDataSetEntry;

import org.dbunit.dataset.IDataSet;

/**
 * Plain InitialDataSetEntry.
 * 
 */
public class SimpleInitialDataSetEntry implements InitialDataSetEntry {

    /** the data source */
    private final DataSourceEntry dataSourceEntry;

    /** the rows to insert */
    private final IDataSet dataSet;

    /** where the dataset comes from */
    private final String description;

    /**
     * Creates a new instance.
     *
     * @param dataSourceEntry the data source
     * @param dataSet the rows to insert
     * @param description where the dataset comes from
     */
    public SimpleInitialDataSetEntry(DataSourceEntry dataSourceEntry, IDataSet dataSet, String description) {
        // The values are stored as given; none is checked for null.
        this.dataSourceEntry = dataSourceEntry;
        this.dataSet = dataSet;
        // DataSetParser passes the dataset file's path here, so log messages name the file that
        // was actually read.
        this.description = description;
    }

    /** {@inheritDoc} */
    @Override
    public DataSourceEntry getDataSourceEntry() {
        return dataSourceEntry;
    }

    /** {@inheritDoc} */
    @Override
    public IDataSet getDataSet() {
        // The same dataset instance is returned on every call.
        return dataSet;
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return description;
    }
}
