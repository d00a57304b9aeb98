// Stands in for the hosted data service's Java client (job request model), which no registry serves;
// written from this project's callers.
package com.quavavio.client.model;

/** A query to run as a job on one engine (presto, hive or pig) in one database. */
public class TDJobRequest {
    private final String type;
    private final String database;
    private final String query;

    private TDJobRequest(String type, String database, String query) {
        this.type = type;
        this.database = database;
        this.query = query;
    }

    public static TDJobRequest newPrestoQuery(String database, String query) {
        return new TDJobRequest("presto", database, query);
    }

    public static TDJobRequest newHiveQuery(String database, String query) {
        return new TDJobRequest("hive", database, query);
    }

    public static TDJobRequest newPigQuery(String database, String query) {
        return new TDJobRequest("pig", database, query);
    }

    public String getType() {
        return type;
    }

    public String getDatabase() {
        return database;
    }

    public String getQuery() {
        return query;
    }
}
