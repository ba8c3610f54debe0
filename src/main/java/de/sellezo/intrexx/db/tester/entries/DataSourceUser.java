package de.sellezo.intrexx.db.tester.entries;

/**
 * Something that works on a data source, such as a truncation or a dataset.
 * 
 */
public interface DataSourceUser {

    /**
     * The data source this entry works on.
     *
     * @return the data source entry
     */
    DataSourceEntry getDataSourceEntry();
}
