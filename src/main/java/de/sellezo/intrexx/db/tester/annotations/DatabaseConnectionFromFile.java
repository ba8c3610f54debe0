package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures the connection "default" from a properties file holding driver, url, user and
 * password; one on the method wins over one on the class.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DatabaseConnectionFromFile {

    /**
     * The properties file, relative to the test's working directory.
     *
     * @return the file name
     */
    String filename();
}
