package de.sellezo.intrexx.db.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.sellezo.intrexx.db.tester.annotations.InitialDataSets;
import de.sellezo.intrexx.db.tester.annotations.SpringContext;
import de.sellezo.intrexx.db.tester.annotations.Truncations;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.dbunit.database.DatabaseDataSourceConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.ext.h2.H2DataTypeFactory;
import org.junit.Test;

/**
 * Data sources from the Spring context, truncations and initial datasets.
 * 
 */
@SpringContext("src/test/resources/context.xml")
public class SpringContextTest extends AbstractDBTest {

    /**
     * Puts a row into PET before each test, for the truncations to delete.
     *
     * @throws Exception if the row cannot be written
     */
    public SpringContextTest() throws Exception {
        // JUnit builds a new instance per test method, so this runs before each test's setUp;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes.
        Connection connection = DriverManager.getConnection(
            "jdbc:h2:mem:spring;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/test/resources/schema.sql'");
        // MERGE on key ID keeps exactly one row with ID 1, however many tests ran before.
        Fixtures.execute(connection, "MERGE INTO PET KEY (ID) VALUES (?, ?)", 1, "Rex");
        connection.close();
    }

    /**
     * The dataset's data source is the bean of the class's context, with the dataset's factory,
     * and its rows are committed.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("spring-persons")
    public void dataSetsUseContextBeans() throws Exception {
        IDatabaseConnection connection = getConnections().get("dataSource");
        // DefaultDataTypeFactory would fail this check, so the dataset's named factory was applied
        // to the connection.
        assertTrue(connection.getConfig().getProperty(PROPERTY_DATATYPE_FACTORY) instanceof H2DataTypeFactory);

        DataSource dataSource = (DataSource) getContext().getBean("dataSource");
        // A separate DbUnit connection on the bean counts the rows, so they are visible outside
        // the insert's connection, that is, committed.
        assertEquals(2, new DatabaseDataSourceConnection(dataSource).getRowCount("PERSON"));
    }

    /**
     * A context on the method wins over the class's.
     */
    @Test
    @SpringContext("src/test/resources/batch-context.xml")
    public void methodContextWinsOverClassContext() {
        // The bean looked for is one that batch-context.xml defines.
        assertTrue(getContext().containsBean("jobRegistry"));
    }

    /**
     * Truncations empty their tables before the initial datasets go in; a malformed one is
     * skipped.
     *
     * @throws Exception on failure
     */
    @Test
    @Truncations({"dataSource:PET", "dataSource:PERSON", "PET"})
    @InitialDataSets("spring-persons")
    public void truncationsRunBeforeInserts() throws Exception {
        // The constructor's PET row is gone; had PERSON been truncated after the insert, the next
        // count would be zero. The entry "PET" has no data source prefix and is skipped without
        // failing setUp.
        assertEquals(0, getConnections().get("dataSource").getRowCount("PET"));
        assertEquals(2, getConnections().get("dataSource").getRowCount("PERSON"));
    }

    /**
     * A truncation's bracketed factory is the connection's factory.
     *
     * @throws Exception on failure
     */
    @Test
    @Truncations("dataSource[org.dbunit.ext.h2.H2DataTypeFactory]:PET")
    public void truncationPassesOnItsFactory() throws Exception {
        IDatabaseConnection connection = getConnections().get("dataSource");
        // Zero rows show the bracketed factory was split off, leaving PET as the table name.
        assertEquals(0, connection.getRowCount("PET"));
        assertTrue(connection.getConfig().getProperty(PROPERTY_DATATYPE_FACTORY) instanceof H2DataTypeFactory);
    }
}
