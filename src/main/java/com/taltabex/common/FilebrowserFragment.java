/*
 * Shows a dialog that lists one directory at a time, lets the user enter subfolders and go back
 * up, pick a file or the current folder, and delete checked entries. A caller sets the start
 * folder, type filter, directory mode and a FilebrowserHandler before showing it. onCreateView
 * loads the list and builds the adapter, and later navigation goes through RefreshView, which
 * refills the same list object the adapter wraps. The inner adapter keeps the highlighted row and
 * the files checked for deletion. The fragment keeps the folder and extension filter, and passes
 * confirm and cancel on to the handler.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilebrowserFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Number of filter modes; CycleFiletypesToShow wraps modulo this, so the type constants below
     * must stay 0 to FILETYPES_COUNT - 1, e.g. from MIDI (4) the next mode is (4 + 1) % 5 = 0,
     * ALL.
     */
    public static final int FILETYPES_COUNT = 5;
    public static final int FILETYPE_ALL = 0;
    public static final int FILETYPE_SONG = 1;
    public static final int FILETYPE_AUDIO = 2;
    public static final int FILETYPE_SOUNDFONT = 3;
    public static final int FILETYPE_MIDI = 4;

    private static final String TAG = "FileBrowser";

    private FilebrowserHandler filebrowserHandler = null;

    private TextView textCurrentDir = null;
    private Button deleteCheckedButton = null;
    private ListView fileListView = null;
    private FilesAdapter currentFilesAdapter = null;
    private List<File> currentFileList = null;
    /**
     * "/" acts as the "no folder chosen" marker: onCreateView swaps it for the application storage
     * path.
     */
    private File currentDir = new File("/");
    private boolean directorySelectionMode = false;
    /* file extensions shown in the file browser listview */
    List<String> extensionsToShow = new ArrayList<String>();

    private int filetypesToShow = FILETYPE_ALL;

    private View fragmentView = null;

    /**
     * Draws each entry as a checkbox plus a name and tracks two separate states: the single
     * highlighted file (for confirm) and the set of checked files (for delete).
     */
    private class FilesAdapter extends ArrayAdapter<File> implements CompoundButton.OnCheckedChangeListener {
        /**
         * -1 means no file highlighted; OnConfirmPressed does nothing while it is -1.
         */
        private int selectedFilePos = -1;
        /**
         * Holds File objects matched by equals, so a file stays checked when its row view is
         * recycled for another position.
         */
        private ArrayList<File> markedForDeletion = new ArrayList<File>();

        public void ClearSelectedFilePos() {
            SetSelectedFilePos(-1);
        }

        public void ClearSelections() {
            markedForDeletion.clear();
            ClearSelectedFilePos();
        }

        public void DeleteCheckedFiles() {
            if(markedForDeletion.isEmpty()) {
                return;
            }
            for (File file : markedForDeletion) {
                file.delete();
            }
            ClearSelections();
        }

        public int GetSelectedFilePos() {
            return selectedFilePos;
        }

        /**
         * notifyDataSetChanged makes every visible row redraw, so the old highlight is removed and
         * the new one is painted by getView.
         */
        public void SetSelectedFilePos(int selectedFilePos) {
            this.selectedFilePos = selectedFilePos;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            CheckBox checkbox;
            TextView text;
            LinearLayout row;
            Resources resources;

            File item = getItem(position);

            // Rows are built in code with the checkbox at child 0 and the text at child 1; the
            // recycled-view branch reads them back by those indexes, so the order must match.
            if (convertview == null) {
                row = new LinearLayout(getContext());
                checkbox = new CheckBox(getContext());
                // A focusable checkbox inside a ListView row would take the row's clicks, and
                // onItemClick would not fire.
                checkbox.setFocusable(false);
                checkbox.setOnCheckedChangeListener(this);
                row.addView(checkbox, 0);
                text = new TextView(getContext());
                row.addView(text, 1);
            } else {
                row = (LinearLayout) convertview;
                checkbox = (CheckBox) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            }

            text.setTextColor(Color.WHITE);

            /* Show directories with bold style */
            if (item.isDirectory()) {
                text.setTypeface(null, Typeface.BOLD);
                text.setText("[ " + item.getName() + " ]");
            } else {
                text.setTypeface(null, Typeface.NORMAL);
                text.setText(item.getName());
            }

            text.setTextSize(23.0f);
            text.setPadding(10, 7, 7, 7);

            /* highlight selected file */
            if (position == selectedFilePos) {
                resources = parent.getContext().getResources();
                row.setBackgroundColor(resources.getColor(R.color.tab_btn_pressed));
            } else {
                row.setBackgroundColor(Color.BLACK);
            }

            // The tag must be set before setChecked: setChecked fires onCheckedChanged, which
            // reads the tag, and a recycled row would otherwise add or remove the file it showed
            // before.
            checkbox.setTag(item);
            checkbox.setChecked(markedForDeletion.contains(item));

            return (row);
        }

        FilesAdapter(Context context, int textViewResourceId,
                     List<File> objects) {

            super(context, textViewResourceId, objects);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            File file = (File) buttonView.getTag();

            // Adds or removes only when the list and the box disagree, so redraws that re-apply
            // the same state add no duplicates.
            boolean isMarkedForDeletion = markedForDeletion.contains(file);
            if (isMarkedForDeletion && !isChecked) {
                markedForDeletion.remove(file);
            } else if (!isMarkedForDeletion && isChecked) {
                markedForDeletion.add(file);
            }

            // The delete button is visible only while at least one file is checked.
            SetDeleteCheckedButtonVisibility(!markedForDeletion.isEmpty());
        }
    }

    /* add new extension to extensions filter */
    private void AddToExtensionsFilter(String extension) {
        extensionsToShow.add(extension);
    }

    private void ClearExtensionsFilter() {
        extensionsToShow.clear();
    }

    private void CycleFiletypesToShow() {
        // Changes the filter and reloads the list straight away, since SetExtensionsFilter alone
        // does not refresh.
        SetExtensionsFilter((filetypesToShow + 1) % FILETYPES_COUNT);
        RefreshView();
    }

    private boolean IsExtensionsFilterEmpty() {
        return extensionsToShow.size() == 0;
    }

    private void OnBackPressed() {
        Log.e(TAG, "GO UP. Now in " + currentDir.getPath() + " Parent: " + currentDir.getParent());
        // Stops at the root, so going back from "/" leaves the view unchanged.
        if (!currentDir.getPath().equals("/")) {
            currentDir = currentDir.getParentFile();
            RefreshView();
        }
    }

    private void OnCancelPressed() {
        if (filebrowserHandler != null) {
            filebrowserHandler.OnFilebrowserCancel(this);
        }
    }

    private void OnConfirmPressed() {
        File fileBrowserSelection;

        // In directory mode the folder being viewed is the result, and no row needs to be
        // highlighted.
        if (directorySelectionMode) {
            fileBrowserSelection = currentDir;
        } else {
            int selectedFilePos = currentFilesAdapter.GetSelectedFilePos();
            if (selectedFilePos == -1) {
                /* nothing selected */
                return;
            }
            fileBrowserSelection = (File) fileListView
                    .getItemAtPosition(selectedFilePos);
        }

        if (filebrowserHandler != null) {
            filebrowserHandler.OnFilebrowserConfirm(this, fileBrowserSelection);
        }

    }

    private void OnDeleteSelectedFiles() {
        // RefreshView reloads the folder afterwards so the deleted entries drop out of the list.
        currentFilesAdapter.DeleteCheckedFiles();
        RefreshView();
    }

    /**
     * The first call creates the list. Later calls refill that same object, because
     * SetupFilesAdapter gave it to the adapter as its backing list, and a new list would leave the
     * adapter showing stale entries.
     */
    private void RefreshCurrentFileList() {
        if (currentFileList == null) {
            currentFileList = FileUtils.getFileList(currentDir.getPath(), extensionsToShow);
        } else {
            currentFileList.clear();
            currentFileList.addAll(FileUtils.getFileList(currentDir.getPath(), extensionsToShow));
        }
    }

    /**
     * Needs the adapter and views from onCreateView. ClearSelections ends in notifyDataSetChanged,
     * which redraws the refilled list and resets highlight, checks and, indirectly, nothing else.
     */
    private void RefreshView() {
        RefreshCurrentFileList();
        Log.i(TAG, "current files adapter: " + currentFilesAdapter);
        currentFilesAdapter.ClearSelections();
        textCurrentDir.setText(currentDir.getPath());
    }

    public void RemoveFromExtensionsFilter(String extension) {
        if (extensionsToShow.contains(extension)) {
            extensionsToShow.remove(extension);
        }
    }

    public void SetCurrentDir(String newDir) {
        currentDir = new File(newDir);
    }

    private void SetDeleteCheckedButtonVisibility(boolean visible) {
        deleteCheckedButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void SetDirectorySelectionMode(boolean directorySelectionMode) {
        this.directorySelectionMode = directorySelectionMode;
        // The title is set only if the dialog exists; otherwise onCreateView's call to
        // SetExtensionsFilter sets it later, using this mode.
        if (this.directorySelectionMode) {
            if (getDialog() != null) {
                getDialog().setTitle(R.string.select_folder);
            }
        } else {
            // Leaving directory mode re-applies the current type filter, which also restores the
            // type-specific title.
            SetExtensionsFilter(filetypesToShow);
        }
    }

    /**
     * Replaces the extension list for the given mode and picks a matching title; ALL and unknown
     * values leave the list empty and keep the generic select_file title.
     */
    public void SetExtensionsFilter(int filetype) {
        this.filetypesToShow = filetype;
        ClearExtensionsFilter();
        int stringId = R.string.select_file;
        switch (this.filetypesToShow) {
            case (FilebrowserFragment.FILETYPE_SONG):
                AddToExtensionsFilter("sng");
                AddToExtensionsFilter("sgw");
                stringId = R.string.open_song;
                break;
            case (FilebrowserFragment.FILETYPE_AUDIO):
                AddToExtensionsFilter("wav");
                AddToExtensionsFilter("aiff");
                AddToExtensionsFilter("aif");
                AddToExtensionsFilter("w64");
                AddToExtensionsFilter("mp3");
                stringId = R.string.import_audio_file;
                break;
            case (FilebrowserFragment.FILETYPE_SOUNDFONT):
                AddToExtensionsFilter("sf2");
                stringId = R.string.select_soundfont;
                break;
            case (FilebrowserFragment.FILETYPE_MIDI):
                AddToExtensionsFilter("mid");
                stringId = R.string.import_midi_file;
                break;
            case (FilebrowserFragment.FILETYPE_ALL):
                /*fall through*/
            default:
                break;
        }

        if (getDialog() != null) {
            // Directory mode always wins over the type-specific title.
            int titleId = (directorySelectionMode ? R.string.select_folder : stringId);
            getDialog().setTitle(titleId);
        }
    }

    private ArrayAdapter<File> SetupFilesAdapter() {
        ArrayAdapter<File> adapter = null;
        List<File> list = currentFileList;
        if (list != null) {
            // The adapter wraps currentFileList itself, which is why RefreshCurrentFileList must
            // never replace that object.
            currentFilesAdapter = new FilesAdapter(getActivity(), android.R.layout.simple_list_item_1, list);
            adapter = currentFilesAdapter;
        }
        return adapter;
    }

    public void SetFilebrowserHandler(FilebrowserHandler handler) {
        filebrowserHandler = handler;
    }


    @Override
    public void onClick(View sourceView) {
        switch (sourceView.getId()) {
            case R.id.button_back:
                OnBackPressed();
                break;

            case R.id.button_delete_checked:
                OnDeleteSelectedFiles();
                break;

            case R.id.button_cancel:
                OnCancelPressed();
                break;

            case R.id.button_confirm:
                OnConfirmPressed();
                break;

            default:
                Log.e(TAG, "Button not handled");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.filebrowser, container, false);
        fileListView = (ListView) fragmentView.findViewById(R.id.listview_files);
        deleteCheckedButton = (Button) fragmentView.findViewById(R.id.button_delete_checked);
        textCurrentDir = (TextView) fragmentView.findViewById(R.id.textview_location);

        DiapasonApp application = (DiapasonApp) getActivity().getApplication();
        /* if filebrowser was created with a meaningless root folder, force
         * default application folder selection */
        if (currentDir.getPath().equals("/")) {
            SetCurrentDir(application.GetStoragePath());
        }

        // The list is loaded with whatever filter the caller set before showing; the
        // SetExtensionsFilter call below rebuilds the same extensions and sets the title now that
        // the view exists.
        RefreshCurrentFileList();

        textCurrentDir.setText(currentDir.getPath());

        ArrayAdapter<File> adapter = SetupFilesAdapter();
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(this);
        fileListView.setDrawSelectorOnTop(true);
        fragmentView.findViewById(R.id.button_cancel).setOnClickListener(this);
        fragmentView.findViewById(R.id.button_confirm).setOnClickListener(this);
        fragmentView.findViewById(R.id.button_back).setOnClickListener(this);
        fragmentView.findViewById(R.id.button_delete_checked).setOnClickListener(this);
        SetExtensionsFilter(filetypesToShow);

        return fragmentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent /*ListView*/, View view,
                            int pos, long id) {
        File fileFolder = (File) parent.getItemAtPosition(pos);

        // A directory is entered at once. A file is highlighted only outside directory mode, so in
        // that mode file taps do nothing.
        if (fileFolder.isDirectory()) {
            currentDir = fileFolder;
            RefreshView();
        } else if (!directorySelectionMode) {
            // Gives immediate feedback; the redraw from SetSelectedFilePos then paints the row
            // with the adapter's highlight color.
            view.setBackgroundResource(R.color.filebrowser_selected);
            ((FilesAdapter) parent.getAdapter()).SetSelectedFilePos(pos);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        /* fixed width, full height, fullscreen window */
        getDialog().getWindow().setLayout((int) (500 * RenderingUtils.GetDip()), LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    }

}
