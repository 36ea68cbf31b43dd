/*
 * Shows the stored widget configs as a list where the user can add, edit, mark not in use or
 * delete them. onResume registers a local broadcast receiver and calls refreshList. refreshList
 * reloads the map from the repository, rebuilds keys, installs a new WidgetAdapter and restores
 * the saved scroll position; onPause saves that position and unregisters the receiver. Row taps go
 * through the adapter's onRowClick. Context-menu choices write to the repository and then refresh,
 * so widgets and keys must always be replaced together.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the widget configs from the repository; a row position maps to a widget through keys,
 * which follows the map's insertion order.
 */
public class WidgetListFragment extends ListStateFragment implements View.OnClickListener
{
	ListView listView;
    FloatingActionButton addFab;
    /**
     * Set in onAttach; the receiver does nothing while this is still null.
     */
    Activity activity;
    View rootView;
    LinkedHashMap<Integer, MyApp.WidgetConfig> widgets;
	/**
	 * A snapshot of the widgets key order taken in refreshList, so it goes stale if widgets is
	 * replaced without rebuilding it.
	 */
	Object[] keys;
	TextView headerText;
	TextView indicatorText;
    TextView cancelButton;
    TextView backButton;
    TextView applyButton;
    ImageView newButton;
    LinearLayout bottomButtons;
    /**
     * A scratch list of the widget ids already taken, refilled on each add click before a free id
     * is searched for.
     */
    List<Integer> ids;
   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.mainfragment_layout, container, false);

		ids = new ArrayList<>();
		listView = rootView.findViewById(R.id.listNotes);
		// Makes the fragment the menu source, so a long press on a row reaches
		// onCreateContextMenu, and the chosen item reaches onContextItemSelected.
		listView.setOnCreateContextMenuListener(this);
	   
    	headerText = rootView.findViewById(R.id.headerTitle);
    	headerText.setText(getString(R.string.widgetProfileTitle));
       
        indicatorText = rootView.findViewById(R.id.titleIndicator);
        indicatorText.setText(getString(R.string.widgetIndicatorTitle));
        
    	cancelButton = rootView.findViewById(R.id.buttonCancel);
    	cancelButton.setOnClickListener(this);
    	cancelButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
    	cancelButton.setText(getString(R.string.buttonExit));

    	backButton = rootView.findViewById(R.id.buttonListBack);
    	backButton.setVisibility(View.GONE);

    	bottomButtons = rootView.findViewById(R.id.bottomButtons);
        // The "BooleanIntentKey" argument hides the bottom button bar only when it is present and
        // true; when the arguments are missing, the bar stays shown.
        Bundle extras = getArguments();
        boolean hideBottomButtons = false;
        if (extras != null && extras.containsKey("BooleanIntentKey"))
        {
        	hideBottomButtons = extras.getBoolean("BooleanIntentKey");
        }

        newButton = rootView.findViewById(R.id.buttonListNew);
        newButton.setOnClickListener(this);
        newButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
        if (hideBottomButtons)
        {
        	bottomButtons.setVisibility(View.GONE);
        }

		applyButton = rootView.findViewById(R.id.buttonApply);
		applyButton.setVisibility(View.GONE);

        addFab = rootView.findViewById(R.id.addActionFab);
        addFab.setOnClickListener(this);
		
		return rootView;
	}
	
    @Override
    public void onAttach(Activity activity)
    {
      super.onAttach(activity);
      try
      {
    	  this.activity = activity;
      } 
      catch (ClassCastException e)
      {
        e.printStackTrace();
      }
    }
    
    @Override
    public void onPause()
    {
      super.onPause();
      // The scroll position is kept so refreshList can restore it; the receiver only gets
      // broadcasts between registration in onResume and this call.
      saveScrollPosition(1, listView);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onResume()
    {
      super.onResume();
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver,new IntentFilter("NotesBroadcastIntentKey"));
      // screenName is a static ListStateFragment field, so the screen that resumed last sets the
      // name that every analytics call here sends.
      screenName = WidgetListFragment.class.getSimpleName();

      // Reloads from the repository on every resume, so changes saved by other screens show up.
      refreshList();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Captures the current scroll position first, so the bundle gets fresh values rather than
    	// those from the last pause.
    	saveScrollPosition(1, listView);
    	outState.putInt("resumeTop", resumeTop);
    	outState.putInt("resumeIndex", resumeIndex);
    }
    
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Back is routed to whichever of the two known host activities is present; any other host
		// ignores the tap.
		case R.id.buttonCancel:
			FragmentActivity parent = getActivity();
			if (parent instanceof ListWidgetsActivity)
			{
				((ListWidgetsActivity)getActivity()).handleBackPress();
			}
			else if (parent instanceof MainActivity)
			{
				((MainActivity)getActivity()).handleBackPress();
			}
			
			break;
			
		case R.id.addActionFab:
		case R.id.buttonListNew:
			((MainActivity)getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Button - Add New Item");
			// ids is rebuilt from the current widgets in case the map changed since the last
			// click.
			ids.clear();
			for (int i = 0; i < widgets.size(); i++)
			{
				ids.add(widgets.get(keys[i]).widgetId);
			}

			// new widgets get the first free id counting down from 0
			int newWidgetId = 0;
			// Example: with ids 0 and -1 taken, the loop tests 0, then -1, and stops at -2, which
			// becomes the new id.
			while (true)
			{
				if (ids.contains(newWidgetId))
				{
					newWidgetId--;
				}
				else
				{
					break;
				}
			}

			MainActivity mainActivity = (MainActivity)getActivity();
			Intent intent = new Intent(mainActivity, EditWidgetActivity.class);
			// "NewWidget" together with the chosen id puts the editor in create mode.
			intent.putExtra("TypeKey", "NewWidget");
			intent.putExtra("INTEGER_KEY", newWidgetId);
			mainActivity.startActivity(intent);
			
			break;
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(R.string.contextMenuTitle);
        inflater.inflate(R.menu.widget_list_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean handled = true;
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row's list position, used directly as an index into keys.
        final int position = info.position;

        switch (item.getItemId())
        	{
		        case R.id.widgetNotInUse:
		        	((MainActivity)getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Context Menu - Not In Use");
		        	// The config object is changed in place, then saved, and the list is reloaded
		        	// from the repository so the row colour updates.
		        	widgets.get(keys[position]).inUse = false;
		        	repository.saveWidget(widgets.get(keys[position]));
		        	refreshList();
		        	// the item is still reported as not handled
		        	handled = false;
		        	break;
		        	
		        case R.id.widgetEdit:
		        	((MainActivity)getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Context Menu - Edit");
		        	int widgetId = widgets.get(keys[position]).widgetId;
		        	((MainActivity)getActivity()).openEditWidget(widgetId);
		        	break;
		        	
		        case R.id.widgetDelete:
		        	((MainActivity)getActivity()).sendAnalyticsEvent("User Interface", ListStateFragment.screenName, "Context Menu - Delete");
		        	// The config is captured before the dialog opens, so the lambda deletes the
		        	// chosen widget even if keys is rebuilt while the dialog is showing.
		        	final MyApp.WidgetConfig widget = widgets.get(keys[position]);
		        	
		        	String message = "'" + widgets.get(keys[position]).name + "'\n\n" + getString(R.string.msgDeleteWidget);
		         	DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        			{
	        			// Only "Yes" deletes and refreshes; "No" just dismisses the dialog.
	        			if (which == DialogInterface.BUTTON_POSITIVE)
	        			{
	        				repository.deleteWidgetConfig(widget.widgetId);
	        				refreshList();
	        			}
				    };
				    
				    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setMessage(message)
				    	   .setPositiveButton("Yes", dialogClickListener)
				    	   .setNegativeButton("No", dialogClickListener)
				    	   .show();
		        	
		        	break;
		        	
		        default:
		        	handled = false;
		        	break;
        	}
        	
	    return(handled);
	 }

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored until onAttach has set activity, and also while the fragment
			// is not added to its host.
			if (activity != null)
			{
				if (isAdded())
				{
					Bundle b = intent.getExtras();
					// The action string is read from the extras under "BroadActionIntentKey"; only
					// "BackPressed" leads to any work.
					String action = b.getString("BroadActionIntentKey");
					if ("SearchOptionChosen".equals(action))
					{
						// nothing to do for a chosen search option
					}
					else if ("BackPressed".equals(action))
					{
						((MainActivity)getActivity()).handleBackPress();
					}
				}
			}
		}
	};
	
	private void refreshList()
	{
		// Replaces widgets and keys together, so list positions keep matching the map's iteration
		// order.
		widgets = repository.getWidgetConfigMap();
    	keys = widgets.keySet().toArray();
        // A new adapter is built on every refresh; its constructor adds the footer only while the
        // ListView has none.
        WidgetAdapter adapter = new WidgetAdapter(widgets, listView);
        listView.setAdapter(adapter);    
        // Restores resumeIndex and resumeTop, the values that saveScrollPosition fills in.
        listView.setSelectionFromTop(resumeIndex, resumeTop);
	}
	
	/**
	 * An adapter over one snapshot of the widget map. It keeps its own keys array, so it shows
	 * that snapshot until refreshList installs a replacement.
	 */
	public class WidgetAdapter extends BaseAdapter implements View.OnClickListener,View.OnCreateContextMenuListener
	{
		LinkedHashMap<Integer, MyApp.WidgetConfig> widgets;
		private Object[] keys;
		
	    public WidgetAdapter(LinkedHashMap widgetMap, ListView listView)
	    {
	    	widgets = widgetMap;
	    	keys = widgets.keySet().toArray();

    		// Without this check, every refresh would stack another footer, because a new adapter
    		// is created for the same ListView each time.
    		if (listView.getFooterViewsCount() == 0)
    		{
    			View footerView = getActivity().getLayoutInflater().inflate(R.layout.listview_goals_footer, listView, false);
				TextView footerText = footerView.findViewById(R.id.textView);
				footerText.setBackgroundColor(getResources().getColor(R.color.WHITE));
    			// Not selectable: the blank footer stands for no widget, so it offers no context menu.
    			listView.addFooterView(footerView, null, false);
    		}
	    }
	    
	    /**
	     * A ListWidgetsActivity host is sent the tapped widget's id. Otherwise editOnClick chooses
	     * between opening the editor, which happens only under MainActivity, and showing the row's
	     * context menu.
	     */
	    public void onRowClick(int position, View view)
	    {
	    	FragmentActivity parent = getActivity();
	    	if (parent instanceof ListWidgetsActivity)
	    	{
	    		((ListWidgetsActivity)getActivity()).onProfileSelected(widgets.get(keys[position]).widgetId);
	    	}
	    	else if (editOnClick)
	    	{
	    		if (parent instanceof MainActivity)
	    		{
	    			((MainActivity)getActivity()).openEditWidget(widgets.get(keys[position]).widgetId);
	    		}
	    	}
	    	else
	    	{
	    		getActivity().openContextMenu(view);
	    	}
	    }
	    
		/**
		 * Caches a row's subviews in its tag, so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder
		{
			public View rowView;
			public ImageView icon;
			public TextView noteText;
			public ImageView statusImage;
			public CheckBox checkBox;
		}
	
		public void onClick(View v)
		{
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo menuInfo)
		{
		}
		
	    @Override
	    public int getCount()
	    {
	    	return(widgets.size());
	    }
	
	    @Override
	    public Object getItem(int position)
	    {
	        // Returns the widget's name, not the config object.
	        return(widgets.get(keys[position]).name);
	    }
	
	    @Override
	    public long getItemId(int position)
	    {
	        // The position doubles as the id, so an id names a row slot rather than a particular
	        // widget across refreshes.
	        return(position);
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	         // A row is inflated only when no recycled view is passed in; otherwise the holder
	         // stored in its tag is reused.
	         if (convertView == null)
	         {
	             LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	             convertView = inflater.inflate(R.layout.row, null, true);
	             ViewHolder viewHolder = new ViewHolder();
	             viewHolder.rowView = convertView.findViewById(R.id.rowView);
	             viewHolder.icon = convertView.findViewById(R.id.imageView);
	             viewHolder.noteText = convertView.findViewById(R.id.textNote);
	             viewHolder.checkBox = convertView.findViewById(R.id.checkBox);
	             viewHolder.statusImage = convertView.findViewById(R.id.statusImage);
	             convertView.setTag(viewHolder);
	         }
	
	         ViewHolder holder = (ViewHolder) convertView.getTag();
	         holder.icon.setImageResource(R.drawable.ic_widgets_black_24dp);
         	 // Each field is set on every call, because a recycled row still carries the previous
         	 // widget's state.
         	 holder.checkBox.setVisibility(View.GONE);
	         // inUse chooses both the radio icon and the background colour of the row.
	         if (widgets.get(keys[position]).inUse)
	         {
	        	 holder.statusImage.setImageResource(R.drawable.btn_radio_on);
	        	 holder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.IN_USE));
	         }
	         else
	         {
	        	 holder.statusImage.setImageResource(R.drawable.btn_radio_off);
	        	 holder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.NOT_IN_USE));
	         }
	         holder.noteText.setText(widgets.get(keys[position]).name);
	         
	         // The listener is reattached on each bind, so the captured position matches the
	         // widget this row now shows.
	         holder.rowView.setOnClickListener(view -> onRowClick(position, view));
	         
	         // The shared listener returns false, so the long press stays unconsumed.
	         holder.rowView.setOnLongClickListener(NoOpLongClickListener.INSTANCE);
	
	         return(convertView);
	    }
	}
}
