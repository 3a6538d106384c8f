/*
 * Lists apps that recently had a sound created, with each row showing the app's label, package
 * name, icon and time, built from "packageName,time" strings. The constructor splits those strings
 * into parallel package and time lists. It resolves each package to an ApplicationInfo, dropping
 * the times of uninstalled apps so both lists stay index-aligned, then reverses both lists.
 * Tapping a row opens a dialog that either adds the package to a comma-joined blacklist in shared
 * preferences or removes the entry from this adapter and from the global recent list.
 */
package com.dallefen.randomnotificationsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecentCreatedSoundsAdapter extends ArrayAdapter<String> {
	private List<ApplicationInfo> appsList = null;

	/**
	 * Parallel to appsList: index i holds the time for appsList entry i, so every add or remove
	 * must touch both lists at the same index.
	 */
	private List<String> listTimes = new LinkedList<>();
	private Context context;
	private PackageManager packageManager;

	public RecentCreatedSoundsAdapter(final Context context, int textViewResourceId,
									  List<String> list, ListView listView, final RelativeLayout noRecentSoundsLayout){
		super(context, textViewResourceId, list);
		int size = list.size();
		List<String> packageNames = new LinkedList<>();

		// Each entry has the form "packageName,time"
		for(int i = 0; i < size; i++){
			String[] packAndTime = list.get(i).split(",");
			packageNames.add(packAndTime[0]);
			listTimes.add(packAndTime[1]);
		}
		this.context = context;
		// Must run after listTimes is filled and before the reversals, because getAppsList removes
		// times by their position in the unreversed order.
		appsList = getAppsList(packageNames);
		// appsList is null when the input list is empty, and getCount then reports zero rows.
		if(appsList != null){
			Collections.reverse(appsList);
		}
		if(listTimes != null){
			Collections.reverse(listTimes);
		}
		packageManager = context.getPackageManager();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				String[] actions = {"Blacklist app", "Remove from history"};
				new MaterialDialog.Builder(context).title("What would you like to " +
						"do?").items(actions).itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						// which is 0 for "Blacklist app" and 1 for "Remove from history",
						// following the order of actions.
						if(which == 0){
							String[] currentBlacklistedApps = convertStringToArray(context.getSharedPreferences
									("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE).getString("selected_blacklisted_app_names",
									null));
							List<String> blacklistedApps;
							if(currentBlacklistedApps != null){
								blacklistedApps = new LinkedList<>(Arrays.asList(currentBlacklistedApps));
								// Stored entries may be ApplicationInfo strings rather than plain
								// package names, so they are reduced to package names before the
								// duplicate check.
								blacklistedApps = getPackageNameFromAppInfoString(blacklistedApps);
							} else {
								blacklistedApps = new LinkedList<>();
							}
							Boolean dupe = false;
							for(String app : blacklistedApps){
								// A stored entry equal to this package name counts as already
								// blacklisted.
								if(app.equals(appsList.get(position).packageName))
									dupe = true;
							}
							// A package is appended only if it is new, and the whole list is then
							// rewritten as one comma-joined string under the same key.
							if(!dupe){
								blacklistedApps.add(appsList.get(position).packageName);
								String[] blackListAppsArray = new String[blacklistedApps.size()];
								blackListAppsArray = blacklistedApps.toArray(blackListAppsArray);
								convertStringArrayToSP(blackListAppsArray, context,
										"selected_blacklisted_app_names");
							}
						} else {
							// Position counts from the reversed view, which leaves out the entries of
							// uninstalled apps, so the entry is removed from the global list by value.
							String entry = appsList.get(position).packageName + "," + listTimes.get(position);
							appsList.remove(position);
							listTimes.remove(position);
							NotificationListenerGlobalVars.recentCreatedSounds.remove(entry);
							// The empty-state layout is shown only when the global list, not just
							// this adapter, has no entries left.
							if(NotificationListenerGlobalVars.recentCreatedSounds.isEmpty()) {
								noRecentSoundsLayout.setVisibility(View.VISIBLE);
							}
						}
						// Runs for both choices, so the ListView redraws from the updated lists.
						notifyDataSetChanged();
					}
				}).show();
			}
		});
	}

	@Override
	public int getCount(){
		// The row count comes from appsList, not from the list given to super, so uninstalled apps
		// never get a row.
		return ((appsList != null) ? appsList.size() : 0);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = convertView;
		// A recycled row is reused as it is, and only its fields are rebound below.
		if(view == null){
			LayoutInflater layoutInflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.recent_created_sounds_list, null);
		}

		// getView is only asked for positions below getCount, so appsList is non-null here.
		ApplicationInfo data = appsList.get(position);
		if(data != null){
			TextView appName = (TextView) view.findViewById(R.id.app_name);
			TextView packageName = (TextView) view.findViewById(R.id.app_package);
			TextView appTime = (TextView) view.findViewById(R.id.app_time);
			ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
			appName.setText(data.loadLabel(packageManager));
			packageName.setText(data.packageName);
			appTime.setText(listTimes.get(position));
			iconview.setImageDrawable(data.loadIcon(packageManager));
		}
		return view;
	}

	private List<ApplicationInfo> getAppsList(List<String> apps){
		List<ApplicationInfo> returnList = null;
		if(!apps.isEmpty()) {
			returnList = new LinkedList<>();
			int size = apps.size();
			for (int i = 0; i < size; i++) {
				ApplicationInfo appInfo;
				try {
					// With entries A, B and C where B is uninstalled: A resolves and the size
					// becomes 1. B then fails and listTimes.remove(1) drops B's time. C resolves
					// at index 1, which now matches its time.
					appInfo = context.getPackageManager().getApplicationInfo(apps.get(i), 0);
					returnList.add(appInfo);
				} catch (PackageManager.NameNotFoundException e) {
					// Drop the time of the missing app; earlier missing entries are already removed
					listTimes.remove(returnList.size());
					e.printStackTrace();
				}
			}
		}
		return returnList;
	}

	/**
	 * Joins the strings with commas and saves them under key in the app's shared preferences. For
	 * {"a","b"} the loop builds "a,b," and the trailing comma is cut to give "a,b". An empty array
	 * stores an empty string. Always returns true.
	 */
	private static boolean convertStringArrayToSP(String[] strings, Context context, String key){
		String stringOfArrays = "";
		int size = strings.length;
		for(int i = 0; i < size; i++){
			stringOfArrays += (strings[i] + ",");
		}
		int length = stringOfArrays.length();
		if(stringOfArrays != null && length > 0) stringOfArrays = stringOfArrays
				.substring(0, length - 1);
		Log.i("SOA after adding", stringOfArrays);
		SharedPreferences settings=context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
		settings.edit().putString(key, stringOfArrays).apply();
		return true;
	}

	/**
	 * Returns null for null or empty input, which makes the caller start a fresh list; otherwise
	 * it splits on commas.
	 */
	private static String[] convertStringToArray(String str){
		if(str != null && str.length() > 0){
			return str.split(",");
		} else {
			return null;
		}
	}

	// Extracts package names from entries stored as ApplicationInfo strings ("ApplicationInfo{... package}")
	private List<String> getPackageNameFromAppInfoString(List<String> appsInfo){
		Boolean hasBrac = false;
		// Any entry in the old form sets hasBrac.
		for(String app : appsInfo){
			if(app.trim().contains("}")){
				hasBrac = true;
			}
		}
		// If no entry has a brace, the list is returned unchanged; otherwise each braced entry is
		// cut down and the others are copied as they are.
		if(hasBrac){
			List<String> newList = new LinkedList<>();
			int length = appsInfo.size();
			for(int i = 0; i < length; i++){
				String temp = appsInfo.get(i);

				// The name is taken from after the first space up to the first closing brace, so
				// "ApplicationInfo{x com.example.app}" yields "com.example.app".
				int indexStart = temp.indexOf(" ") + 1;
				int indexEnd = temp.indexOf("}");
				if(indexEnd == -1){
					newList.add(appsInfo.get(i));
				} else {
					temp = temp.substring(indexStart, indexEnd);
					newList.add(temp);
				}
			}
			appsInfo = newList;
		}
		return appsInfo;
	}
}
