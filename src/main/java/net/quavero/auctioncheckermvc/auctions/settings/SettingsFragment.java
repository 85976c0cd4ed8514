/*
 * Shows a preference screen built from XML and wires change listeners for two refresh-interval
 * lists, one for WiFi and one for cellular, plus a background-checking switch. At setup, the
 * interval matching the current connection goes into a one-element array that all three listeners
 * share. A change to an interval list updates that array only when the list matches the connection
 * at that moment, and reschedules only while the switch is on. Toggling the switch schedules or
 * stops the alarm and sets StaticWorker's flags.
 */
package net.quavero.auctioncheckermvc.auctions.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.util.NetworkUtil;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;
import net.quavero.auctioncheckermvc.auctions.util.Utils;

public class SettingsFragment extends PreferenceFragment implements SettingsContract.View {

    private SettingsContract.UserSettingsListener mSettingsListener;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preferences);
        mSettingsListener = new SettingsPresenter(this);
        // The listeners fire later, so they use this application context instead of calling
        // getActivity() at that time.
        context = getActivity().getApplicationContext();
        // This must run after addPreferencesFromResource, because findPreference only finds keys
        // from the loaded XML.
        setParams();
    }

    @Override
    public void setParams() {
        final ListPreference timePreferencesWiFi = (ListPreference) findPreference("pref_key_updating_times_wifi");
        final ListPreference timePreferencesCell = (ListPreference) findPreference("pref_key_updating_times_cell");
        final SwitchPreference bgPreferences = (SwitchPreference) findPreference("pref_key_updating");

        // Interval used when background checking is switched on depends on the current connection type
        int updateTime;
        // Stored values are strings, and Integer.valueOf throws NumberFormatException on a
        // non-integer.
        if(NetworkUtil.checkWiFiState(getActivity())) updateTime = Integer.valueOf(timePreferencesWiFi.getValue());
        else updateTime = Integer.valueOf(timePreferencesCell.getValue());
        // The interval at setup; an interval changed on this screen replaces it below.
        final int[] finalUpdateTime = {updateTime};

        timePreferencesWiFi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The WiFi interval applies only on WiFi, and reschedules only while background
                // checking is on.
                if (NetworkUtil.checkWiFiState(context)) {
                    // newValue is the list entry's value string, so "30" becomes 30.
                    finalUpdateTime[0] = Integer.valueOf(newValue.toString());
                    if (bgPreferences.isChecked()) Utils.scheduleAlarm(context, finalUpdateTime[0]);
                }
                // Returning true keeps the new value even when no rescheduling happened.
                return true;
            }

        });

        timePreferencesCell.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This mirrors the WiFi listener: the cellular interval only counts while not on
                // WiFi.
                if (!NetworkUtil.checkWiFiState(context)) {
                    finalUpdateTime[0] = Integer.valueOf(newValue.toString());
                    if (bgPreferences.isChecked()) Utils.scheduleAlarm(context, finalUpdateTime[0]);
                }
                return true;
            }

        });

        bgPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean, and equals(true) compares it against the autoboxed true.
                if(newValue.equals(true)){
                    // Uses the latest accepted interval change or, if none, the interval picked at
                    // setup, whatever the connection is now.
                    Utils.scheduleAlarm(context, finalUpdateTime[0]);
                    StaticWorker.shouldStopBgChecking = false;
                }else{
                    Utils.stopAlarm(context);
                    StaticWorker.shouldStopBgChecking = true;
                    // Turning the switch off also clears backgroundRunning, besides asking running
                    // checks to stop.
                    StaticWorker.backgroundRunning = false;
                }

                return true;
            }

        });
    }
}
