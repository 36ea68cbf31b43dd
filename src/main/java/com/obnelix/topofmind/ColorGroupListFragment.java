/*
 * Lists the app's color groups, marks each one that some widget configuration still references,
 * and lets the user add, edit or delete groups. onCreateView inflates the screen and wires its
 * buttons, and each onResume calls loadGroups. loadGroups reads the groups, rebuilds the in-use
 * ids from widget_conf rows whose param is 'Color_Group_ID', and installs a fresh
 * GroupListAdapter. Row clicks and long presses record selectedName and open the editor or the
 * context menu. Context-menu positions index groupKeys, so groupKeys must come from the same load
 * as the adapter. A delete moves affected widgets to group 1 and then reloads.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ColorGroupListFragment extends ListStateFragment implements View.OnClickListener {
    /**
     * Groups from the repository in their map order; replaced by each loadGroups call.
     */
    LinkedHashMap<Integer, MyApp.GroupInfo> groups;

    TextView titleIndicator;
    TextView headerTitle;
    TextView buttonListBack;
    TextView buttonApply;
    ImageView buttonListNew;
    TextView buttonCancel;
    FloatingActionButton addFab;

    /**
     * Name of the row last clicked or long-pressed; onCreateContextMenu reads it to hide Delete
     * for the group named "Default".
     */
    String selectedName;
    /**
     * Key snapshot of groups taken on each load; list position n maps to groups.get(groupKeys[n]),
     * e.g. keys [1, 4, 7] give position 1 the group under key 4.
     */
    Object[] groupKeys;

    View rootView;
    ListView listView;
    /**
     * Group ids referenced by widget configurations, each stored with itself as value; get()
     * returns 0 for an absent id, so 0 means "not in use".
     */
    SparseIntArray inUseIds;

    /**
     * Group count from the last load, passed to the host activity's checkGroupLimit before a new
     * group is started.
     */
    int groupCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts empty so groups is non-null before the first onResume load.
        groups = new LinkedHashMap<>();

        rootView = inflater.inflate(R.layout.mainfragment_layout, container, false);

        listView = rootView.findViewById(R.id.listNotes);
        // Long presses on list rows build their menu through this fragment's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        headerTitle =  rootView.findViewById(R.id.headerTitle);
        headerTitle.setText(getString(R.string.colorGroupTitleText));
        titleIndicator =  rootView.findViewById(R.id.titleIndicator);
        titleIndicator.setText(getString(R.string.widgetIndicatorTitle));
        buttonCancel = rootView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonCancel.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        buttonCancel.setText(getString(R.string.buttonExit));

        buttonListBack = rootView.findViewById(R.id.buttonListBack);
        buttonListBack.setVisibility(View.GONE);

        buttonListNew = rootView.findViewById(R.id.buttonListNew);
        buttonListNew.setOnClickListener(this);
        buttonListNew.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        buttonApply = rootView.findViewById(R.id.buttonApply);
        buttonApply.setVisibility(View.GONE);

        addFab = rootView.findViewById(R.id.addActionFab);
        addFab.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Passes the list to the inherited saveScrollPosition whenever the fragment leaves the
        // foreground.
        saveScrollPosition(1, listView);
    }

    /**
     * Row adapter for one loaded group map; loadGroups creates a new one on every load.
     */
    public class GroupListAdapter extends BaseAdapter implements View.OnClickListener, View.OnCreateContextMenuListener {
        String text;
        LinkedHashMap<Integer, MyApp.GroupInfo> groups;
        /**
         * Keys taken from the map when the adapter is built; positions index this array the same
         * way the fragment's groupKeys does.
         */
        private Object[] keys;

        class RowViewHolder {
            public View rowView;
            public ImageView imageView;
            public TextView textNote;
            public ImageView statusImage;
            public CheckBox checkBox;
        }

        public GroupListAdapter(LinkedHashMap<Integer, MyApp.GroupInfo> groups, ListView listView) {
            this.groups = groups;
            this.keys = groups.keySet().toArray();

            // A new adapter is created on every resume, but the ListView keeps its footer, so this
            // check adds the footer only once.
            if (listView.getFooterViewsCount() == 0) {
                View footer;
                LayoutInflater inflater = (getActivity().getLayoutInflater());
                footer = inflater.inflate(R.layout.listview_goals_footer, listView, false);
                TextView textView = footer.findViewById(R.id.textView);
                textView.setBackgroundColor(getResources().getColor(R.color.WHITE));
                listView.addFooterView(footer);
            }
        }

        /**
         * Maps a row position to its group's id, not to the map key.
         */
        public int getGroupId(int position)	{
            return groups.get(this.keys[position]).groupId;
        }


        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public String getItem(int position) {
            return groups.get(this.keys[position]).groupName;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Cached per call; the row's label is the group name.
            text = this.getItem(position);
            View temp ;
            RowViewHolder viewHolder;

            // recycle existing view if passed as parameter
            if (convertView == null) {

                // Inflates a fresh row only when the ListView offers no recycled view, and stores
                // its child views in a tag so later rebinds skip findViewById.
                LayoutInflater inflater = (LayoutInflater)  context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                temp = inflater.inflate(R.layout.row, null, true);

                viewHolder = new RowViewHolder();

                viewHolder.rowView = temp.findViewById(R.id.rowView);
                viewHolder.imageView = temp.findViewById(R.id.imageView);
                viewHolder.textNote = temp.findViewById(R.id.textNote);
                viewHolder.statusImage = temp.findViewById(R.id.statusImage);
                viewHolder.checkBox = temp.findViewById(R.id.checkBox);

                temp.setTag(viewHolder);
            }
            else	{
                temp = convertView;
            }


            // Recycled and new rows both carry a RowViewHolder tag, so this cast serves both
            // branches.
            viewHolder = (RowViewHolder) temp.getTag();

            viewHolder.textNote.setText(text);
            viewHolder.imageView.setImageResource(R.drawable.ic_color_lens_black_24dp);
            // The shared row layout has a checkbox that this list never uses.
            viewHolder.checkBox.setVisibility(View.GONE);


            int groupId = groups.get(keys[position]).groupId;
            // Marks a row as in use when any widget configuration references its group id.
            if (inUseIds.get(groupId) != 0) {
                viewHolder.statusImage.setImageResource(R.drawable.btn_radio_on);
                viewHolder.rowView.setBackgroundDrawable(
                    MyApp.createClickDrawable(R.color.IN_USE)
                );

            } else {
                viewHolder.statusImage.setImageResource(R.drawable.btn_radio_off);
                viewHolder.rowView.setBackgroundDrawable(
                    MyApp.createClickDrawable(R.color.NOT_IN_USE)
                );
            }

            // Listeners are re-set on each bind so a recycled row acts for its current position.
            viewHolder.rowView.setOnClickListener(view -> {
                selectedName = getItem(position);
                if (editOnClick) {
                    openColorEditor(getGroupId(position));
                }
                else {
                    getActivity().openContextMenu(view);
                }
            });

            // Returning false leaves the long press unconsumed, so the ListView still builds its
            // context menu after selectedName is set.
            viewHolder.rowView.setOnLongClickListener(view -> {
                selectedName = getItem(position);
                return false;
            });

            return temp;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)	 {
        // The position comes from the ListView's menu info and indexes groupKeys from the last
        // load.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        DialogInterface.OnClickListener dialogClickListener;

        final int itemId = item.getItemId();
        if (itemId == R.id.groupEdit) {
            ((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Context Menu - Edit");
            openColorEditor(groups.get(groupKeys[position]).groupId);
            return true;
        } else if (itemId == R.id.groupDelete) {
            ((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Context Menu - Delete");
            String message;
            boolean inUse;
            int msgId;
            int groupId = groups.get(groupKeys[position]).groupId;
            // An in-use group gets a stronger warning message, but either answer still allows
            // deletion.
            inUse = inUseIds.get(groupId) != 0;

            if (!inUse) {
                msgId = R.string.msgDeleteGroup;
            } else {
                msgId = R.string.msgDeleteGroupStillInUse;
            }

            // The group is captured now, so the dialog deletes this group even if the list reloads
            // before the user answers.
            MyApp.GroupInfo target = groups.get(groupKeys[position]);
            message = "'" + groups.get(groupKeys[position]).groupName + "'\n\n" + getString(msgId);

            dialogClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteGroup(target);
                }
            };

            new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton("Yes",
                    dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        }
        else {

            // Items not handled here return false so other handlers may take them.
            return false;
        }

        return true;
    }


    @Override
    public void onResume() {
        // Set before super.onResume, so any use of screenName there already holds this fragment's
        // name.
        ListStateFragment.screenName = ColorGroupListFragment.class.getSimpleName();
        super.onResume();
        // Reloads on every resume, picking up groups changed in ColorActivity.
        loadGroups();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // saveScrollPosition runs first, then the inherited resumeTop and resumeIndex go into the
        // bundle.
        saveScrollPosition(1, listView);
        savedState.putInt("resumeTop", resumeTop);
        savedState.putInt("resumeIndex", resumeIndex);
    }

    private void openColorEditor(int groupId) {
        // Opens ColorActivity in color-group mode on an existing group; the new-group path sends
        // no INTEGER_KEY.
        Intent colorIntent = new Intent(context, ColorActivity.class);
        colorIntent.putExtra("TypeKey", "ColorGroup");
        colorIntent.putExtra("INTEGER_KEY", groupId);
        startActivity(colorIntent);
    }

    private void loadGroups() {
        // An empty result triggers a restore of the default group under key 1, before the keys are
        // taken.
        groups = repository.getColorGroups();

        // Restore the default group when no group exists
        if (groups.isEmpty()) {
            MyApp.GroupInfo group = repository.defaultColorGroup();
            groups.put(1, group);
            repository.resetDefaultColorGroup();
            MyApp.showToastResource(R.string.groupRestoredText);
        }

        // Taken after the possible default restore, so a restored group is included.
        groupKeys = groups.keySet().toArray();

        // Collect the group ids referenced by widget configurations
        SparseIntArray usedGroups = new SparseIntArray();
        // Only the value column is read; null or empty values are skipped.
        Cursor cursor = repository.getReadableDatabase()
                .query("widget_conf", null, "param = 'Color_Group_ID'", null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                if (value != null && !value.isEmpty()) {
                    // A non-empty value that is not an integer makes Integer.valueOf throw here.
                    int usedGroupId = Integer.valueOf(value);
                    usedGroups.put(usedGroupId, usedGroupId);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        inUseIds = usedGroups;

        groupCount = groups.size();
        GroupListAdapter adapter  = new ColorGroupListFragment.GroupListAdapter(groups, listView );
        listView.setAdapter(adapter);
        // The new adapter resets the list, so the inherited scroll values are applied again.
        listView.setSelectionFromTop(resumeIndex, resumeTop);
    }

    /**
     * Deletes the group, moves any widgets still using it to group 1 and reports them, then
     * reloads the list.
     */
    private void deleteGroup(MyApp.GroupInfo group) {

        List<String> affectedWidgetNames = new ArrayList<>();
        // The group is removed before its widgets are moved. The in-use check relies on the ids
        // from the last load.
        repository.deleteColorGroup(group);

        // Move widgets that used the deleted group to the default group
        int groupId = group.groupId;
        if (inUseIds.get(groupId) != 0) {
            LinkedHashMap<Integer, MyApp.WidgetConfig> widgetConfigs =
                    repository.getWidgetConfigMap();
            Object[] keys = widgetConfigs.keySet().toArray();
            for (int i = 0; i < widgetConfigs.size(); i++) {
                // Widgets of this group get the default group's id, name and style ids, which
                // replace the old ones before the background is cycled and saved.
                if (widgetConfigs.get(keys[i]).colorGroupId == groupId) {
                    // Fetched for each matching widget; group 1 is the target for all moved
                    // widgets.
                    MyApp.GroupInfo defaultGroup = repository.getColorGroup(1);
                    widgetConfigs.get(keys[i]).colorGroupId = defaultGroup.groupId;
                    widgetConfigs.get(keys[i]).colorGroupName = defaultGroup.groupName;
                    widgetConfigs.get(keys[i]).backgroundIds = defaultGroup.styleIds;
                    // Called after backgroundIds is replaced, so the cycle works on the default
                    // group's style ids.
                    widgetConfigs.get(keys[i]).cycleBackgroundId();
                    repository.saveWidget(widgetConfigs.get(keys[i]));
                    affectedWidgetNames.add(widgetConfigs.get(keys[i]).name);
                }
            }

            // The name list prints in List form, e.g. two widgets give "[Clock, Notes]" under the
            // header text.
            String message = getString(R.string.affectedWidgetsText)+"\n"+affectedWidgetNames;


            // Does nothing; the OK button only closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            };

            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton("OK", dialogClickListener)
                    .show();
        }
        // Reloads even when no widget was moved, so the deleted group disappears and inUseIds is
        // refreshed.
        loadGroups();
    }


    @Override
    public void onClick(View view) {
        Intent listIntent;
        int id = view.getId();
        if (id == R.id.buttonCancel) {
            ((MainActivity)getActivity()).handleBackPress();
            return;

        } else if (id == R.id.buttonListNew || id == R.id.addActionFab) {
            ((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Button - Add New Item");
            // The limit check is asked of whichever host activity type is present; any other host
            // gets no new group.
            if (getActivity() instanceof ColorGroupActivity) {
                if (((ColorGroupActivity) getActivity()).checkGroupLimit(groupCount)) {
                    Activity activity = getActivity();
                    listIntent = new Intent(activity, ColorActivity.class);
                    // No INTEGER_KEY is sent, which ColorActivity receives as a new group rather
                    // than an edit.
                    listIntent.putExtra("TypeKey", "ColorGroup");
                    activity.startActivity(listIntent);
                }
            }
            else if (getActivity() instanceof MainActivity) {
                if (((MainActivity) getActivity()).checkGroupLimit(groupCount)) {
                    Activity activity = getActivity();
                    listIntent = new Intent(activity, ColorActivity.class);
                    listIntent.putExtra("TypeKey", "ColorGroup");
                    activity.startActivity(listIntent);
                    }
            }
        }
    }



        @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The footer is no group: it gets no menu.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position >= groupKeys.length) return;
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(R.string.contextMenuTitle);
        inflater.inflate(R.menu.colorgroup_list_context, menu);

        // selectedName was set by the row's click or long-click listener just before this menu was
        // built.
        if (selectedName.equals("Default")) {
            menu.removeItem(R.id.groupDelete);
        }
    }

}
