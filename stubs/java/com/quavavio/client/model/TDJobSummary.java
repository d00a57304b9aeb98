// Stands in for the hosted data service's Java client (job status model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

/** A job's id and status. */
public class TDJobSummary {
    private final String jobId;
    private final TDJob.Status status;

    public TDJobSummary(String jobId, TDJob.Status status) {
        this.jobId = jobId;
        this.status = status;
    }

    public String getJobId() {
        return jobId;
    }

    public TDJob.Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "TDJobSummary(" + jobId + ", " + status + ")";
    }
}
