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
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.misc.FontButton;
import com.lorvino.templetreasure.misc.FontTextView;

import java.util.List;

/**
 * Rows for the play screen: a title, a play or resume button, a delete icon and a view icon. Play
 * and view clicks pass trail values to the listener. Delete passes only the position.
 */
public class PlayListAdapter extends ArrayAdapter<Trail> {
	
	private final String ERROR_TAG = "com.lorvino.templetreasure.adapter.PlayListAdapter: ";
	// Callbacks for the row actions
	public interface PlayListAdapterListener {
		public void onDeleteClicked(int position);
		public void onPlayOrResumeClicked(Long trailId, Boolean shouldResume, Integer guardianNumber, boolean autoCreated);
		public void onViewClicked(Long trailId, Boolean shouldResume, Integer guardianNumber, Integer trailMode);
	}
	
	// Adapter values
	public final PlayListAdapterListener mListener;
	public final Context mContext;
	public List<Trail> mListItems;
	LayoutInflater mInflater;
	
	/**
	 * List element holder
	 */
	private static class TrailViewHolder {
		FontTextView title;
		FontButton playButton;
		FontButton resumeButton;
		ImageView deleteButton;
		ImageView viewButton;
	}

	// Hide the constructor
	protected PlayListAdapter(Context context) {
		// This leaves mListener and mInflater unset. Only the public constructor gives an adapter
		// that can build rows.
		super(context, 0);
		mContext = context;
		mListener = null;
	}

	public PlayListAdapter(SherlockFragmentActivity context, List<Trail> trails) {
		super(context.getApplicationContext(), 0, trails);
		// Get the listener
		try {
            // The host activity must implement PlayListAdapterListener. Otherwise this is rethrown
            // with a message naming the activity.
            mListener = (PlayListAdapterListener) context;
        } catch (ClassCastException e) {
        	Log.e(ERROR_TAG + "PlayListAdapter", e.toString());
            throw new ClassCastException(context.toString() + " must implement PlayListAdapterListener");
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
			convertView = mInflater.inflate(R.layout.play_game_list_row, null);

			// Cache the views into the holder

		    holder = new TrailViewHolder();
		    holder.title = (FontTextView) convertView.findViewById(R.id.text);
		    holder.playButton = (FontButton) convertView.findViewById(R.id.playButton);
		    holder.resumeButton = (FontButton) convertView.findViewById(R.id.resumeButton);
		    holder.deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
		    holder.viewButton = (ImageView) convertView.findViewById(R.id.viewTrailButton);

		    // Store the holder with the view.
		    convertView.setTag(holder);
		} else {
		    // Recycle existing view
		    holder = (TrailViewHolder) convertView.getTag();
		}

		// A null item leaves a recycled row's old content, ids and listeners in place.
		Trail trail = mListItems.get(position);

		// Populate content into view.
		if (trail != null) {
			holder.title.setText(DatabaseHelper.getValue(trail.getTitle()));
			
			// Exactly one of play and resume is visible. Both visibilities are set on every bind,
			// since a recycled row may come from a trail in the other state. Only the visible
			// button gets the position id.
			if(trail.getShouldResume()) {
				holder.playButton.setVisibility(View.GONE);
				holder.resumeButton.setVisibility(View.VISIBLE);
				// Setup the listener
				holder.resumeButton.setId(position);
				holder.resumeButton.setOnClickListener(onClickListener);
			} else {
				holder.resumeButton.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.VISIBLE);
				// Setup the listener
				holder.playButton.setId(position);
				holder.playButton.setOnClickListener(onClickListener);
			}
			
			// As with the other buttons, the view id holds the row position, which the click
			// listeners read back.
			holder.deleteButton.setId(position);
			holder.deleteButton.setOnClickListener(onDeleteClickListener);
			
			holder.viewButton.setId(position);
			holder.viewButton.setOnClickListener(onViewClickListener);
		}

		//Return the view

		return convertView;
	}
	
	
	public Long getId(int position) {
		// Returns the trail id, or -1 for a null or empty list or a null item. A position out of
		// range still throws.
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
		return mListItems.size();
	}
	
	
	// Click listener to make every actionable item to act as a list row.
	public View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call the onDeleteClicked of the listener
			mListener.onDeleteClicked(v.getId()); 
		}
	};


	// Click listener to make every actionable item to act as a list row.
	public View.OnClickListener onViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call the onViewClicked of the listener
			int position = v.getId();
			// The position is the view id set in getView, so it indexes mListItems directly.
			Long trailId = getId(position);
			Boolean shouldResume = mListItems.get(position).getShouldResume();
			Integer guardianNumber = mListItems.get(position).getStartGuardianNumber();
			Integer trailMode = mListItems.get(position).getMode();
			mListener.onViewClicked(trailId, shouldResume, guardianNumber, trailMode); 
		}
	};

	// Click listener to make every actionable item to act as a list row.
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call the onPlayOrResumeClicked of the listener
			int position = v.getId();
			Long trailId = getId(position);
			Boolean shouldResume = mListItems.get(position).getShouldResume();
			Integer guardianNumber = mListItems.get(position).getStartGuardianNumber();
			// autoCreated is stored as a number. Only the value 1 counts as true; any other value
			// gives false.
			boolean autoCreate = mListItems.get(position).getAutoCreated() == TrailDbLoader.AUTOCREATED_YES ? true : false;
			mListener.onPlayOrResumeClicked(trailId, shouldResume, guardianNumber, autoCreate); 
		}
	};
}
