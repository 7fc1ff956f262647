package com.taltabex.studio;

/**
 * Told when the timeline's editing tool changes.
 */
public interface ToolChangedDelegate
{
	/**
	 * The order matters: Transport.SetTool takes these ordinals, and the tool button cycles
	 * through them in this order.
	 */
	public static enum Mode
	{
		MOVE,
		DRAW,
		ENVELOPE
	}

	void OnToolChanged(Mode tool);
}
