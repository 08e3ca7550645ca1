package com.lorvino.templetreasure.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvino.templetreasure.R;
import com.lorvino.templetreasure.database.DatabaseHelper;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.misc.FontButton;
import com.lorvino.templetreasure.misc.FontTextView;

import java.util.List;

/**
 * Rows for the share screen, each with a title, a share button and a view icon. Clicks are passed
 * to the host activity as list positions.
 */
public class ManageListAdapter extends ArrayAdapter<Trail> {
	
	private final String ERROR_TAG = "com.lorvino.templetreasure.adapter.ManageListAdapter: ";
	// Callbacks for the row actions
	public interface ManageListAdapterListener {
		public void onShareClicked(int position);
		public void onViewClicked(int position);
	}
	
	// Adapter values
	public final ManageListAdapterListener mListener;
	public final Context mContext;
	public List<Trail> mListItems;
	LayoutInflater mInflater;
	
	/**
	 * List element holder
	 */
	private static class TrailViewHolder {
		FontTextView title;
		FontButton shareButton;
		ImageView viewButton;
	}

	// Hide the constructor
	protected ManageListAdapter(Context context) {
		// This leaves mListener and mInflater unset. Only the public constructor gives an adapter
		// that can build rows.
		super(context, 0);
		mContext = context;
		mListener = null;
	}

	public ManageListAdapter(SherlockFragmentActivity context, List<Trail> trails) {
		// Inflation uses the application context. The activity itself is kept only as the
		// listener.
		super(context.getApplicationContext(), 0, trails);
		// Get the listener
		try {
            // The host activity must implement ManageListAdapterListener. Otherwise this is
            // rethrown with a message naming the activity.
            mListener = (ManageListAdapterListener) context;
        } catch (ClassCastException e) {
        	Log.e(ERROR_TAG + "ManageListAdapter", e.toString());
            throw new ClassCastException(context.toString() + " must implement ManageListAdapterListener");
        }
		mContext = context.getApplicationContext();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListItems = trails;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrailViewHolder holder;

		// Reuse a recycled layout if possible
		if (convertView == null) {
			// With no parent given, the row root's layout params from the XML are not applied.
			convertView = mInflater.inflate(R.layout.manage_game_list_row, null);

			// Cache the views into the holder

		    holder = new TrailViewHolder();
		    holder.title = (FontTextView) convertView.findViewById(R.id.text);
		    holder.shareButton = (FontButton) convertView.findViewById(R.id.shareButton);
		    holder.viewButton = (ImageView) convertView.findViewById(R.id.viewTrailButton);

		    // Store the holder with the view.
		    convertView.setTag(holder);
		} else {
		    // Recycle existing view
		    holder = (TrailViewHolder) convertView.getTag();
		}

		// A null item leaves a recycled row's old title, ids and listeners in place.
		Trail trail = mListItems.get(position);

		// Populate content into view.
		if (trail != null) {
			holder.title.setText(DatabaseHelper.getValue(trail.getTitle()));
			
			// The view id carries the row position for the click listeners
			holder.shareButton.setId(position);
			// The id and listener are set on every bind, because a recycled row may still carry
			// another position.
			holder.shareButton.setOnClickListener(onShareClickListener);
			
			holder.viewButton.setId(position);
			holder.viewButton.setOnClickListener(onViewClickListener);
		}

		//Return the view

		return convertView;
	}
	
	/**
	 * Returns the trail id, or -1 for a null or empty list or a null item. A position out of range
	 * still throws.
	 */
	public Long getId(int position) {
		Long returnVal = -1l;
		// Make sure that there are items in the list
		if(mListItems != null && mListItems.size() > 0) {
			if(mListItems.get(position) != null) {
				returnVal = mListItems.get(position).get_id().longValue();
			}
		}
		return returnVal;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// The count is read from mListItems, the same list that was handed to the ArrayAdapter
		// superclass.
		return mListItems.size();
	}
	
	// Click listener to make every actionable item to act as a list row.
	public View.OnClickListener onViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call the onViewClicked of the listener
			mListener.onViewClicked(v.getId()); 
		}
	};

	// Click listener to make every actionable item to act as a list row.
	public View.OnClickListener onShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call the onShareClicked of the listener
			mListener.onShareClicked(v.getId()); 
		}
	};
}
