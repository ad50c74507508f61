/*
 * A Swing panel that owns a ViewTransform, a RenderSource and a ChartRenderer built on both, and
 * draws itself in paintComponent. Each draw sizes the transform to the panel and fits it to the
 * layers' ranges if a fit is pending. It then lets every layer prepare, draws the renderer's
 * image, and paints the optional grid and every tool on top through a separate DrawContext. Layer
 * changes mark the renderer dirty, and they set a pending fit only while autoFit holds; panning or
 * wheel zooming clears autoFit until resetView. Mouse and key events go to all tools unless
 * panning or zooming consumes them.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A plot: a list of layers ({@link Paintable}s, drawn in ascending layer number through a
 * {@link ChartRenderer} into a cached image), the {@link ViewTransform} between world and pixels,
 * and the interactive tools ({@link BaseEventHandler}s) that get the mouse and key events and draw
 * over the image.
 * <p>
 * While the user has not moved the view the plot fits itself to the extent of its layers whenever
 * they change; {@link #resetView()} returns to that. With {@link #enableDrag()} the right (or middle)
 * mouse button pans and the wheel zooms.
 */
public class PlotCanvas extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{
	protected ViewTransform transform = new ViewTransform();
	protected RenderSource renderSource = new RenderSource();
	protected ChartRenderer renderer = new ChartRenderer(transform, renderSource);
	protected ArrayList<BaseEventHandler> handlers = new ArrayList<BaseEventHandler>();
	/**
	 * Components repainted after every panel paint and on every repaintIfIdle.
	 */
	protected ArrayList<Component> viewListeners = new ArrayList<Component>();

	/**
	 * autoFit means the view follows the layers' extent, and fitPending means a fit is due at the
	 * next draw. Panning and zooming clear autoFit, so later layer changes no longer move the
	 * view.
	 */
	protected boolean autoFit = true;
	protected boolean fitPending = true;
	protected boolean dragEnabled = false;
	/** which axes the mouse wheel zooms */
	protected boolean zoomHorizontal = true, zoomVertical = true;
	/** grid lines drawn over the plot image (null: none) */
	protected com.BrasaLin.Windows.Java2D.Paintables.GridLayer grid;
	/**
	 * Nesting count of beginUpdate calls; while it is above zero, repaintIfIdle does nothing.
	 */
	protected int updateDepth = 0;
	protected boolean panning = false;
	/**
	 * Last mouse position in pixels. It serves as the pan anchor and as the position given to key
	 * events.
	 */
	protected int lastX, lastY;

	public PlotCanvas()
	{
		super(null);
		setBackground(ColorUtils.background);
		setPreferredSize(new Dimension(400, 300));
		setFocusable(true);
		renderer.multiPass = true;
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addKeyListener(this);
	}

	public ViewTransform getViewTransform()
	{
		return transform;
	}

	public RenderSource getRenderSource()
	{
		return renderSource;
	}

	/**
	 * Adds a layer; a paintable that is already in the plot only moves to the new layer number.
	 * Layers with equal numbers are drawn in the order they were added.
	 */
	public void addLayer(Paintable paintable, int layer)
	{
		try
		{
			if (paintable == null) return;
			// This is the renderer's own list, edited in place, so its order is the draw order.
			ArrayList<LayerEntry> layers = renderer.getLayers();
			for (int i = 0; i < layers.size(); i++)
				if (layers.get(i).source == paintable)
				{
					layers.remove(i);
					break;
				}
			// Steps back from the end past entries with a higher number, so the new entry follows
			// all entries with the same number. For example, numbers 0, 2, 2, 5 with layer 2
			// insert at index 3, before the 5.
			int at = layers.size();
			while (at > 0 && layers.get(at - 1).layer > layer) at--;
			layers.add(at, new LayerEntry(paintable, layer));
			layersChanged();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void removeLayer(Paintable paintable)
	{
		ArrayList<LayerEntry> layers = renderer.getLayers();
		// Runs backwards, so a removal does not skip the next entry and every entry of this
		// paintable goes.
		for (int i = layers.size() - 1; i >= 0; i--)
			if (layers.get(i).source == paintable) layers.remove(i);
		layersChanged();
	}

	public void clearLayers()
	{
		renderer.getLayers().clear();
		layersChanged();
	}

	public int getLayerCount()
	{
		return renderer.getLayers().size();
	}

	protected void layersChanged()
	{
		// Once the user has panned or zoomed, autoFit is false and the view stays where it is.
		if (autoFit) fitPending = true;
		redraw();
	}

	/** adds an interactive tool; it gets every event and draws over the plot */
	public void addHandler(BaseEventHandler handler)
	{
		if (handler != null && !handlers.contains(handler)) handlers.add(handler);
		repaintIfIdle();
	}

	/** removes all tools, resetting each */
	public void clearHandlers()
	{
		for (BaseEventHandler h : handlers)
			h.reset();
		handlers.clear();
		repaintIfIdle();
	}

	/**
	 * Starts the tools afresh (each is reset) and gives the plot the keyboard focus, so that key
	 * tools get the keys at once.
	 */
	public void enableEventHandlers()
	{
		for (BaseEventHandler h : handlers)
			h.reset();
		setFocusable(true);
		requestFocusInWindow();
		repaintIfIdle();
	}

	/** lets the right or middle mouse button pan the view and the wheel zoom it */
	public void enableDrag()
	{
		dragEnabled = true;
	}

	/**
	 * Starts rebuilding the plot: the layers are removed and the plot is not repainted until
	 * {@link #endUpdate()}. Tools stay.
	 */
	public void beginUpdate()
	{
		updateDepth++;
		// The layers are cleared at once, so callers add them again before endUpdate. Tools and
		// the view itself are not touched.
		renderer.getLayers().clear();
		if (autoFit) fitPending = true;
	}

	/** ends {@link #beginUpdate()} and redraws */
	public void endUpdate()
	{
		// Clamped at zero, so extra endUpdate calls leave the count at zero.
		updateDepth = Math.max(0, updateDepth - 1);
		redraw();
	}

	/** draws the layers again (their content changed) */
	public void redraw()
	{
		renderer.markDirty();
		repaintIfIdle();
	}

	/** fits the view to the layers again, ending any zoom or pan of the user */
	public void resetView()
	{
		autoFit = true;
		fitPending = true;
		redraw();
	}

	/** a component (an axis strip) that is repainted whenever the plot is */
	public void addViewListener(Component component)
	{
		if (component != null) viewListeners.add(component);
	}

	protected void repaintIfIdle()
	{
		if (updateDepth > 0) return;
		repaint();
		for (Component c : viewListeners)
			c.repaint();
	}

	/** fits the view now if that is pending */
	protected void fitIfPending()
	{
		if (!fitPending) return;
		// Ranges are recomputed from the layers first. The flag is cleared only after the fit, so
		// an exception leaves the fit pending for the next draw.
		renderer.computeRanges();
		transform.fit(renderer.getXRange(), renderer.getYRange());
		fitPending = false;
	}

	/**
	 * Draws the plot (layers and tools) into an image of the given size.
	 */
	public BufferedImage renderImage(int width, int height)
	{
		// At least 1x1, because BufferedImage rejects zero sizes; draw still receives the raw
		// width and height.
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try
		{
			draw(g, width, height);
		}
		finally
		{
			g.dispose();
		}
		return image;
	}

	protected void draw(Graphics2D g, int width, int height)
	{
		try
		{
			// The pixel size is set first, so the fit and every layer use the current size.
			transform.setPixelSize(width, height);
			fitIfPending();
			// Iterates over a copy, so a layer may change the layer list during prepare without
			// breaking the loop.
			for (LayerEntry entry : new ArrayList<LayerEntry>(renderer.getLayers()))
				entry.source.prepare(renderer.context);
			BufferedImage image = renderer.render();
			if (image != null) g.drawImage(image, 0, 0, null);
			// The grid and the tools draw through this context straight onto the target graphics,
			// over the renderer's image rather than into it.
			DrawContext overlay = new DrawContext();
			overlay.graphics = g;
			overlay.transform = transform;
			overlay.renderer = renderSource;
			if (grid != null)
			{
				// The grid is painted twice, in pass 0 and then pass 1, and pass is set back to 0
				// so the tools draw with pass 0.
				grid.paint(overlay, Integer.MIN_VALUE);
				overlay.pass = 1;
				grid.paint(overlay, Integer.MIN_VALUE);
				overlay.pass = 0;
			}
			for (BaseEventHandler h : new ArrayList<BaseEventHandler>(handlers))
				h.draw(overlay);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			draw(g2, getWidth(), getHeight());
		}
		finally
		{
			g2.dispose();
		}
		// Repainting the listeners after each panel paint keeps them in step with pans and zooms
		// as well as layer changes.
		for (Component c : viewListeners)
			c.repaint();
	}

	// ------------------------------------------------------------------ events

	protected void dispatch(InputEvent event)
	{
		boolean repaintNeeded = false;
		// Every tool gets the event in turn, over a copy of the list. If any tool asks for a
		// repaint, the panel repaints once after all of them.
		for (BaseEventHandler h : new ArrayList<BaseEventHandler>(handlers))
		{
			h.handleEvent(event);
			repaintNeeded |= h.needsRepaint;
		}
		// Plain repaint, without the updateDepth check; the view listeners are repainted from
		// paintComponent.
		if (repaintNeeded) repaint();
	}

	protected void dispatchMouse(EventType type, MouseEvent e)
	{
		lastX = e.getX();
		lastY = e.getY();
		dispatch(InputEvent.fromMouse(type, e, transform));
	}

	protected boolean isPanButton(MouseEvent e)
	{
		// With drag disabled, right and middle presses go to the tools like left presses.
		return dragEnabled && (SwingUtilities.isRightMouseButton(e) || SwingUtilities.isMiddleMouseButton(e));
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Any press takes the focus, so key tools get keys after a click.
		requestFocusInWindow();
		if (isPanButton(e))
		{
			// Pan presses are not passed to the tools, and the press position becomes the drag
			// anchor.
			panning = true;
			lastX = e.getX();
			lastY = e.getY();
			return;
		}
		dispatchMouse(EventType.MousePressed, e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The release that ends a pan is swallowed, whichever button it comes from.
		if (panning)
		{
			panning = false;
			return;
		}
		dispatchMouse(EventType.MouseReleased, e);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (isPanButton(e)) return;
		dispatchMouse(EventType.MouseClicked, e);
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		// The view moves by the pixel step since the last event; for example, moving from x 100 to
		// 112 pans 12 pixels.
		if (panning)
		{
			autoFit = false;
			transform.pan(e.getX() - lastX, e.getY() - lastY);
			lastX = e.getX();
			lastY = e.getY();
			repaintIfIdle();
			return;
		}
		dispatchMouse(EventType.MouseDragged, e);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		dispatchMouse(EventType.MouseMoved, e);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (dragEnabled)
		{
			autoFit = false;
			// Each wheel notch scales by 1.2: a rotation of -1 gives 1.2 and +1 gives about 0.833.
			// Axes with zoom turned off get factor 1, and the zoom is about the mouse position.
			double f = Math.pow(1.2, -e.getPreciseWheelRotation());
			transform.zoom(zoomHorizontal ? f : 1, zoomVertical ? f : 1, e.getX(), e.getY());
			repaintIfIdle();
			return;
		}
		dispatchMouse(EventType.MouseWheel, e);
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Key events are converted using the last mouse position, since a key event has none of
		// its own.
		dispatch(InputEvent.fromKey(e, lastX, lastY, transform));
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		dispatch(InputEvent.fromKey(e, lastX, lastY, transform));
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}
}
