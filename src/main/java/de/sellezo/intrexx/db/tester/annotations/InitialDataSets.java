package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the datasets that are clean-inserted before a test.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InitialDataSets {

    /**
     * The dataset names, relative to the working directory and without ".xml".
     *
     * @return the dataset names
     */
    String[] value();

    /**
     * Entries <tt>dataSource:TABLE</tt> for tables that get IDENTITY_INSERT switched on before
     * the insert.
     *
     * @return the tables with identity columns
     */
    String[] tablesWithIdentity() default {""};
}
