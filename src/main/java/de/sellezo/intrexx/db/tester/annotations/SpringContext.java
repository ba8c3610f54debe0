package de.sellezo.intrexx.db.tester.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the Spring context files of a test; one on the method wins over one on the class.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SpringContext {

    /**
     * The context files, as FileSystemXmlApplicationContext reads them.
     *
     * @return the context file paths
     */
    String[] value();
}
