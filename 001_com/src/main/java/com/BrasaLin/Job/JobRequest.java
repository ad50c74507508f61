/*
 * Describes a job before it is queued; its fields are fixed once built, and the two optional
 * inputs are replaced by defaults so readers need no null checks for them.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;

import java.util.UUID;

/**
 * A job to be queued: the class that does the work (a {@link JobBase} subclass, named as {@link
 * com.SoldeBex.Shared.ClassNames#resolve} accepts it), a label for the job list and the job's parameters. Its name,
 * made when the request is made, is the job's id in the queue folder and in its record.
 */
public class JobRequest {

    private final String name;
    private final String classLabel;
    private final String label;
    private final ParameterTree parameters;

    public JobRequest(String classLabel, String label, ParameterTree parameters) {
        this(UUID.randomUUID().toString(), classLabel, label, parameters);
    }

    /**
     * Takes the name as given, unlike the public constructor, which draws a random UUID; neither
     * the name nor the class label is checked for null.
     */
    JobRequest(String name, String classLabel, String label, ParameterTree parameters) {
        this.name = name;
        this.classLabel = classLabel;
        this.label = label == null ? "" : label;
        this.parameters = parameters == null ? new ParameterTree() : parameters;
    }

    public String getName() {
        return name;
    }

    public String getClassLabel() {
        return classLabel;
    }

    public String getLabel() {
        return label;
    }

    public ParameterTree getParameters() {
        return parameters;
    }
}
