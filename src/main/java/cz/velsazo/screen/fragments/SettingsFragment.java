/*
 * Builds the settings screen: labels are filled once from the User singleton, saved preferences,
 * the Cache singleton and offline storage, and two toggles write their preferences the moment they
 * flip. The clear-cache and delete-offline buttons both reuse one confirmation overlay that lives
 * in the activity layout, rebinding its yes and no buttons each time it opens. Either answer ends
 * in hideInfoBox, which undoes the overlay. The isInfoBoxShow flag follows the overlay so the host
 * activity can ask isSomethingToHide and send a back press to onBackPressed to close it.
 */
package cz.velsazo.screen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.R;
import cz.velsazo.User;
import cz.velsazo.help.ApiHelper;

public class SettingsFragment extends Fragment {

    /*--------------PRIVATE PARAMETRS--------------*/
    private boolean isInfoBoxShow = false;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The labels below are read only here, so the two size labels change later only when a
        // confirm handler rewrites them.
        User user = User.getInstance();
        ((TextView) rootView.findViewById(R.id.settings_name_name_t)).setText(user.getUsername());
        ((TextView) rootView.findViewById(R.id.settings_name_email_t)).setText(user.getEmail());
        ((TextView) rootView.findViewById(R.id.settings_email_text)).setText(user.getEmail());
        ((TextView) rootView.findViewById(R.id.settings_password_text)).setText(ApiHelper.getFromPrefs(getActivity(), C.PASSWORD_PREFERENCE_KEY, ""));
        ((TextView) rootView.findViewById(R.id.settings_clear_cache_size_text)).setText(ApiHelper.formatBytesValue(String.valueOf(Cache.getInstance().getSize()), 1) + " " + ApiHelper.formatBytesUnit(String.valueOf(Cache.getInstance().getSize())));
        ((TextView) rootView.findViewById(R.id.settings_delete_offline_size_text)).setText(ApiHelper.formatBytesValue("" + ApiHelper.getOfflineSize(getActivity()), 1) + " " + ApiHelper.formatBytesUnit("" + ApiHelper.getOfflineSize(getActivity())));
        // SET TOGGLES
        ToggleButton allowOffline = (ToggleButton) rootView.findViewById(R.id.settings_allow_save_toggle);
        // The saved state is applied before the listener is attached, so loading it does not fire
        // the listener and write the same value back.
        allowOffline.setChecked(ApiHelper.allowOfflineFiles(getActivity()));
        allowOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisted on every flip; the screen has no separate save step.
                ApiHelper.setAllowOfflineFiles(getActivity(), isChecked);
            }
        });
        ToggleButton autologinUser = (ToggleButton) rootView.findViewById(R.id.settings_keep_login_toggle);
        // Same order as the offline toggle: restore the saved value first, then listen for
        // changes.
        autologinUser.setChecked(ApiHelper.autoLoginUser(getActivity()));
        autologinUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApiHelper.setAutologinUser(getActivity(), isChecked);
            }
        });

        // SET BUTTONS ON CLICK
        ((Button) rootView.findViewById(R.id.settings_clear_cache_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raised first so a back press during the confirmation closes the box instead of
                // leaving the screen.
                isInfoBoxShow = true;
                // Disables the main content so taps behind the overlay are ignored; hideInfoBox
                // enables it again.
                ApiHelper.enableDisableViewGroup(((ViewGroup) getActivity().findViewById(R.id.main_screen_content)), false);
                ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
                getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);
                // The overlay, its text and its buttons belong to the activity, so they are found
                // through getActivity rather than rootView.
                getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_clear_cache);
                ((Button) getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {
                    // These yes and no listeners replace whatever the delete-offline button last
                    // set on the same shared buttons.
                    @Override
                    public void onClick(View view) {
                        // The size is read again after clearing so the label shows what is left in
                        // the cache.
                        Cache.getInstance().clearCache();
                        ((TextView) getActivity().findViewById(R.id.settings_clear_cache_size_text)).setText(ApiHelper.formatBytesValue(String.valueOf(Cache.getInstance().getSize()), 1) + " " + ApiHelper.formatBytesUnit(String.valueOf(Cache.getInstance().getSize())));
                        hideInfoBox();
                    }
                });
                ((Button) getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideInfoBox();
                    }
                });
            }
        });
        ((Button) rootView.findViewById(R.id.settings_delete_offline_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same overlay flow as the cache button, with the offline message and a handler
                // that deletes offline data.
                isInfoBoxShow = true;
                ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
                getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_clear_offline);
                ((Button) getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Offline data is removed first, then the size is computed again for the
                        // label.
                        ApiHelper.removeOfflineData(getActivity());
                        ((TextView) getActivity().findViewById(R.id.settings_delete_offline_size_text)).setText(ApiHelper.formatBytesValue("" + ApiHelper.getOfflineSize(getActivity()), 1) + " " + ApiHelper.formatBytesUnit("" + ApiHelper.getOfflineSize(getActivity())));
                        hideInfoBox();
                    }
                });
                ((Button) getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideInfoBox();
                    }
                });
            }
        });
        ((Button) rootView.findViewById(R.id.settings_edit_password_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password and email editors are opened through ApiHelper and do not set
                // isInfoBoxShow, so onBackPressed here does not close them.
                ApiHelper.showChangePassword(getActivity());
            }
        });
        ((Button) rootView.findViewById(R.id.settings_edit_email_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper.showChangeEmail(getActivity());
            }
        });

        return rootView;
    }

    /**
     * Undoes what the confirm buttons set up: content enabled, overlay and blur view hidden, the
     * flag cleared, and the blur removed last.
     */
    private void hideInfoBox() {
        ApiHelper.enableDisableViewGroup(((ViewGroup) getActivity().findViewById(R.id.main_screen_content)), true);
        getActivity().findViewById(R.id.info_message).setVisibility(View.GONE);
        getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.GONE);
        // After the overlay is hidden, the main menu view is raised above its siblings.
        getActivity().findViewById(R.id.main_menu).bringToFront();
        isInfoBoxShow = false;
        ApiHelper.unSetBlurToView(getActivity(), R.id.info_message_bg_blur);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Lets the host activity ask whether a back press has a confirmation box to close.
     */
    public boolean isSomethingToHide() {
        return isInfoBoxShow;
    }

    public void onBackPressed() {
        // With no box open a back press does nothing here.
        if (isInfoBoxShow) {
            hideInfoBox();
        }
    }

}
