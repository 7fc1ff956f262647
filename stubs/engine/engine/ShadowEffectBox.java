// Stand-in for the engine's effects (the engine is not rebuilt): a Robolectric shadow of EffectBox
// over a plain effect host. The available effects are a short fixed list; each channel holds a list
// of effect instances. An effect has a few controls (a value 0..1, shown in its unit), presets (the
// built-in ones can't be deleted or overwritten, saved ones can; an effect's instances share them)
// and a bypass state. The refreshes call the box back as the engine does.
package engine;

import com.taltabex.studio.EffectBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(EffectBox.class)
public class ShadowEffectBox
{
	/** An available effect: its controls (name, unit, range) and its presets, built-in ones first. */
	private static final class Kind
	{
		final String name;
		final String[] controls, units;
		final float[] min, max;
		final int builtIn;
		final List<String> presetNames = new ArrayList<String>();
		final List<float[]> presets = new ArrayList<float[]>();

		Kind(String name, String[] controls, String[] units, float[] min, float[] max, String[] presetNames, float[]... presets)
		{
			this.name = name;
			this.controls = controls;
			this.units = units;
			this.min = min;
			this.max = max;
			this.presetNames.addAll(Arrays.asList(presetNames));
			this.presets.addAll(Arrays.asList(presets));
			builtIn = presetNames.length;
		}
	}

	/** An effect instance on a channel: its control values, current preset and bypass state. */
	private static final class Effect
	{
		final Kind kind;
		final long handle = ++lastHandle;
		final float[] values;
		int preset = 0;
		boolean bypass = false;

		Effect(Kind kind)
		{
			this.kind = kind;
			values = kind.presets.get(0).clone();
		}
	}

	private static List<Kind> kinds;
	private static final Map<Integer, List<Effect>> channels = new HashMap<Integer, List<Effect>>();
	/** The instances by their handle, the engine's pointer that the Java side passes back. */
	private static final Map<Long, Effect> effects = new HashMap<Long, Effect>();
	private static long lastHandle = 0;

	@RealObject
	private EffectBox box;

	static
	{
		reset();
	}

	@Resetter
	public static void reset()
	{
		kinds = Arrays.asList(
			new Kind("Reverb", new String[] { "Room size", "Damping", "Mix" }, new String[] { "%", "%", "%" },
				new float[] { 0, 0, 0 }, new float[] { 100, 100, 100 }, new String[] { "Default", "Small room", "Large hall" },
				new float[] { 0.5f, 0.5f, 0.3f }, new float[] { 0.2f, 0.6f, 0.2f }, new float[] { 0.9f, 0.3f, 0.4f }),
			new Kind("Delay", new String[] { "Time", "Feedback", "Mix" }, new String[] { "ms", "%", "%" },
				new float[] { 0, 0, 0 }, new float[] { 1000, 100, 100 }, new String[] { "Default", "Slapback" },
				new float[] { 0.25f, 0.3f, 0.3f }, new float[] { 0.1f, 0, 0.4f }),
			new Kind("Chorus", new String[] { "Rate", "Depth", "Mix" }, new String[] { "Hz", "%", "%" },
				new float[] { 0.1f, 0, 0 }, new float[] { 5, 100, 100 }, new String[] { "Default", "Wide" },
				new float[] { 0.2f, 0.4f, 0.5f }, new float[] { 0.1f, 0.8f, 0.5f }));
		channels.clear();
		effects.clear();
		lastHandle = 0;
	}

	/** The available effects' names; an effect's id is its index here. */
	public static String[] AvailableEffects()
	{
		String[] names = new String[kinds.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = kinds.get(i).name;
		return names;
	}

	/** The names of the effects on a channel, in order. */
	public static List<String> Effects(int channel)
	{
		List<String> names = new ArrayList<String>();
		for (Effect e : Channel(channel))
			names.add(e.kind.name);
		return names;
	}

	/** Adds an instance of the available effect effectId at the end of the channel's effects. */
	public static boolean Add(int channel, int effectId)
	{
		if (effectId < 0 || effectId >= kinds.size())
			return false;
		Effect e = new Effect(kinds.get(effectId));
		effects.put(e.handle, e);
		Channel(channel).add(e);
		return true;
	}

	public static void Remove(int channel, long effect)
	{
		Channel(channel).remove(effects.remove(effect));
	}

	private static List<Effect> Channel(int channel)
	{
		if (!channels.containsKey(channel))
			channels.put(channel, new ArrayList<Effect>());
		return channels.get(channel);
	}

	/** Lists the effects of the channel that the box shows. */
	@Implementation
	protected void NativeRefreshFxAdapter(long nativeObjPtr)
	{
		ReflectionHelpers.callInstanceMethod(box, "ClearFxAdapter");
		for (Effect e : Channel((Integer) ReflectionHelpers.getField(box, "theChannelID")))
			ReflectionHelpers.callInstanceMethod(box, "AddElementToFxAdapter", ClassParameter.from(String.class, e.kind.name),
					ClassParameter.from(long.class, e.handle), ClassParameter.from(boolean.class, e.bypass));
	}

	/** Lists the controls of the effect that the box has selected. */
	@Implementation
	protected void NativeRefreshControlsAdapter(long nativeObjPtr)
	{
		ReflectionHelpers.callInstanceMethod(box, "ClearControlsAdapter");
		long current = ReflectionHelpers.callInstanceMethod(box, "GetCurrentEffectPtr");
		if (effects.containsKey(current))
			for (int i = 0; i < effects.get(current).kind.controls.length; i++)
				ReflectionHelpers.callInstanceMethod(box, "AddElementToControlsAdapter", ClassParameter.from(long.class, current),
						ClassParameter.from(int.class, i), ClassParameter.from(String.class, effects.get(current).kind.controls[i]));
	}

	@Implementation protected float NativeGetControlValue(long effect, int index) { return effects.get(effect).values[index]; }
	@Implementation protected void NativeSetControlValue(long effect, int index, float val) { effects.get(effect).values[index] = val; }
	@Implementation protected String[] NativeGetPresetsList(long effect) { return effects.get(effect).kind.presetNames.toArray(new String[0]); }
	@Implementation protected int NativeGetCurrentPreset(long effect) { return effects.get(effect).preset; }
	@Implementation protected boolean NativeGetBypass(long effect) { return effects.get(effect).bypass; }
	@Implementation protected void NativeSetBypass(long effect, boolean bypass) { effects.get(effect).bypass = bypass; }

	/** The value in the control's unit, e.g. 0.25 of Time (0..1000 ms) reads "250.0 ms". */
	@Implementation
	protected String NativeGetFormattedControlValue(long effect, int index)
	{
		Kind k = effects.get(effect).kind;
		return String.format(Locale.US, "%.1f %s", k.min[index] + effects.get(effect).values[index] * (k.max[index] - k.min[index]), k.units[index]);
	}

	@Implementation
	protected void NativeSetPreset(long effect, int presetID)
	{
		Effect e = effects.get(effect);
		System.arraycopy(e.kind.presets.get(presetID), 0, e.values, 0, e.values.length);
		e.preset = presetID;
	}

	/** A built-in preset is kept; a saved one goes, and the instances on it go back to the first. */
	@Implementation
	protected boolean NativeDeletePreset(long effect, int presetID)
	{
		Kind k = effects.get(effect).kind;
		if (presetID < k.builtIn || presetID >= k.presets.size())
			return false;
		k.presetNames.remove(presetID);
		k.presets.remove(presetID);
		for (Effect e : effects.values())
			if (e.kind == k && e.preset >= presetID)
				e.preset = e.preset == presetID ? 0 : e.preset - 1;
		return true;
	}

	/** Saves the values as the last preset, in place of a saved one of that name; a built-in name is refused. */
	@Implementation
	protected boolean NativeSavePreset(long effect, String presetName)
	{
		Effect e = effects.get(effect);
		int existing = e.kind.presetNames.indexOf(presetName);
		if (existing >= 0 && !NativeDeletePreset(effect, existing))
			return false;
		e.kind.presetNames.add(presetName);
		e.kind.presets.add(e.values.clone());
		e.preset = e.kind.presets.size() - 1;
		return true;
	}
}
