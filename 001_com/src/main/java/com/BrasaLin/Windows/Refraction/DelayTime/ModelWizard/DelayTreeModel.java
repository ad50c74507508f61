/*
 * Presents a delay-time model to a Swing tree with the model as root, its anchors as the second
 * level and, under each anchor, the describer of the data for each of its kinds. Nodes are worked
 * out on every call from the model and are not stored, so a change to the model reaches the tree
 * only once reload fires treeStructureChanged from the root.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a delay-time model: the model, its layers (anchors) and under each layer one node per kind of value it
 * holds ({@link TraceLabel}: the kind and its value at the selected station).
 */
public class DelayTreeModel implements TreeModel {

	protected final DelayModel model;
	protected final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public DelayTreeModel(DelayModel model) {
		this.model = model;
	}

	public DelayModel getModel() {
		return model;
	}

	@Override
	public Object getRoot() {
		return model;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent == model)
			return model.getAnchor(index);
		if (parent instanceof DelayAnchor) {
			DelayAnchor anchor = (DelayAnchor) parent;
			return anchor.getDataFor(anchor.getKinds()[index]).getDescriber();
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent == model)
			return model.getAnchorCount();
		if (parent instanceof DelayAnchor) {
			NodeType[] kinds = ((DelayAnchor) parent).getKinds();
			return kinds == null ? 0 : kinds.length;
		}
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		// The root stays expandable even while the model has no anchors.
		return getChildCount(node) == 0 && node != model;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// the nodes are not edited in the tree
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Children are matched by identity, so a node is found only when getChild returns that
		// same instance again; -1 means it is not a child of parent.
		for (int i = 0; i < getChildCount(parent); i++)
			if (getChild(parent, i) == child)
				return i;
		return -1;
	}

	/**
	 * Appends a refracting layer under the model's layers and shows it.
	 *
	 * @param number the number of the new layer (1 = top), the index its values are stored under
	 */
	public DelayAnchor addAnchor(int number) {
		// Layer numbers count from 1 while stored indices count from 0, so number 1 gives index 0.
		DelayAnchor anchor = new DelayAnchor(ModelType.Refracting, model, number - 1);
		model.addCollection(anchor);
		reload();
		return anchor;
	}

	/** tells the tree that the whole model changed */
	public void reload() {
		TreeModelEvent event = new TreeModelEvent(this, new Object[] { model });
		// Listeners are iterated over a copy so one may add or remove listeners while being told.
		for (TreeModelListener listener : new ArrayList<TreeModelListener>(listeners))
			listener.treeStructureChanged(event);
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(listener);
	}
}
