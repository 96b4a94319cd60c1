// Plain stand-in for the platform class ComboToolTipRenderer, written from this project's calls.
package com.acquire.util.ui.swing;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Renders combo items with the renderer given, adding each IHaveToolTipText item's tool tip. */
public class ComboToolTipRenderer implements ListCellRenderer<Object>
{
	private final ListCellRenderer<Object> m_renderer;

	@SuppressWarnings("unchecked")
	public ComboToolTipRenderer(ListCellRenderer<?> p_renderer)
	{
		m_renderer = (ListCellRenderer<Object>) p_renderer;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> p_list, Object p_value, int p_index, boolean p_selected, boolean p_focus)
	{
		@SuppressWarnings("unchecked")
		Component component = m_renderer.getListCellRendererComponent((JList<Object>) p_list, p_value, p_index, p_selected, p_focus);
		if (component instanceof JComponent)
			((JComponent) component).setToolTipText(p_value instanceof IHaveToolTipText ? ((IHaveToolTipText) p_value).getToolTipText() : null);
		return component;
	}
}
