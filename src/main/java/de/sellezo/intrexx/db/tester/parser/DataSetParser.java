package de.sellezo.intrexx.db.tester.parser;

import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.ExpectedDataSetEntry;
import de.sellezo.intrexx.db.tester.entries.InitialDataSetEntry;
import de.sellezo.intrexx.db.tester.entries.impl.SimpleDataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.impl.SimpleExpectedDataSetEntry;
import de.sellezo.intrexx.db.tester.entries.impl.SimpleInitialDataSetEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.datatype.DefaultDataTypeFactory;
import org.dbunit.dataset.xml.XmlDataSet;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses initial and expected datasets. Both are DbUnit XML datasets whose root element may name
 * the data source ("dataSource", default "default") and the datatype factory ("dataTypeFactory");
 * each table of an expected dataset names the query ("query") whose rows form the actual table.
 * 
 */
public class DataSetParser {

    /** The datatype factory used when a dataset or truncation names none. */
    public static final String DEFAULT_DATATYPE_FACTORY = DefaultDataTypeFactory.class.getName();

    /** The data source used when a dataset names none. */
    private static final String DEFAULT_DATA_SOURCE = "default";

    /** the folder expected datasets are resolved in */
    private final File workingDirectory;

    /**
     * Creates a new instance.
     *
     * @param workingDirectory the folder expected datasets are resolved in
     */
    public DataSetParser(File workingDirectory) {
        // Only parseExpectedDataSet resolves names against this folder; parseInitialDataSet takes
        // a ready File.
        this.workingDirectory = workingDirectory;
    }

    /**
     * Parse an initial dataset.
     *
     * @param file the dataset file
     * @return the parsed dataset, described by its file's path
     * @throws Exception if the file cannot be read
     */
    public InitialDataSetEntry parseInitialDataSet(File file) throws Exception {
        // The file is read twice: as DOM for the root's attributes, and by DbUnit's XmlDataSet for
        // the rows.
        Element root = readRoot(file);
        return new SimpleInitialDataSetEntry(parseDataSourceEntry(root), readDataSet(file), file.getPath());
    }

    /**
     * Parse an expected dataset.
     *
     * @param definition the dataset name, relative to the working directory and without ".xml"
     * @return the parsed dataset with its tables' queries
     * @throws Exception if the file is missing or cannot be read
     */
    public ExpectedDataSetEntry parseExpectedDataSet(String definition) throws Exception {
        // Example: workingDirectory "src/x" and definition "persons-expected" give
        // src/x/persons-expected.xml.
        File file = new File(workingDirectory, definition + ".xml");
        // Checked first so the failure names the file's full path instead of coming out of the XML
        // parser.
        if(!file.exists()) {
            throw new FileNotFoundException("Expected dataset: " + file.getCanonicalPath());
        }
        Element root = readRoot(file);
        // LinkedHashMap keeps the tables in document order; a repeated table name keeps its first
        // position but takes the last query.
        Map<String, String> tables = new LinkedHashMap<String, String>();
        // getElementsByTagName finds table elements at any depth, not only direct children of the
        // root.
        NodeList tableElements = root.getElementsByTagName("table");
        for(int i = 0; i < tableElements.getLength(); i++) {
            Element table = (Element) tableElements.item(i);
            // A table without a query attribute maps to the empty string, as DOM getAttribute
            // returns for absent attributes.
            tables.put(table.getAttribute("name"), table.getAttribute("query"));
        }
        return new SimpleExpectedDataSetEntry(parseDataSourceEntry(root), readDataSet(file), tables);
    }

    /**
     * Read the data source and datatype factory from the root element.
     *
     * @param root the dataset's root element
     * @return the data source entry, with the defaults for absent attributes
     */
    private DataSourceEntry parseDataSourceEntry(Element root) {
        // hasAttribute is needed because getAttribute would yield the empty string and replace the
        // default; an attribute present but empty stays empty.
        String dataSourceName = root.hasAttribute("dataSource") ? root.getAttribute("dataSource") : DEFAULT_DATA_SOURCE;
        String dataTypeFactoryName = root.hasAttribute("dataTypeFactory") ? root.getAttribute("dataTypeFactory") : DEFAULT_DATATYPE_FACTORY;
        return new SimpleDataSourceEntry(dataSourceName, dataTypeFactoryName);
    }

    /**
     * Read the root element of a dataset file.
     *
     * @param file the dataset file
     * @return the root element
     * @throws Exception if the file cannot be parsed
     */
    private Element readRoot(File file) throws Exception {
        // A new factory per call with its default settings: not namespace aware and not
        // validating.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * Read the rows of a dataset file with DbUnit.
     *
     * @param file the dataset file
     * @return the dataset
     * @throws Exception if the file cannot be read
     */
    private IDataSet readDataSet(File file) throws Exception {
        // Closed in finally even when XmlDataSet fails; XmlDataSet caches all rows while
        // constructed, so the dataset stays usable after the close.
        InputStream in = new FileInputStream(file);
        try {
            return new XmlDataSet(in);
        } finally {
            in.close();
        }
    }
}
