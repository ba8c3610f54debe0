package de.sellezo.intrexx.db.tester.entries;

import org.dbunit.dataset.IDataSet;

/**
 * A dataset that is clean-inserted into its data source before a test.
 * 
 */
public interface InitialDataSetEntry extends DataSourceUser {

    /**
     * The rows to insert.
     *
     * @return the dataset
     */
    IDataSet getDataSet();

    /**
     * Describes where the dataset comes from, for log messages.
     *
     * @return the description
     */
    String getDescription();
}
