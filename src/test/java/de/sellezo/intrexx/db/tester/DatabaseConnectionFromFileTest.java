package de.sellezo.intrexx.db.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.sellezo.intrexx.db.tester.annotations.DatabaseConnectionFromFile;
import de.sellezo.intrexx.db.tester.annotations.ExpectedDataSets;
import de.sellezo.intrexx.db.tester.annotations.InitialDataSets;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;

import org.junit.Test;

/**
 * The connection "default" from a properties file, initial and expected datasets.
 * 
 */
@DatabaseConnectionFromFile(filename = "h2.properties")
public class DatabaseConnectionFromFileTest extends AbstractDBTest {

    /**
     * The datasets go in and come back through the file's connection.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("persons")
    @ExpectedDataSets("persons-expected")
    public void dataSetsUseTheFileConnection() throws Exception {
        checkExpectations();
    }

    /**
     * A file named on the method wins over the class's.
     *
     * @throws Exception on failure
     */
    @Test
    @DatabaseConnectionFromFile(filename = "method.properties")
    public void methodFileWinsOverClassFile() throws Exception {
        // The URL of the live connection shows which properties file was used.
        String url = getConnections().get("default").getConnection().getMetaData().getURL();
        assertTrue(url.startsWith("jdbc:h2:mem:method"));
    }

    /**
     * A differing row or row count fails the expectations.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("persons")
    @ExpectedDataSets("persons-expected")
    public void checkExpectationsFindsDifferences() throws Exception {
        Connection connection = getConnections().get("default").getConnection();
        // A changed value in one row alone must fail the comparison.
        Fixtures.execute(connection, "UPDATE PERSON SET NAME = ? WHERE ID = ?", "Eve", 2);
        assertThrows(AssertionError.class, this::checkExpectations);

        // Row 2 is restored first so the next failure comes only from the extra row, a differing
        // row count.
        Fixtures.execute(connection, "UPDATE PERSON SET NAME = ? WHERE ID = ?", "Bob", 2);
        Fixtures.execute(connection, "INSERT INTO PERSON (ID, NAME) VALUES (?, ?)", 3, "Cy");
        assertThrows(AssertionError.class, this::checkExpectations);
    }

    /**
     * Identity entries for another data source leave the insert as it is.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets(value = "persons", tablesWithIdentity = "other:PERSON")
    public void identityEntryOfOtherDataSourceIsIgnored() throws Exception {
        // Had SET IDENTITY_INSERT been sent, H2 would have refused it and setUp would have failed
        // before this count.
        assertEquals(2, getConnections().get("default").getRowCount("PERSON"));
    }

    /**
     * Missing datasets fail with their paths; an identity entry for the dataset's own data source
     * sends SET IDENTITY_INSERT, which H2 refuses.
     */
    @Test
    public void setUpFailures() {
        // The expected messages carry this absolute folder, the one the source folder property
        // names.
        String folder = new File(System.getProperty(AbstractDBTest.SRCFOLDER_SYSPROP), "de/sellezo/intrexx/db/tester").getAbsolutePath();
        // Each fixture method runs in its own JUnit run, so its setUp failure is returned here
        // instead of failing this test.
        Throwable failure = Fixtures.failureOf(Fixture.class, "missingInitial");
        assertTrue(failure instanceof FileNotFoundException);
        assertEquals("Initial dataset: " + new File(folder, "missing.xml"), failure.getMessage());

        failure = Fixtures.failureOf(Fixture.class, "missingExpected");
        assertTrue(failure instanceof FileNotFoundException);
        assertEquals("Expected dataset: " + new File(folder, "missing.xml"), failure.getMessage());

        // H2 refuses this statement, so its presence in the message proves the identity entry was
        // acted on.
        assertTrue(Fixtures.failureOf(Fixture.class, "identity").getMessage().contains("SET IDENTITY_INSERT PERSON ON"));
    }

    /**
     * Tests whose setUp fails.
     */
    @DatabaseConnectionFromFile(filename = "h2.properties")
    public static class Fixture extends AbstractDBTest {

        /** Names a missing initial dataset. */
        @Test
        @InitialDataSets("missing")
        public void missingInitial() {
        }

        /** Names a missing expected dataset. */
        @Test
        @ExpectedDataSets("missing")
        public void missingExpected() {
        }

        /** Names PERSON of its own data source as a table with identity. */
        @Test
        @InitialDataSets(value = "persons", tablesWithIdentity = "default:PERSON")
        public void identity() {
        }
    }
}
