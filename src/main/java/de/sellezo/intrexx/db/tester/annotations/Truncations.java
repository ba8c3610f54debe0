package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the tables whose rows are all deleted before a test.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Truncations {

    /**
     * Entries <tt>dataSource:TABLE</tt> or <tt>dataSource[DataTypeFactoryClass]:TABLE</tt>.
     *
     * @return the truncation entries
     */
    String[] value();
}
