/*
 * Parses the JSON text in each row's "data" column into a JSONArray of objects, reading the cursor
 * from its first row to its end.
 */
package com.zalnovik.taskscore.util;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManipulationUtils {
	private static final String TAG = DataManipulationUtils.class.getName();
	
	public static JSONArray cursorToItems(Cursor c){
		// Stays null for a null cursor; a cursor without a "data" column yields an empty array.
		JSONArray a = null; 

		if ( c != null ){
			a = new JSONArray();
			final int colIndex = c.getColumnIndex("data");

			if ( colIndex != -1 ){
				String data;			
				c.moveToFirst();
				
				while ( !c.isAfterLast()  ){
					// A row whose text is not a JSON object is logged and skipped.
					try {
						data = c.getString(colIndex);
						a.put(new JSONObject(data));
					} catch (JSONException e) {
						Log.d(TAG,e.getMessage());
					}
					c.moveToNext();
				}//while
			}//if
		}//if
		return a;
	}
	
}
