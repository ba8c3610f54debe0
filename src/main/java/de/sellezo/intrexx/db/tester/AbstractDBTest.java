package de.sellezo.intrexx.db.tester;

import de.sellezo.intrexx.db.tester.annotations.AnnotationProcessor;
import de.sellezo.intrexx.db.tester.annotations.DatabaseConnection;
import de.sellezo.intrexx.db.tester.annotations.ExpectedDataSets;
import de.sellezo.intrexx.db.tester.annotations.InitialDataSets;
import de.sellezo.intrexx.db.tester.annotations.SpringContext;
import de.sellezo.intrexx.db.tester.annotations.Truncations;
import de.sellezo.intrexx.db.tester.entries.DataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.DataSourceUser;
import de.sellezo.intrexx.db.tester.entries.ExpectedDataSetEntry;
import de.sellezo.intrexx.db.tester.entries.InitialDataSetEntry;
import de.sellezo.intrexx.db.tester.entries.TruncationEntry;
import de.sellezo.intrexx.db.tester.entries.impl.SimpleDataSourceEntry;
import de.sellezo.intrexx.db.tester.entries.impl.SimpleTruncationEntry;
import de.sellezo.intrexx.db.tester.parser.DataSetParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dbunit.Assertion;
import org.dbunit.database.AmbiguousTableNameException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseDataSourceConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.operation.DatabaseOperation;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Abstract base class for database test integrating DbUnit and
 * initializing databases from the spring application context.
 * 
 */
public abstract class AbstractDBTest
{
    /**
     * Names the system property holding the tests' source folder; checkSettings fails when it is
     * not set, and the working directory and dataset files are resolved below it.
     */
    public static final String SRCFOLDER_SYSPROP = "qs.dbt.srcfolder";
    
    
    /**
     * static collection of annotation processors. 
     */
    protected static Collection<AnnotationProcessor> annotationProcessors =
        new ArrayList<AnnotationProcessor>();

    /** hook for annotation processors for subclasses */
    protected static void initAnnotationProcessors() {
        // Runs once, from the static initializer, so the processor is added a single time per
        // class load and not once per test.
        annotationProcessors.add(new DatabaseConnectionFromFileProcessor());
    }

    /** The DBUnit datatype factory property */
    protected final static String PROPERTY_DATATYPE_FACTORY =
        "http://www.dbunit.org/properties/datatypeFactory";
    
    /** Logger */
    private static final Log log = LogFactory.getLog(AbstractDBTest.class);

    /** Pattern used to parse truncations. */
    private static final Pattern TRUNCATION_PATTERN =
        Pattern.compile("([:_A-Za-z][-.:_A-Za-z0-9]*)(?:\\[(.+)\\])?\\:(\\w+)");

    /** the JUnit test name */
    @Rule
    public TestName testName = new TestName();
    
    /**
     * Keyed by data source name; entries are added lazily by initConnections, and
     * initAnnotatedConnections or an annotation processor may replace the whole map.
     */
    private Map<String, IDatabaseConnection> connections;
    
    /**
     * Stays null unless a SpringContext annotation is found on the method or the class;
     * initConnections then adds nothing.
     */
    private ApplicationContext context;

    /** dataset parser */
    private DataSetParser dataSetParser;
    
    /** the expected datasets */
    private Collection<ExpectedDataSetEntry> expectedDataSets =
        new ArrayList<ExpectedDataSetEntry>();
    
    /** the initial datasets */
    private Collection<InitialDataSetEntry> initialDataSets =
        new ArrayList<InitialDataSetEntry>();

    /** the truncation entries */
    private Collection<TruncationEntry> truncationEntries =
        new ArrayList<TruncationEntry>();
    
    static {
        // Processors are registered before any test instance exists, so setUp can run them
        // straight away.
        initAnnotationProcessors();
    }
    
    /**
     * Creates a new instance.
     */
    public AbstractDBTest(){
        // Each test instance starts with its own empty map; tearDown closes everything in it.
        connections = new HashMap<String, IDatabaseConnection>();
    }
    
    /**
     * Return an unmodifiable map of connections.
     *
     * @return  the map of connections.
     */
    public Map<String, IDatabaseConnection> getConnections(){
        return Collections.unmodifiableMap(connections);
    }
    
    /**
     * Set the connections.
     *
     * @param connections The connections to set
     */
    public void setConnections(Map<String, IDatabaseConnection> connections){
        this.connections = connections;
    }
    
    /**
     * Set up this test and prepare it for execution.
     * 
     * @throws Exception
     *             if a required setting is not correct.
     */
    @Before
    public void setUp() throws Exception{
        // Must come first: the working directory below depends on the source folder property being
        // valid.
        checkSettings();
        
        dataSetParser = new DataSetParser(getWorkingDirectory());
        
        // The context is read before connections are created, because initConnections looks data
        // sources up as beans in it.
        initContext();
        // A class-level DatabaseConnection replaces the connection map, so it has to run before
        // processors and lazy connections add to or replace it.
        initAnnotatedConnections();
        
        Method method = getTestMethod();
        
        // Processors may replace the connection map as well, for example with a single "default"
        // connection.
        for(AnnotationProcessor annotationProcessor : annotationProcessors) {
            annotationProcessor.process(this, method);
        }
        
        Truncations truncationsAnnotation =
            method.getAnnotation(Truncations.class);
        if(truncationsAnnotation != null) {
            for(String truncationDescription : truncationsAnnotation.value()) {
                // Format is datasource, an optional bracketed datatype factory, a colon and a
                // table name, e.g. "ds:PERSON" or "ds[Factory]:PERSON".
                Matcher matcher = TRUNCATION_PATTERN.matcher(truncationDescription);
                if(!matcher.matches()) {
                    // A malformed entry is logged and skipped; the test still runs.
                    log.error("Illegal truncation description: " + truncationDescription + "; format is datasourceName:tableName.");
                } else {
                    String dataSourceName = matcher.group(1);
                    // When present, this group holds the class name between the square brackets.
                    String dataTypeFactoryName = matcher.group(2);
                    if(dataTypeFactoryName == null) {
                        dataTypeFactoryName = DataSetParser.DEFAULT_DATATYPE_FACTORY;
                    }
                    DataSourceEntry dataSourceEntry = new SimpleDataSourceEntry(dataSourceName, dataTypeFactoryName);

                    String tableName = matcher.group(3);
                    TruncationEntry truncationEntry = new SimpleTruncationEntry(dataSourceEntry, tableName);
                    truncationEntries.add(truncationEntry);
                    log.debug("Found truncation " + truncationEntry.getDataSourceEntry().getDataSourceName() + ":" + truncationEntry.getTableName());
                }
            }
        } else {
            log.debug("No truncations configured; continuing happily.");
        }
        
        InitialDataSets initialDataSetsAnnotation = method.getAnnotation(InitialDataSets.class);
        if (initialDataSetsAnnotation != null) {
            for(String definition : initialDataSetsAnnotation.value()) {
                initialDataSets.add(parseInitialDataSet(definition));
            }
        }
        
        ExpectedDataSets expectedDataSetsAnnotation = method.getAnnotation(ExpectedDataSets.class);
        if (expectedDataSetsAnnotation != null) {
            for(String definition : expectedDataSetsAnnotation.value()) {
                expectedDataSets.add(dataSetParser.parseExpectedDataSet(definition));
            }
         }
            
        // Connections for truncations, initial and expected datasets are opened before any data is
        // touched; an existing connection with the same name is reused and its factory setting is
        // left unchanged.
        initConnections(truncationEntries);
        initConnections(initialDataSets);
        initConnections(expectedDataSets);
        
        // Truncations run before inserts so that the inserted rows are not deleted again.
        performTruncations();
        insertInitialDatasets();
    }

    /**
     * Performs the truncations configured via the Truncations Annotation.
     * 
     * @throws AmbiguousTableNameException if there are two identically names tables in different schemas
     * @throws Exception if an error occurs during the table cleanup. 
     */
    protected void performTruncations() throws AmbiguousTableNameException, Exception {
        for(TruncationEntry truncationEntry : truncationEntries) {

            // An empty table under the given name is enough for DELETE_ALL, which removes every
            // row of the named table.
            ITable tableToTruncate = new DefaultTable(truncationEntry.getTableName());
            DefaultDataSet truncationDataSet = new DefaultDataSet();
            truncationDataSet.addTable(tableToTruncate);
            
            // Null when the data source was never connected, for example when there is no Spring
            // context; execute then fails and the error is rethrown below.
            IDatabaseConnection connection = connections.get(truncationEntry.getDataSourceEntry().getDataSourceName());
            try {
                log.debug("DELETE ALL from table " + tableToTruncate);
                
                DatabaseOperation.DELETE_ALL.execute(connection, truncationDataSet);
                // Committed per table, so tables already truncated stay empty even if a later one
                // fails.
                connection.getConnection().commit();
                
            } catch(Exception e) {
                log.error("Encountered error on DELETE_ALL of " + truncationEntry, e);
                // leave transaction as it is by rethrowing
                throw e;
            }
        }
    }
    
    /**
     * Inserts the initial datasets
     * @throws Exception
     */
    protected void insertInitialDatasets() throws Exception {
        for (InitialDataSetEntry initialEntry : initialDataSets) {
            IDatabaseConnection connection =
                connections.get(initialEntry.getDataSourceEntry().getDataSourceName());
            assert connection != null : "Connection '"
                        + initialEntry.getDataSourceEntry().getDataSourceName()
                        + "' not configured.";
            IDataSet initialDataSet = initialEntry.getDataSet();
            // tables listed as "datasource:table" in tablesWithIdentity get
            // IDENTITY_INSERT switched on before the data is inserted
            try {
                log.debug("CLEAN_INSERTing into " + initialEntry.getDataSourceEntry().getDataSourceName() + " ...");
                
                Method method = this.getClass().getMethod(testName.getMethodName());
                InitialDataSets initialDataSetsAnnotation = method.getAnnotation(InitialDataSets.class);
                String dataSourceName = initialEntry.getDataSourceEntry().getDataSourceName();
                
                // Only the first element is checked; if it is empty, all the other identity
                // entries are ignored as well.
                if (initialDataSetsAnnotation != null && initialDataSetsAnnotation.tablesWithIdentity()[0].length() >0){
                    String[] tablesWithIdentity = initialDataSetsAnnotation.tablesWithIdentity();
                    for(int i=0; i<tablesWithIdentity.length; i++){
                        String dsWithTab = tablesWithIdentity[i];
                        // Each entry must contain a colon, or the index 1 below throws and the
                        // insert fails.
                        String dsName = dsWithTab.split(":")[0];
                        String tabName = dsWithTab.split(":")[1];
                        if(dataSourceName.equals(dsName) && tabName != null && !tabName.isEmpty()) {
                            log.debug("Turn off IDENTITY_INSERT frm " + dsWithTab.replace(":", ".") + " ...");
                            // Runs on the same connection as the insert so that the setting
                            // applies to it.
                            try (Statement statement = connection.getConnection().createStatement()) {
                                statement.execute("SET IDENTITY_INSERT " + tabName + " ON");
                            }
                        }
                    }
                } 
                // CLEAN_INSERT deletes the rows of every table in the dataset before inserting it.
                DatabaseOperation.CLEAN_INSERT.execute(connection, initialDataSet);
                // Annotation-based connections have auto-commit off, so an explicit commit is
                // needed for the data to be visible.
                if(!connection.getConnection().getAutoCommit()) {
                    connection.getConnection().commit();
                }
            } catch (Exception e) {
                log.error("Encountered error on CLEAN_INSERT of " + initialEntry.getDescription(), e);
                // leave transaction as it is by rethrowing
                throw e;
            }
        }
    }
    
    /**
     * Tear down this test by closing all connections and the Spring context.
     */
    @After
    public void tearDown() {
        // Close failures are logged and the loop goes on, so one bad connection does not keep the
        // others open.
        for (IDatabaseConnection connection : connections.values()) {
            try {
                connection.close();
            } catch (Exception e) {
               log.error("Could not close connection; continuing happily.");
            }
        }
        // The context is created anew for each test, so it is closed with the test's connections.
        if (context instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) context).close();
        }
    }
    
    /**
     * Check all expectations by checking the actual tables against
     * the expected values of the tables in the expectation datasets.
     * 
     * @throws Exception
     *             if an expectation is violated.
     */
    protected void checkExpectations() throws Exception {
        log.debug("Checking expectations of test " + testName.getMethodName() + " ...");
        
        for (ExpectedDataSetEntry expectedEntry : expectedDataSets) {
            IDataSet expectedDataSet = expectedEntry.getExpectedDataSet();
            
            IDatabaseConnection connection =
                connections.get(expectedEntry.getDataSourceEntry().getDataSourceName());
            assert connection != null: "connection " + expectedEntry.getDataSourceEntry().getDataSourceName() + " is null.";
            
            DefaultDataSet actualDataSet = new DefaultDataSet();
            // Each entry maps a result table name to the SQL query whose rows form the actual
            // table.
            for(Map.Entry<String, String> tableEntry : expectedEntry.getTables().entrySet()) {
                ITable table = connection.createQueryTable(tableEntry.getKey(), tableEntry.getValue());
                
                actualDataSet.addTable(table);
            }

            Assertion.assertEquals(expectedDataSet, actualDataSet);
        }
    }
    
    /**
     * Check the settings of this test.
     * 
     * @throws Exception
     *             if a required setting is not correct.
     */
    protected void checkSettings() throws Exception {
        // The "UNDEF" default is how a missing property is told apart from a set one.
        if ("UNDEF".equals(System.getProperty(AbstractDBTest.SRCFOLDER_SYSPROP, "UNDEF"))) {
            throw new Exception("System property " + AbstractDBTest.SRCFOLDER_SYSPROP + " not defined!");
        } else if (!getTestsSourceFolder().isDirectory()) {
            throw new IOException("This is not a directory: " + getTestsSourceFolder().getCanonicalPath());
        }
    }

    protected ApplicationContext getContext() {
        if( context == null) {
            throw new RuntimeException("No Sir! You have to initialize the Spring context before using it (e.g. by providing a @SpringContext annotation on your test).");
        }
        return context;
    }

    /**
     * Return the Method object of this
     * test's test method
     *
     * @return  Method instance.
     */
    protected Method getTestMethod()
        throws NoSuchMethodException{
        // Only public methods without parameters are found; any other test method throws
        // NoSuchMethodException.
        return getClass().getMethod(testName.getMethodName());
    }

    /**
     * This test's source folder.
     * 
     * @return the folder named by the source folder system property.
     */
    protected File getTestsSourceFolder() {
        return new File(System.getProperty(SRCFOLDER_SYSPROP));
    }
    
    /**
     * Return the test working dir, derived from the path of the
     * class's package.
     * 
     * The test working dir is <tt>$SRCDIR/&lt;package&gt;</tt>.
     * If package is null the working dir is <tt>$SRCDIR</tt>.
     * 
     * @return The test working dir.
     */
    File getWorkingDirectory() {
        Package pack = getClass().getPackage();
        
        // The package name is turned into a path, e.g. com.x.tests becomes com/x/tests on a '/'
        // system.
        char sep = System.getProperty("file.separator").charAt(0);
        String folder;
        if(pack != null) {
            folder = pack.getName().replace('.', sep);
        } else{
            folder = "";
        }
        
        return new File(getTestsSourceFolder(), folder);
    }

    /**
     * Initialize the DB connection configured by an annotation
     * on the test class.
     * @throws Exception
     */
    private void initAnnotatedConnections() throws Exception {
        DatabaseConnection annotation = 
            getClass().getAnnotation(DatabaseConnection.class);
        if (annotation == null) {
            return;
        }
        
        // Loads the driver class so that DriverManager can find it.
        Class.forName(annotation.driverClass());
        Connection connection =  DriverManager.getConnection(
                                    annotation.url(),
                                    annotation.user(),
                                    annotation.password()   
                                );

        // Auto-commit is off, so data written through this connection needs an explicit commit.
        connection.setAutoCommit(false);

        org.dbunit.database.DatabaseConnection dbUnitConnection =
            new org.dbunit.database.DatabaseConnection(connection);
                
        Map<String, IDatabaseConnection> newConnections =
            new HashMap<String, IDatabaseConnection>();
        // This map replaces any connections gathered so far.
        newConnections.put(annotation.name(), dbUnitConnection);
        
        setConnections(newConnections);
    }

    /**
     * Initialize the connections.
     * @param entries   the datasource user entries.
     * @throws Exception
     */
    private void initConnections(Iterable<? extends DataSourceUser> entries) throws Exception {
        // Without a Spring context no data sources can be looked up, so unknown names keep no
        // connection.
        if(context == null) {
            return;
        }
            
        for(DataSourceUser user : entries) {
            DataSourceEntry entry = user.getDataSourceEntry();
            
            String dataSourceName = entry.getDataSourceName();
            // Only the first entry using a data source decides its datatype factory; later entries
            // with a different factory are ignored.
            if(!connections.containsKey(dataSourceName)) {
                DataSource dataSource = (DataSource) context.getBean(dataSourceName);
                IDatabaseConnection connection = new DatabaseDataSourceConnection(dataSource);
                DatabaseConfig config = connection.getConfig();
                IDataTypeFactory factory =
                    (IDataTypeFactory) Class.forName(
                        entry.getDataTypeFactoryName()).newInstance();
                config.setProperty(PROPERTY_DATATYPE_FACTORY, factory);
                connection.getConnection().setAutoCommit(false);
                
                connections.put(dataSourceName, connection);
            }
        }
    }

    /**
     * Initialize the Spring application context
     *
     * @throws Exception
     */
    private void initContext() throws Exception {
        
        Method method = this.getClass().getMethod(testName.getMethodName());
        SpringContext springContextAnnotation =
            method.getAnnotation(SpringContext.class);
        if (springContextAnnotation != null) {
            log.debug("Reading context-configuration from test-method "
                + getClass().getSimpleName() + "." + testName.getMethodName() + "()");
            
        } else {
            // A method-level annotation takes precedence over the class-level one.
            springContextAnnotation = getClass().getAnnotation(SpringContext.class);
            if(springContextAnnotation != null) {
                log.debug("Reading context-configuration from class " + getClass().getSimpleName());
            }
        }
        
        if (springContextAnnotation != null) {
            this.context = new FileSystemXmlApplicationContext(springContextAnnotation.value());
        }
    }
    
    /**
     * Parse one initial dataset from its XML file, return the parsed representation.
     *
     * @param definition the dataset name, relative to the working directory and without ".xml"
     * @return the parsed dataset
     * @throws Exception if an exception occurs
     */
    private InitialDataSetEntry parseInitialDataSet(String definition) throws Exception {
        File definitionFile = new File(getWorkingDirectory(), definition + ".xml");
        // Checked here so that a missing dataset fails with its full path.
        if(!definitionFile.exists()) {
            throw new FileNotFoundException("Initial dataset: " + definitionFile.getCanonicalPath());
        }
        
        return dataSetParser.parseInitialDataSet(definitionFile);
    }
}
