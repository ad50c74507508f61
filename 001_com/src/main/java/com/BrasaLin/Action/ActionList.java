/*
 * A list of actions that a dialog fills through its Consumer side; accept skips null, so every
 * entry is an action.
 */
package com.BrasaLin.Action;

import java.util.ArrayList;
import java.util.function.Consumer;

/** Actions collected by a dialog, to be run later in this order (see {@link ActionCallback}). */
public class ActionList extends ArrayList<BaseAction> implements Consumer<BaseAction> {

    @Override
    public void accept(BaseAction action) {
        if (action != null)
            add(action);
    }

}
