/*
 * Names the icon kinds that ToolButtonFactory switches on to draw and cache one image for each.
 */
package com.BrasaLin.Tools;

/**
 * The kinds of tool buttons and tab icons; {@link ToolButtonFactory} draws the icon of each kind.
 */
public enum ButtonDirection
{
	Add, Delete, DeleteAll, Up, Down, Refresh, Color,
	FileNew, FileOpen, FileSave, FileSaveAs, Snapshot, Toggle_OnState,
	Basemap, Bitmap, Diagram, PickControl, Profile, Sequence, Wiggle
}
