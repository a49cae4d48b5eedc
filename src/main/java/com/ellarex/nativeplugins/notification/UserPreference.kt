/*
 * Wraps one private SharedPreferences file for storing notification data as strings, longs and
 * string sets. Getters are nullable only because the field is declared nullable; init always
 * assigns it. Writes go through apply, so they are committed asynchronously.
 */
package com.ellarex.nativeplugins.notification

import android.content.Context
import android.content.SharedPreferences

const val MY_PREFS_NAME="notification_pref";
class UserPreference(context: Context){
    private  var preferences:SharedPreferences?=null
    init {
        preferences = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)

    }
    fun edit():SharedPreferences.Editor?{
    return preferences?.edit();
    }

    fun getLong(key:String,defaultVal:Long):Long?{
        return preferences?.getLong(key,defaultVal)
    }
    fun getString(key:String,defaultValue:String):String?{
        return  preferences?.getString(key,defaultValue)
    }
    fun putString(key:String,value: String) {
        this.edit()?.putString(key, value)?.apply();

    }

    fun getStringSet(key:String,defaultVal:MutableSet<String>):MutableSet<String>?{
        return preferences?.getStringSet(key,defaultVal)
    }
    fun contains(key:String):Boolean?{
        return preferences?.contains(key)
    }

    /**
     * Stored as a set, so order is lost and duplicates collapse: ["a","a","b"] reads back as two
     * items.
     */
    fun saveListToSharedPreferences(key: String, list: List<String>) {
        val set = list.toHashSet()
        this.edit()?.putStringSet(key, set)?.apply()
    }
    /**
     * Returns a new list built from the stored set; an absent key reads the empty default set and
     * gives an empty list.
     */
    fun getListFromSharedPreferences(key: String): MutableList<String> {
        val set = preferences?.getStringSet(key, hashSetOf())
        return (set?.toMutableList() ?: emptyList()) as MutableList<String>
    }
    fun clearValues(key: String) {
        this.edit()?.remove(key)?.apply()
    }
}
