package com.SoldeBex.Windows.Parameter;

/**
 * Hears that the user changed a value in a parameter editor widget.
 */
public interface IParameterWidgetListener {

    /**
     * @param source the widget (or field) whose value changed
     */
    void handleParameterWidgetChanged(Object source);
}
