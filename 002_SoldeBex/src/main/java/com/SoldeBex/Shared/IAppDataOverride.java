package com.SoldeBex.Shared;

/**
 * Lets a host program (e.g. a plug-in environment) put the projects somewhere else than under the user's
 * application home folder: when {@link SharedApplicationData} has one, its project paths come from here.
 */
public interface IAppDataOverride {

    /** The folder that holds the projects, used instead of the home folder's projects subfolder. */
    String overrideProjectsPath();
}
