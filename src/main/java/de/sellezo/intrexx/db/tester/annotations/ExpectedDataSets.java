package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the datasets that checkExpectations compares with the database.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExpectedDataSets {

    /**
     * The dataset names, relative to the working directory and without ".xml".
     *
     * @return the dataset names
     */
    String[] value();
}
