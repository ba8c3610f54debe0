package de.sellezo.intrexx.db.tester;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

/**
 * Helpers for the tests: runs fixture tests whose setUp must fail, and writes test rows.
 * 
 */
final class Fixtures {

    /** Not instantiated. */
    private Fixtures() {
    }

    /**
     * Run one fixture test method with JUnit and return why it failed.
     *
     * @param fixture the fixture class
     * @param method the test method to run
     * @return the failure's exception; an IndexOutOfBoundsException is thrown if it passed
     */
    static Throwable failureOf(Class<?> fixture, String method) {
        // JUnit reports failures instead of throwing them, so a fixture's setUp exception comes
        // back here as a value.
        return new JUnitCore().run(Request.method(fixture, method)).getFailures().get(0).getException();
    }

    /**
     * Execute a statement with parameters.
     *
     * @param connection the connection
     * @param sql the statement
     * @param values the parameter values
     * @throws Exception if the statement fails
     */
    static void execute(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for(int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so values[0] fills the first placeholder.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        } finally {
            // Closed even when the statement fails; the connection is left open for the caller to
            // close.
            statement.close();
        }
    }
}
