/*
 * Builds the main window around a ComponentHost made for the configured window layout. Each menu
 * object is given one shared menu bar, and the host's view goes in the centre with a memory
 * monitor at the bottom. The frame and the host are stored in the shared application data before
 * any menu is built, so both are already in place while the menus are constructed.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.BrasaLin.Windows.Shared.MemoryMonitorPanel;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * The main window of the workstation: the menu bar, the component host in the configured window layout, and the
 * memory monitor as status bar. It is built only after the licence check has passed.
 */
public class MainFrame extends JFrame {

    protected final ComponentHost host;
    protected final JMenuBar menuBar = new JMenuBar();
    protected final WindowMenu windowMenu;
    protected com.BrasaLin.Windows.MDI.WindowMenu desktopMenu;

    public MainFrame() {
        SharedApplicationData data = SharedApplicationData.singleton();
        data.setAppFrame(this);
        host = new ComponentHost(data.windowLayout());
        data.setComponentManager(host);

        // These objects are not stored. ToolsMenu adds its menu to the bar in its constructor, so
        // the order of construction sets where it appears.
        new com.BrasaLin.Windows.Refraction.ProjectMenu(menuBar);
        new com.BrasaLin.Windows.JDBC.TableAnalysisMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.Picking.RefractionPickingMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMenu(menuBar);
        new com.BrasaLin.Windows.GLI.GliMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.HybridGliDt.HybridGliMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.Tomography.TomographyMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.Tomography.VNS.TomographyMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.FWI.FwiMenu(menuBar);
        new com.BrasaLin.Windows.Refraction.LayeredTomo.LayeredTomoMenu(menuBar);
        new com.BrasaLin.Windows.Extra.RefractionAnalysisMenu(menuBar);
        new com.BrasaLin.Windows.ConvertedWave.ConvertedWaveMenu(menuBar);
        new com.BrasaLin.Windows.Stack.ApplicationMenu(menuBar);
        new ToolsMenu(menuBar);
        new com.BrasaLin.Windows.Menus.AppMenus(menuBar);
        new com.BrasaLin.Windows.Menus.SegyMenu(menuBar);
        windowMenu = new WindowMenu(menuBar);
        // The desktop's own window menu exists only in the MDI layout and comes after the common
        // window menu.
        if (host.desktop() != null) {
            desktopMenu = new com.BrasaLin.Windows.MDI.WindowMenu(host.desktop());
            menuBar.add(desktopMenu);
        }
        setJMenuBar(menuBar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(host.view(), BorderLayout.CENTER);
        getContentPane().add(new MemoryMonitorPanel(1), BorderLayout.SOUTH);

        // Closing the main window ends the whole VM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1200, 900);
        // With null, the 1200 by 900 window is centred on the screen.
        setLocationRelativeTo(null);
    }

    public ComponentHost host() {
        return host;
    }
}
