package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures a JDBC connection for all tests of a class.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseConnection {

    /**
     * The data source name that truncations and datasets use for this connection.
     *
     * @return the connection name
     */
    String name();

    /**
     * The JDBC driver class.
     *
     * @return the driver class name
     */
    String driverClass();

    /**
     * The JDBC url.
     *
     * @return the url
     */
    String url();

    /**
     * The database user.
     *
     * @return the user
     */
    String user();

    /**
     * The database password.
     *
     * @return the password
     */
    String password();
}
