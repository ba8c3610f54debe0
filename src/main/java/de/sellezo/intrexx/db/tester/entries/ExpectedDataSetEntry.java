package de.sellezo.intrexx.db.tester.entries;

import java.util.Map;

import org.dbunit.dataset.IDataSet;

/**
 * A dataset that checkExpectations compares with query results of its data source.
 * 
 */
public interface ExpectedDataSetEntry extends DataSourceUser {

    /**
     * The expected rows.
     *
     * @return the dataset
     */
    IDataSet getExpectedDataSet();

    /**
     * Maps each result table name to the SQL query whose rows form the actual table.
     *
     * @return the tables and their queries
     */
    Map<String, String> getTables();
}
