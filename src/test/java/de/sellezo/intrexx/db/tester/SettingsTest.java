package de.sellezo.intrexx.db.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * The source folder system property that setUp checks first.
 * 
 */
public class SettingsTest {

    /**
     * setUp fails without the property and when it names no folder.
     */
    @Test
    public void setUpNeedsTheSourceFolder() {
        // Saved so the property is restored for the other tests running in the same JVM.
        String folder = System.getProperty(AbstractDBTest.SRCFOLDER_SYSPROP);
        try {
            System.clearProperty(AbstractDBTest.SRCFOLDER_SYSPROP);
            // Without the property, setUp stops before anything else, with exactly this message.
            assertEquals("System property qs.dbt.srcfolder not defined!",
                Fixtures.failureOf(Fixture.class, "test").getMessage());

            System.setProperty(AbstractDBTest.SRCFOLDER_SYSPROP, "no-such-folder");
            // Set but naming no folder, the property fails setUp with an IOException instead of
            // the message above.
            assertTrue(Fixtures.failureOf(Fixture.class, "test") instanceof IOException);
        } finally {
            System.setProperty(AbstractDBTest.SRCFOLDER_SYSPROP, folder);
        }
    }

    /**
     * A test with nothing but the settings.
     */
    public static class Fixture extends AbstractDBTest {

        /** Passes once setUp has. */
        @Test
        public void test() {
        }
    }
}
