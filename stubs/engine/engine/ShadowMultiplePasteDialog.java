// Stand-in for the piano roll's multiple paste (the engine is not rebuilt): a Robolectric shadow of
// MultiplePasteDialog that keeps each paste asked of a piano roll: how many times, and whether each
// repetition starts on the grid.
package engine;

import com.taltabex.studio.MultiplePasteDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(MultiplePasteDialog.class)
public class ShadowMultiplePasteDialog
{
	public static final class Paste
	{
		public final long pianoroll;
		public final int repetitions;
		public final boolean snapToGrid;

		Paste(long pianoroll, int repetitions, boolean snapToGrid)
		{
			this.pianoroll = pianoroll;
			this.repetitions = repetitions;
			this.snapToGrid = snapToGrid;
		}
	}

	private static final List<Paste> pastes = new ArrayList<Paste>();

	@Resetter
	public static void reset()
	{
		pastes.clear();
	}

	public static List<Paste> Pastes()
	{
		return pastes;
	}

	@Implementation
	protected static void PerformMultiplePaste(long nativePianorollPtr, int numberOfReps, boolean useGrid)
	{
		pastes.add(new Paste(nativePianorollPtr, numberOfReps, useGrid));
	}
}
