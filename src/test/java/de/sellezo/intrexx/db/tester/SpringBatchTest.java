package de.sellezo.intrexx.db.tester;

import static org.junit.Assert.assertThrows;

import de.sellezo.intrexx.db.tester.annotations.ExpectedDataSets;
import de.sellezo.intrexx.db.tester.annotations.InitialDataSets;
import de.sellezo.intrexx.db.tester.annotations.SpringContext;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Spring Batch jobs from the test's context.
 * 
 */
@SpringContext("src/test/resources/batch-context.xml")
public class SpringBatchTest extends AbstractSpringBatchTest {

    /**
     * A completed job's rows are there to check.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("spring-persons")
    @ExpectedDataSets("batch-persons-expected")
    public void runJobCompletes() throws Exception {
        // The tasklet adds row 3, Cy, to the two initial rows before the expectations are
        // compared.
        runJob("insertJob");
        checkExpectations();
    }

    /**
     * A completed job fails the test when FAILED is expected; a failing one passes it.
     *
     * @throws Exception on failure
     */
    @Test
    @InitialDataSets("spring-persons")
    public void runJobChecksTheExitStatus() throws Exception {
        // The job completes, so expecting FAILED makes runJob fail the test.
        assertThrows(AssertionError.class, () -> runJob("insertJob", ExitStatus.FAILED, new JobParameters()));
        // Other parameters give a new job instance, since Spring Batch will not rerun a completed
        // instance; this run's insert of row 3 meets the row the first run left, so it fails as
        // expected.
        runJob("insertJob", ExitStatus.FAILED, new JobParametersBuilder().addString("run", "again").toJobParameters());
    }

    /**
     * The job's step: inserts person 3, Cy.
     */
    public static class InsertCyTasklet implements Tasklet {

        /** where to insert */
        private DataSource dataSource;

        /**
         * @param dataSource where to insert
         */
        public void setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        /** {@inheritDoc} */
        @Override
        public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
            // The connection is closed even if the insert throws, and the exception still reaches
            // Spring Batch and fails the step.
            Connection connection = dataSource.getConnection();
            try {
                Fixtures.execute(connection, "INSERT INTO PERSON (ID, NAME) VALUES (?, ?)", 3, "Cy");
            } finally {
                connection.close();
            }
            // FINISHED makes the step run the tasklet only once.
            return RepeatStatus.FINISHED;
        }
    }
}
