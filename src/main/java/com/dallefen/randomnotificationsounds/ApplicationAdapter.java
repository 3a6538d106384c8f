/*
 * Backs a list of installed applications with one row per app, showing its label, package name and
 * icon plus a checkbox that mirrors and edits a blacklist kept in shared preferences. The
 * blacklist is one comma-joined string of package names stored under a single key. Both getView
 * and the shared checkbox listener read that string, split it and turn older ApplicationInfo-style
 * entries into bare package names before comparing. Checking a box adds the row's package if it is
 * absent and rewrites the whole string, and unchecking removes it and rewrites.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
    private List<ApplicationInfo> appsList = null;
    private Context context;
    private PackageManager packageManager;
    private ArrayList<Boolean> checkList = new ArrayList<>();
    private String selectedPackage = null;

    public ApplicationAdapter(Context context, int textViewResourceId,
                              List<ApplicationInfo> appsList) {
        super(context, textViewResourceId, appsList);
        this.context = context;

        this.appsList = appsList;
        packageManager = context.getPackageManager();
        // One false per app, so checkList starts with the same length as appsList.
        for(int i = 0; i < appsList.size();i++){
            checkList.add(false);
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows rather than throwing.
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, and a layout is inflated only when none is passed in.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.app_list_view, null);
        }
        ApplicationInfo data = appsList.get(position);
        if (null != data) {
            TextView appName = (TextView) view.findViewById(R.id.app_name);
            TextView packageName = (TextView) view.findViewById(R.id.app_package);
            ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
            SharedPreferences prefs =  context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE );
            String blacklistedPackages = prefs.getString("selected_blacklisted_app_names", null);
            // The stored string is reread on every bind, and a missing or empty value yields null,
            // which the branch below turns into an empty list.
            String[] list = convertStringToArray(blacklistedPackages);

            List<String> listString;
            if(list != null) {
                listString = new LinkedList<>(Arrays.asList(list));
                listString = getPackageNameFromAppInfoString(listString);
            } else {
                listString = new LinkedList<>();
            }
            Boolean isChecked = false;
            // The field is overwritten on each bind, so it holds the package of the row bound
            // last.
            selectedPackage = data.packageName;
            for(String str: listString) {
                // Only a stored entry equal to this package name checks the box.
                if(str.equals(selectedPackage)){
                    isChecked = true;
                }
            }
            CheckBox checkBox = ((CheckBox) view.findViewById(R.id.cb_app));
            // The tag is set before setChecked, so on a recycled row whose listener is still
            // attached any callback fired by setChecked refers to this row's package, whose
            // checked state already matches storage.
            checkBox.setTag(appsList.get(position).packageName);
            checkBox.setChecked(isChecked);
            // One listener instance serves every row and learns which app changed only from the
            // button's tag.
            checkBox.setOnCheckedChangeListener(mListener);

            appName.setText(data.loadLabel(packageManager));
            packageName.setText(data.packageName);
            iconview.setImageDrawable(data.loadIcon(packageManager));
        }
        return view;
    }

    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            SharedPreferences prefs =  context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE );
            String blacklistedPackages = prefs.getString("selected_blacklisted_app_names", null);
            String[] list = convertStringToArray(blacklistedPackages);

            List<String> listString;
            if(list != null) {
                listString = new LinkedList<>(Arrays.asList(list));
                listString = getPackageNameFromAppInfoString(listString);
            } else {
                listString = new LinkedList<>();
            }

            // The tag is turned into a string with String.valueOf, so it is compared by its text.
            if(isChecked){
                Boolean dupe = false;
                for(String str: listString) {
                    // An equal entry counts as already present, so nothing is written when the
                    // package is already stored.
                    if(str.equals(String.valueOf(buttonView.getTag()))){
                        dupe = true;
                    }
                }
                if(dupe == false) {
                    listString.add(String.valueOf(buttonView.getTag()));
                    String[] toAdd = new String[listString.size()];
                    toAdd = listString.toArray(toAdd);

                    convertStringArrayToSP(toAdd,context, "selected_blacklisted_app_names");
                }
            } else {
                // List.remove(Object) drops only the first equal entry, and if none is present the
                // list is unchanged but is still written back.
                listString.remove(String.valueOf(buttonView.getTag()));
                String[] toAdd = new String[listString.size()];
                toAdd = listString.toArray(toAdd);

                convertStringArrayToSP(toAdd,context, "selected_blacklisted_app_names");
            }
        }
    };

    private static boolean convertStringArrayToSP(String[] stringArray, Context context, String key) {
        String stringOfArrays = "";
        // For example, {"a", "b"} builds "a,b," and the trailing comma is cut below to give "a,b",
        // while an empty array gives "".
        for (String string : stringArray) {
            stringOfArrays = stringOfArrays+string+",";
        }

        if (stringOfArrays != null && stringOfArrays.length() > 0) {
            stringOfArrays = stringOfArrays.substring(0, stringOfArrays.length() - 1);
        }

        Log.i("SOA after adding",stringOfArrays);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
        // apply() commits the edit asynchronously, and the method reports true whatever happens.
        sharedPreferences.edit().putString(key, stringOfArrays).apply();

        return true;
    }

    private static String[] convertStringToArray (String str) {
        if (str != null && str.length() > 0) {
            // For example, "a,b" gives {"a", "b"}, and split drops trailing empty strings, so
            // "a,b," also gives two entries.
            return str.split(",");
        }
        return null;
    }

    // Entries may be stored as ApplicationInfo strings ("ApplicationInfo{hash package}");
    // extract the package name between the first space and the closing brace.
    private List<String> getPackageNameFromAppInfoString(List<String> list){
        Boolean hasBrac = false;
        // Any entry in the old form makes extraction run.
        for(String str: list) {
            if(str.trim().contains("}")){
                hasBrac = true;
            }
        }

        if(hasBrac){
            List<String> packageNameList = new LinkedList<>();

            String temp;
            int indexStart;
            int indexEnd;
            int length = list.size();

            for(int i =0; i < length; i++) {
                temp = list.get(i);

                // For "ApplicationInfo{1a2b com.example.app}" the start is just past the space and
                // the end is at the brace, giving "com.example.app". With no space the start
                // becomes 0.
                indexStart = temp.indexOf(" ") + 1;
                indexEnd = temp.indexOf("}");

                // Entries without a brace are already bare package names and are kept unchanged.
                if(indexEnd == -1) {
                    packageNameList.add(list.get(i));
                } else {
                    temp = temp.substring(indexStart, indexEnd);
                    packageNameList.add(temp);
                }
            }

            list = packageNameList;
        }
        return list;
    }

}
