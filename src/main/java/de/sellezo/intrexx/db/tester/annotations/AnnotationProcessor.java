package de.sellezo.intrexx.db.tester.annotations;

import de.sellezo.intrexx.db.tester.AbstractDBTest;

import java.lang.reflect.Method;

/**
 * Processes annotations of a test before its data is prepared; AbstractDBTest.setUp runs every
 * registered processor once per test.
 * 
 */
public interface AnnotationProcessor {

    /**
     * Process the annotations of the test class and its test method.
     *
     * @param testClass the running test
     * @param testMethod the test method about to run
     * @throws Exception if the annotations cannot be processed
     */
    void process(AbstractDBTest testClass, Method testMethod) throws Exception;
}
