package de.sellezo.intrexx.db.tester.entries;

/**
 * Names a data source and the DbUnit datatype factory its connection uses.
 * 
 */
public interface DataSourceEntry {

    /**
     * The data source name: a connection name or a Spring bean name.
     *
     * @return the data source name
     */
    String getDataSourceName();

    /**
     * The class name of the DbUnit IDataTypeFactory for this data source.
     *
     * @return the datatype factory class name
     */
    String getDataTypeFactoryName();
}
