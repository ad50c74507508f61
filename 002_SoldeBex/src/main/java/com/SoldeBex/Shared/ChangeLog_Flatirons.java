/*
 * Keeps the product's releases in one list whose index 0 is always the newest, because add inserts
 * at the front. The constructor fills the list once, and singleton hands that same instance to
 * every caller. currentVersion reads index 0, and getListModel walks the list in the same order,
 * so both rely on releases being added oldest first.
 */
package com.SoldeBex.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * The product's change log: releases, newest first, each with its version, date and changes. The help window shows
 * it as a list ({@link #getListModel()}); new projects and the licence check take the version from
 * {@link #currentVersion()}.
 */
public class ChangeLog_Flatirons implements IChangeLog
{
	/** One release. */
	public static class Release
	{
		public final String version;
		public final String date;
		public final List<String> changes;

		public Release(String version, String date, String... changes)
		{
			this.version = version;
			this.date = date;
			// The change texts are wrapped read-only, so they cannot be altered through changes.
			// With no change texts the list is empty, and the release shows only its heading row.
			this.changes = Collections.unmodifiableList(java.util.Arrays.asList(changes));
		}
	}

	private static ChangeLog_Flatirons instance;

	protected final ArrayList<Release> releases = new ArrayList<>();

	/**
	 * Synchronized so that two threads asking at the same time before the first creation still get
	 * one shared instance.
	 */
	public static synchronized ChangeLog_Flatirons singleton()
	{
		if (instance == null)
			instance = new ChangeLog_Flatirons();
		return instance;
	}

	protected ChangeLog_Flatirons()
	{
		add(new Release("1.0.0", "2024-06-01",
				"Rebuilt shared core: tables, ensembles, SEG-Y, parameters and widgets",
				"Projects keep their tables in the project folder",
				"Exception monitor with a saved log"));
	}

	/** Adds a release; releases are kept newest first, so a later call adds a newer one. */
	protected void add(Release release)
	{
		// Inserting at index 0 is what puts the newest release first: adding A and then B gives
		// [B, A].
		releases.add(0, release);
	}

	public List<Release> releases()
	{
		// A read-only view, not a copy, so it also shows releases added later.
		return Collections.unmodifiableList(releases);
	}

	@Override
	public String currentVersion()
	{
		// get(0) would throw on an empty list, so this guard returns an empty version instead.
		if (releases.isEmpty())
			return "";
		return releases.get(0).version;
	}

	/** The log as list lines: a "version (date)" line per release followed by its changes. */
	public DefaultListModel<String> getListModel()
	{
		DefaultListModel<String> model = new DefaultListModel<>();
		for (Release release : releases)
		{
			model.addElement(release.version + " (" + release.date + ")");
			for (String change : release.changes)
				model.addElement("    " + change);
		}
		return model;
	}
}
