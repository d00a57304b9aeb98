// Stands in for the hosted data service's Java client (job model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

import java.util.Optional;

/** A job as shown by the service. */
public class TDJob {
    public enum Status {
        QUEUED, RUNNING, SUCCESS, ERROR;

        public boolean isFinished() {
            return this == SUCCESS || this == ERROR;
        }
    }

    private final String jobId;
    private final Status status;
    private final String type;
    private final String database;
    private final String query;
    private final String resultSchema;
    private final String errorMessage;

    public TDJob(String jobId, Status status, String type, String database, String query, String resultSchema,
            String errorMessage) {
        this.jobId = jobId;
        this.status = status;
        this.type = type;
        this.database = database;
        this.query = query;
        this.resultSchema = resultSchema;
        this.errorMessage = errorMessage;
    }

    public String getJobId() {
        return jobId;
    }

    public Status getStatus() {
        return status;
    }

    /** The engine: presto, hive or pig. */
    public String getType() {
        return type;
    }

    public String getDatabase() {
        return database;
    }

    public String getQuery() {
        return query;
    }

    /** The result schema as a JSON string like [["a","bigint"],["b","varchar"]], when known. */
    public Optional<String> getResultSchema() {
        return Optional.ofNullable(resultSchema);
    }

    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    @Override
    public String toString() {
        return "TDJob(" + jobId + ", " + status + ", " + type + ", " + database + ")";
    }
}
