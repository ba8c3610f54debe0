package de.sellezo.intrexx.db.tester.entries.impl;

import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;

/**
 * Plain DataSourceEntry holding its two names.
 * 
 */
public class SimpleDataSourceEntry implements DataSourceEntry {

    /** the data source name */
    private final String dataSourceName;

    /** the datatype factory class name */
    private final String dataTypeFactoryName;

    /**
     * Creates a new instance.
     *
     * @param dataSourceName the data source name
     * @param dataTypeFactoryName the datatype factory class name
     */
    public SimpleDataSourceEntry(String dataSourceName, String dataTypeFactoryName) {
        // Both names are stored as given, with no check for null or empty; DataSetParser fills in
        // "default" and the DbUnit default factory when a dataset names none.
        this.dataSourceName = dataSourceName;
        this.dataTypeFactoryName = dataTypeFactoryName;
    }

    /** {@inheritDoc} */
    @Override
    public String getDataSourceName() {
        return dataSourceName;
    }

    /** {@inheritDoc} */
    @Override
    public String getDataTypeFactoryName() {
        return dataTypeFactoryName;
    }
}
