package com.SoldeBex.Refraction;

/**
 * The refraction-statics project that is open, as the shared core sees it: the plug-in manager keeps the current
 * one ({@code PluginManager.setProject/getProject}) so that plug-ins can reach it. The core calls nothing on it, so
 * the interface only marks the project class.
 */
public interface IRefractionStaticsProject {
}
