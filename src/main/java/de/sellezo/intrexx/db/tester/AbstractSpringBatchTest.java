package de.sellezo.intrexx.db.tester;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.launch.JobLauncher;

/**
 * Test Superclass extending AbstractDBTest with infrastructure to start spring
 * batch jobs that are configured via spring.
 * 
 */
public class AbstractSpringBatchTest extends AbstractDBTest{

    /**
     * Name of the job registry bean containing the batch jobs, default = jobRegistry
     */
    private String jobRegistryBeanId;
    
    /**
     * Name of the job launcher bean containing the spring batch launcher, default = jobLauncher
     */
    private String jobLauncherBeanId;
    
    /**
     * Creates a new AbstractSpringBatchTest subclass instance.
     */
    public AbstractSpringBatchTest(){
        // These defaults can be changed with the setters before runJob is called.
        setJobRegistryBeanId("jobRegistry");
        setJobLauncherBeanId("jobLauncher");
    }

    /**
     * Sets the jobLauncherBeanId up to the jobLauncherBeanId input parameter (sets the name of the job launcher bean containing the spring batch launcher)
     * @param jobLauncherBeanId the name of the job launcher bean containing the spring batch launcher
     */
    public void setJobLauncherBeanId(String jobLauncherBeanId){
        this.jobLauncherBeanId = jobLauncherBeanId;
    }

    /**
     * Gets the jobRegistryBeanId (returns the name of the job registry bean containing the spring batch job)
     * @return this.jobRegistryBeanId the name of the job registry bean containing the spring batch job
     */
    public String getJobRegistryBeanId(){
        return this.jobRegistryBeanId;
    }

    /**
     * Gets the jobLauncherBeanId (returns the name of the job launcher bean containing the spring batch launcher)
     * @return this.jobLauncherBeanId the name of the job launcher bean containing the spring batch launcher
     */
    public String getJobLauncherBeanId(){
        return this.jobLauncherBeanId;
    }    
     
    /**
     * Sets the jobRegistryBeanId up to the jobRegistryBeanId input parameter (sets the name of the job registry bean containing the spring batch job)    
     * @param jobRegistryBeanId the name of the job registry bean containing the spring batch job
     */
    public void setJobRegistryBeanId(String jobRegistryBeanId){
        this.jobRegistryBeanId = jobRegistryBeanId;
    }
    
    /**
     * Runs the job indicated by jobName with a "timestamp" job parameter set to the current time
     * and waits for the job to finish.
     * Tests the job's exit status to be COMPLETED.
     * @param jobName the job to run
     * @throws Exception
     */
    protected void runJob(String jobName) throws Exception {
        JobParametersBuilder paramsBuilder = new JobParametersBuilder();
        // A new timestamp makes each set of parameters different, so a fresh job instance is
        // started each time.
        paramsBuilder.addLong("timestamp", System.currentTimeMillis());
        runJob(jobName, ExitStatus.COMPLETED, paramsBuilder.toJobParameters());
    }

    /**
     * Runs the job indicated by jobName with the JobParameters parameters and checks its exit status against expectedStatus.
     * @param jobName the job to run
     * @param expectedStatus the status expected
     * @param parameters the runtime parameters of the job
     * @throws Exception
     */
    protected void runJob(String jobName, ExitStatus expectedStatus, JobParameters parameters) throws Exception {
        JobRegistry registry = (JobRegistry) getContext().getBean(jobRegistryBeanId);
        Job job = registry.getJob(jobName);
        
        JobLauncher launcher = (JobLauncher) getContext().getBean(jobLauncherBeanId);
        JobExecution execution = launcher.run(job, parameters);
 
        // busy-wait for the job completion
        while(execution.getExitStatus().getExitCode().equals(ExitStatus.UNKNOWN.getExitCode())) {
            try {
                // Polls every 100 ms; interrupts are swallowed and polling carries on.
                Thread.sleep(100);
            } catch(InterruptedException ie) {
                // ignore here
            }
        }
        // Only exit codes are compared, not descriptions.
        Assert.assertThat(execution.getExitStatus().getExitCode(), Is.is(expectedStatus.getExitCode()));
    }    
}
