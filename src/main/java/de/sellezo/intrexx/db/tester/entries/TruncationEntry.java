package de.sellezo.intrexx.db.tester.entries;

/**
 * A table whose rows are all deleted before a test.
 * 
 */
public interface TruncationEntry extends DataSourceUser {

    /**
     * The table to truncate.
     *
     * @return the table name
     */
    String getTableName();
}
