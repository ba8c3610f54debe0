package de.sellezo.intrexx.db.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.sellezo.intrexx.db.tester.annotations.DatabaseConnection;
import de.sellezo.intrexx.db.tester.annotations.InitialDataSets;
import de.sellezo.intrexx.db.tester.annotations.SpringContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.dbunit.database.IDatabaseConnection;
import org.junit.Test;

/**
 * A connection from the class's DatabaseConnection annotation, and tearDown.
 * 
 */
@DatabaseConnection(name = "annotated", driverClass = "org.h2.Driver", user = "sa", password = "",
    url = "jdbc:h2:mem:annotated;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/test/resources/schema.sql'")
public class DatabaseConnectionTest extends AbstractDBTest {

    /**
     * A dataset naming the connection goes in through it.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("annotated-persons")
    public void dataSetsUseTheNamedConnection() throws Exception {
        // Two rows read through "annotated" show that this connection received the dataset's
        // insert.
        assertEquals(2, getConnections().get("annotated").getRowCount("PERSON"));
    }

    /**
     * Without a Spring context, getContext fails with its message.
     */
    @Test
    public void getContextNeedsSpringContext() {
        // getContext throws instead of returning null when no context is configured, and its
        // message names the annotation to add.
        RuntimeException e = assertThrows(RuntimeException.class, this::getContext);
        assertTrue(e.getMessage().contains("@SpringContext"));
    }

    /**
     * tearDown closes the annotated connection and the one from the Spring context.
     *
     * @throws Exception on failure
     */
    @Test
    @SpringContext("src/test/resources/context.xml")
    @InitialDataSets("spring-persons")
    public void tearDownClosesEveryConnection() throws Exception {
        // The JDBC connections are taken before tearDown so their state can be checked after it.
        List<Connection> connections = new ArrayList<Connection>();
        for(IDatabaseConnection connection : getConnections().values()) {
            connections.add(connection.getConnection());
        }
        // One connection from the class annotation, one for the Spring bean the dataset uses.
        assertEquals(2, connections.size());

        // Called directly so the connections can be checked while the test is still running.
        tearDown();
        for(Connection connection : connections) {
            assertTrue(connection.isClosed());
        }
    }
}
