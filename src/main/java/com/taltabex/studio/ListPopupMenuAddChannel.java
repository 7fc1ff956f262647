/*
 * Maps the selected row to an action: 0 adds an empty audio track, and 1 or 2 ask parent to add a
 * MIDI track or an instrument. parent must be assigned before rows 1 or 2 can be picked.
 */
package com.taltabex.studio;

import android.view.View;

public class ListPopupMenuAddChannel extends ListPopupMenuBase {
    public ListPopupMenuAddChannel(View ref) {
        super(ref);
    }

    public TransportFragment parent;

    @Override
    protected void SelectItem(int index) {
        if (index == 0) // add empty audio track
            Song.AddTrack();
        else if (index == 1) // add midi track
            parent.AskToAddMIDITrack();
        else if (index == 2) // add instrument
            parent.AskToAddInstrument();

    }

}
