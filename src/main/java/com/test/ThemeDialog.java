package com.test;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.theme.DarkTheme;
import com.nativex.monetization.theme.OriginalTheme;

import java.util.ArrayList;
import java.util.List;

import sts.dl.R;

public class ThemeDialog extends Dialog {	

	public ThemeDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public ThemeDialog(Context context) {
		super(context);
		init();
	}

	private void init()
	{		
		setContentView(R.layout.theme_dialog);
		setTitle("Select SDK Theme");
		GridView grid = (GridView)findViewById(R.id.grdThemes);		
		grid.setAdapter(new ThemesAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the resource id of the clicked item
				int clickedDrawable = (Integer) parent.getItemAtPosition(position);
				
				// Based on clicked item resource id apply appropriate theme by calling setTheme() from the MonetizationManager class
				switch (clickedDrawable)
				{
				// This is the Original theme
				case R.drawable.theme_original:
					MonetizationManager.setTheme(new OriginalTheme());
					break;
				// This is the DarkTheme
				case R.drawable.theme_dark:
					MonetizationManager.setTheme(new DarkTheme());
					break;
				default:
					return;
				}
				// Dismiss the dialog that is used to pick themes
				ThemeDialog.this.dismiss();
			}
		});
	}
	
	private class ThemesAdapter extends BaseAdapter
	{
		private List<Integer> drawables = new ArrayList<Integer>();
		public ThemesAdapter()
		{
			// Fill-up our test data set
			drawables.add(R.drawable.theme_original);			
			drawables.add(R.drawable.theme_dark);						
		}

		@Override
		public int getCount() {			
			return drawables.size();
		}

		@Override
		public Object getItem(int index) {			
			return drawables.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			int resourceID = drawables.get(index);
			
			// Create a view only if we have to 
			ImageView item;			
			if (view != null && view instanceof ImageView)
			{
				item = (ImageView) view;
			}
			else
			{	
				item = new ImageView(getContext());		
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						DensityManager.getDIP(getContext(), 120),
						DensityManager.getDIP(getContext(), 200));
				item.setLayoutParams(params);
			}

			item.setImageResource(resourceID);
			item.setTag(resourceID);
			
			return item;
		}
	}
	
	
}
