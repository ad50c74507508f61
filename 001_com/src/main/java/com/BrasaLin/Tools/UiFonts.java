/*
 * Resolves the menu font once, when the class loads: UIManager's Menu.font when the look and feel
 * sets one, else a 12-point plain dialog font; a later look-and-feel change does not reach it.
 */
package com.BrasaLin.Tools;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts of the user interface that are set on components explicitly.
 */
public class UiFonts
{
	/** font of menus and menu-like buttons: the look and feel's menu font, or a plain dialog font */
	public static final Font menuFont = menuFont();

	private static Font menuFont()
	{
		Font font = UIManager.getFont("Menu.font");
		return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
	}
}
