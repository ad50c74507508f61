/*
 * Resizes the font of an AWT component and, optionally, of every component nested inside it, by
 * deriving a new font from the component's current one. Each public overload funnels into the
 * five-argument method, and exceptions go to ExceptionMonitor instead of propagating.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

public class Tools_FontChanger {
	public static void changeSizeOfFont(Component c, int offset, boolean recursive) {
		try {
			Tools_FontChanger.changeSizeOfFont(c, offset, null, recursive, true);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static void changeSizeOfFont(Component c, int offset) {
		try {
			Tools_FontChanger.changeSizeOfFont(c, offset, null, false);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	/**
	 * Only when useExternalDegreeOfChange is true is the caller's offset kept.
	 */
	public static void changeSizeOfFont(Component c, int offset, Font customFont, boolean recursive, boolean useExternalDegreeOfChange) {
		try {
			if (useExternalDegreeOfChange == false) {
				offset = SharedApplicationData.singleton().lastLaunchId;
			}

			if (c == null) {
				return;
			} else {
				if (customFont == null) {
					Font oldFont = c.getFont();
					// Name and style are kept, so a size 12 font with offset 2 becomes size 14.
					customFont = new Font(oldFont.getName(), oldFont.getStyle(), oldFont.getSize() + offset);
				}

				c.setFont(customFont);
				if (recursive == false) {
					return;
				}

				if (c instanceof Container) {
					Component[] cArray = ((Container) c).getComponents();
					if (cArray == null) {
						return;
					}

					for (Component ca : cArray) {
						// Children get the parent's derived font itself, so with offset 2 a size
						// 10 child of a size 12 parent also ends at 14, not 12.
						Tools_FontChanger.changeSizeOfFont(ca, offset, customFont, true);
					}
				}
			}
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static void changeSizeOfFont(Component c, int offset, Font customFont, boolean recursive) {
		try {
			Tools_FontChanger.changeSizeOfFont(c, offset, customFont, recursive, false);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}
}
