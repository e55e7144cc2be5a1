/*
 * Builds the Wake-on-LAN and SSH section of a device detail screen. onCreateView() inflates the layout, takes
 * the device from the network field of getParentFragment() cast to DeviceDetailsFragment, themes every row and,
 * unless device.index is 1, wires each row to a settings dialog. Each dialog shows the device's
 * current values. Its save button checks the two port fields, writes the edits back into that same
 * NetworkSettings object and persists it through NetXDatabaseHelper. It then calls
 * updateStatusIcons so the four row icons match the new state. The device, theme and icon fields
 * are all set in onCreateView() and must exist before any dialog or icon update runs.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WakeAndSshSettingsFragment extends Fragment {

    /**
     * Obtained in onCreateView(); it supplies theme, and its getHideMACAddress() result decides whether the
     * Wake-on-LAN dialog masks the MAC address shown.
     */
    private NetXApp appSettings;
    /**
     * Colour and drawable values applied to every view and dialog; read from appSettings in onCreateView()
     * and used by updateStatusIcons for both the configured and the unconfigured look.
     */
    private ThemeColors theme;
    /**
     * Device being edited; both dialogs change this object in place and then hand it to
     * deviceStore, so after each save the icons and the store read the same reference.
     */
    private NetworkSettings device;
    /**
     * The four status icons are looked up only inside the device.index != 1 branch of onCreateView().
     * updateStatusIcons is reached only from that branch or from dialogs opened by rows wired
     * there, so the icons are set whenever it runs.
     */
    private ImageView localWolIcon;
    private ImageView internetWolIcon;
    private ImageView localSshIcon;
    private ImageView internetSshIcon;

    // NetX database helper class
    private NetXDatabaseHelper deviceStore;

    // Shows whether each Wake-on-LAN and SSH target is fully configured
    private void updateStatusIcons(NetworkSettings settings) {
        // Local Wake-on-LAN counts as configured when a broadcast address exists and the local port is
        // not -1; an empty broadcast string still passes, unlike the string checks below.
        if ((settings.getBroadcast() != null) && (settings.getLocalWolPort() != -1)) {
            // Configured rows show the theme's configuredIconResource drawable tinted with colorHighlight;
            // every other case falls back to close_dark with the plain icon tint.
            localWolIcon.setImageResource(theme.configuredIconResource);
            localWolIcon.setColorFilter(theme.colorHighlight);
        } else {
            localWolIcon.setImageResource(R.drawable.close_dark);
            localWolIcon.setColorFilter(theme.iconTint);
        }
        // Internet Wake-on-LAN needs a non-empty internet address and a port other than -1;
        // for example, address "" with port 9 still shows close_dark.
        if ((settings.getInternetAddress() != null) && (!settings.getInternetAddress().equals("")) && (settings.getInternetWolPort() != -1)) {
            internetWolIcon.setImageResource(theme.configuredIconResource);
            internetWolIcon.setColorFilter(theme.colorHighlight);
        } else {
            internetWolIcon.setImageResource(R.drawable.close_dark);
            internetWolIcon.setColorFilter(theme.iconTint);
        }

        // Local SSH needs a non-empty SSH user and password (filled from the SSH dialog's username
        // and password fields), a non-empty first address and a port other than -1; all of them must
        // hold.
        if ((settings.getSshUser() != null) && (!settings.getSshUser().equals("")) && (settings.getSshPassword() != null) &&
                (!settings.getSshPassword().equals("")) && (settings.getFirstAddress() != null) && (!settings.getFirstAddress().equals("")) &&
                (settings.getPort() != -1)) {
            localSshIcon.setImageResource(theme.configuredIconResource);
            localSshIcon.setColorFilter(theme.colorHighlight);
        } else {
            localSshIcon.setImageResource(R.drawable.close_dark);
            localSshIcon.setColorFilter(theme.iconTint);
        }
        // Internet SSH repeats the user and password checks but uses the internet address and the
        // alternate port. Clearing the internet address field in either dialog therefore turns off both
        // internet icons.
        if ((settings.getSshUser() != null) && (!settings.getSshUser().equals("")) && (settings.getSshPassword() != null) &&
                (!settings.getSshPassword().equals("")) && (settings.getInternetAddress() != null) && (!settings.getInternetAddress().equals("")) &&
                (settings.getAltPort() != -1)) {
            internetSshIcon.setImageResource(theme.configuredIconResource);
            internetSshIcon.setColorFilter(theme.colorHighlight);
        } else {
            internetSshIcon.setImageResource(R.drawable.close_dark);
            internetSshIcon.setColorFilter(theme.iconTint);
        }
    }

    /**
     * WakeAndSshSettingsFragment::showWakeOnLanDialog
     *
     * Show Wake On Lan dialog.
     *
     * @param view  View object
     */
    private void showWakeOnLanDialog(final View view) {

        // Create Wake On Lan parameters dialog
        final Dialog dialog = new Dialog(view.getContext());
        // The title feature must be requested before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wake_on_lan);

        // The same linearLayout variable is reused for the body and then for the title bar, so
        // each gets its own theme colour.
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        // Get parameter dialog title
        linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
        linearLayout.setBackgroundColor(theme.colorSelected);

        // Parameter dialog elements
        TextView textView = (TextView) dialog.findViewById(R.id.textViewDeviceNameDialog);
        textView.setTextColor(theme.textColorMuted);

        // Labels and value views are only themed here; their values are filled in at the end,
        // after the listeners are attached.
        final TextView textViewDeviceName = (TextView) dialog.findViewById(R.id.textViewDeviceNameValueDialog);
        textViewDeviceName.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewMACAddressDialog);
        textView.setTextColor(theme.textColorMuted);

        final TextView textViewMacAddress = (TextView) dialog.findViewById(R.id.textViewMACAddressValueDialog);
        textViewMacAddress.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalConfigurationDialog);
        textView.setTextColor(theme.textColor);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalIPAddressDialog);
        textView.setTextColor(theme.textColorMuted);

        // The local address field is kept to one line and given the capital-characters flag; its
        // text is seeded from getBroadcast() further down.
        final EditText editTextLocalIPAddress = (EditText) dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
        editTextLocalIPAddress.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editTextLocalIPAddress.setSingleLine();
        editTextLocalIPAddress.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalWOLPortDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextLocalWolPort = (EditText) dialog.findViewById(R.id.editTextLocalWOLPortValueDialog);
        // setRawInputType only asks for a numeric keyboard and does not filter characters, so the
        // save handler still has to parse the text.
        editTextLocalWolPort.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextLocalWolPort.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetConfigurationDialog);
        textView.setTextColor(theme.textColor);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetIPAddressDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextInternetIPAddress = (EditText) dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
        editTextInternetIPAddress.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetWOLPortDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextInternetWolPort = (EditText) dialog.findViewById(R.id.editTextInternetWOLPortValueDialog);
        editTextInternetWolPort.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextInternetWolPort.setTextColor(theme.textColorMuted);

        ImageView saveImageView = (ImageView) dialog.findViewById(R.id.imageViewSave);
        // Save applies the fields in a fixed order: local address, local port, internet address,
        // internet port, then persists. A failed port parse returns early, so nothing reaches
        // deviceStore, but setters already called have changed device in memory.
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set new local IP address and port
                String address = device.getBroadcast();
                // An empty local address field is refilled with the stored broadcast, so clearing
                // it keeps the previous value instead of saving an empty string.
                if (String.valueOf(editTextLocalIPAddress.getText()).isEmpty()) {
                    editTextLocalIPAddress.setText(address);
                }
                device.setBroadcast(String.valueOf(editTextLocalIPAddress.getText()));

                // The previous local port is kept so an invalid entry can be put back into the field
                // before returning.
                int currentPort = device.getLocalWolPort();
                try {
                    // Parsed only to test the text. Empty text, letters, or a number beyond the
                    // int range such as 3000000000 all throw NumberFormatException. For "9" the
                    // test passes and the value is parsed again below.
                    Integer.parseInt(editTextLocalWolPort.getText().toString());
                }
                catch (NumberFormatException nfe) {
                    // The dialog stays open with the old value restored: typing "9x" over 7 shows
                    // the toast and the field reads 7 again, ready for another save.
                    Toast.makeText(v.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
                    editTextLocalWolPort.setText(String.valueOf(currentPort));
                    return;
                }

                // Stored as the new local port; a value of -1 here makes updateStatusIcons show the local
                // Wake-on-LAN row as unconfigured.
                device.setLocalWolPort(Integer.valueOf(editTextLocalWolPort.getText().toString()));

                // Set new internet IP address and port
                device.setInternetAddress(String.valueOf(editTextInternetIPAddress.getText()));
                // The internet address just set is stored even when empty, and it is the same field the
                // SSH dialog edits as its internet address. currentPort now holds the previous
                // internet port for the restore below.
                currentPort = device.getInternetWolPort();
                try {
                    Integer.parseInt(editTextInternetWolPort.getText().toString());
                }
                catch (NumberFormatException nfe) {
                    Toast.makeText(v.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
                    editTextInternetWolPort.setText(String.valueOf(currentPort));
                    return;
                }
                // Stored as the internet port; -1 marks the internet Wake-on-LAN row as unconfigured.
                device.setInternetWolPort(Integer.valueOf(editTextInternetWolPort.getText().toString()));

                // Save record to database
                deviceStore.saveNetworkDevice(device);

                // Icons are refreshed from the in-memory object after the store call, then the
                // dialog closes.
                updateStatusIcons(device);

                dialog.dismiss();
            }
        });

        ImageView closeImageView = (ImageView) dialog.findViewById(R.id.imageViewClose);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards the edits, since nothing in the fields is copied to device
                // until save runs.
                dialog.dismiss();
            }
        });

        // The device name prefers getNotes() and falls back to getTitle() only when notes is null;
        // an empty notes string is still shown.
        if (device.getNotes() != null) {
            textViewDeviceName.setText(device.getNotes());
        } else {
            textViewDeviceName.setText(device.getTitle());
        }

        textViewMacAddress.setText(device.getMac());
        // When getHideMACAddress() returns 1, the MAC address set just above is replaced by a fixed
        // masked placeholder.
        if (appSettings.getHideMACAddress() == 1) {
            textViewMacAddress.setText("XX:XX:XX:XX:XX:XX");
        }
        // Fields are seeded from device after the listeners are attached; String.valueOf shows a
        // stored -1 as the text "-1".
        editTextLocalIPAddress.setText(device.getBroadcast());
        editTextLocalWolPort.setText(String.valueOf(device.getLocalWolPort()));
        editTextInternetIPAddress.setText(device.getInternetAddress());
        editTextInternetWolPort.setText(String.valueOf(device.getInternetWolPort()));

        // The call does not block; the dialog stays up until save or close dismisses it.
        dialog.show();

    }

    /**
     * WakeAndSshSettingsFragment::showSshDialog
     *
     * Show Secure Shell dialog.
     *
     * @param view  View object
     */
    private void showSshDialog(final View view) {

        // Create SSH parameters dialog
        final Dialog dialog = new Dialog(view.getContext());
        // Same construction order as the Wake-on-LAN dialog: the no-title feature first, then the
        // content, then theming by view id.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ssh);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        // Get parameter dialog title
        linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
        linearLayout.setBackgroundColor(theme.colorSelected);

        // Parameter dialog elements
        TextView textView = (TextView) dialog.findViewById(R.id.textViewDeviceNameDialog);
        textView.setTextColor(theme.textColorMuted);

        final TextView textViewDeviceName = (TextView) dialog.findViewById(R.id.textViewDeviceNameValueDialog);
        textViewDeviceName.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewUsernameDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextUsername = (EditText) dialog.findViewById(R.id.editTextUsernameValueDialog);
        editTextUsername.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewPassDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextPasswordValueDialog);
        editTextPassword.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalConfigurationDialog);
        textView.setTextColor(theme.textColor);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalIPAddressDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextLocalIPAddress = (EditText) dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
        editTextLocalIPAddress.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editTextLocalIPAddress.setSingleLine();
        editTextLocalIPAddress.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewLocalSSHPortDialog);
        textView.setTextColor(theme.textColorMuted);

        // Numeric keyboard only; as with the other port fields, the save handler parses the text.
        final EditText editTextLocalSshPort = (EditText) dialog.findViewById(R.id.editTextLocalSSHPortValueDialog);
        editTextLocalSshPort.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextLocalSshPort.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetConfigurationDialog);
        textView.setTextColor(theme.textColor);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetIPAddressDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextInternetIPAddress = (EditText) dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
        editTextInternetIPAddress.setTextColor(theme.textColorMuted);

        textView = (TextView) dialog.findViewById(R.id.textViewInternetSSHPortDialog);
        textView.setTextColor(theme.textColorMuted);

        final EditText editTextInternetSshPort = (EditText) dialog.findViewById(R.id.editTextInternetSSHPortValueDialog);
        editTextInternetSshPort.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editTextInternetSshPort.setTextColor(theme.textColorMuted);

        ImageView saveImageView = (ImageView) dialog.findViewById(R.id.imageViewSave);
        // Save writes the username and the password first, then the
        // addresses and ports. As in the Wake-on-LAN dialog, an invalid port stops before the
        // store call while earlier setters have already changed device.
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set new credentials
                device.setSshUser(String.valueOf(editTextUsername.getText()));

                device.setSshPassword(String.valueOf(editTextPassword.getText()));

                // Set new local IP address and port
                String address = device.getFirstAddress();
                // An empty local field is refilled from getFirstAddress(), so the previous value
                // is kept instead of an empty string.
                if (String.valueOf(editTextLocalIPAddress.getText()).isEmpty()) {
                    editTextLocalIPAddress.setText(address);
                }
                device.setFirstAddress(String.valueOf(editTextLocalIPAddress.getText()));

                // currentPort holds the previous local port so a bad entry can be restored.
                int currentPort = device.getPort();
                try {
                    Integer.parseInt(editTextLocalSshPort.getText().toString());
                }
                catch (NumberFormatException nfe) {
                    Toast.makeText(v.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
                    editTextLocalSshPort.setText(String.valueOf(currentPort));
                    return;
                }
                // A stored -1 here, or an empty username or password, marks local SSH as
                // unconfigured in updateStatusIcons.
                device.setPort(Integer.valueOf(editTextLocalSshPort.getText().toString()));

                // Set new internet IP address and port
                device.setInternetAddress(String.valueOf(editTextInternetIPAddress.getText()));
                // The internet address is the same field the Wake-on-LAN dialog edits,
                // so saving here also changes that dialog's internet address and icon.
                currentPort = device.getAltPort();
                try {
                    Integer.parseInt(editTextInternetSshPort.getText().toString());
                }
                catch (NumberFormatException nfe) {
                    Toast.makeText(v.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
                    editTextInternetSshPort.setText(String.valueOf(currentPort));
                    return;
                }
                // Stored as the alternate port that the internet SSH icon checks.
                device.setAltPort(Integer.valueOf(editTextInternetSshPort.getText().toString()));

                // Save record to database
                deviceStore.saveNetworkDevice(device);

                // Refreshing all four icons, not only the SSH ones, keeps the internet Wake-on-LAN
                // icon in step with the shared internet address.
                updateStatusIcons(device);

                dialog.dismiss();
            }
        });

        ImageView closeImageView = (ImageView) dialog.findViewById(R.id.imageViewClose);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (device.getNotes() != null) {
            textViewDeviceName.setText(device.getNotes());
        } else {
            textViewDeviceName.setText(device.getTitle());
        }

        // The stored user and password seed the username and password fields. The local address is the one the
        // save handler stores with setFirstAddress.
        editTextUsername.setText(device.getSshUser());
        editTextPassword.setText(device.getSshPassword());
        editTextLocalIPAddress.setText(device.getFirstAddress());
        editTextLocalSshPort.setText(String.valueOf(device.getPort()));
        editTextInternetIPAddress.setText(device.getInternetAddress());
        editTextInternetSshPort.setText(String.valueOf(device.getAltPort()));

        dialog.show();

    }

    /**
     * WakeAndSshSettingsFragment::onCreateView
     *
     * Inflates the device settings view and sets up the Wake-on-LAN and SSH rows.
     *
     * @param inflater              Inflates a new view
     * @param container             Container view that attach a UI to
     * @param savedInstanceState    Saved state
     *
     * @return Fragment view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_device_details_settings, container, false);

        // The store and app settings are fetched with the view's context and kept in fields,
        // because the dialogs' save handlers use them later.
        deviceStore = NetXDatabaseHelper.getInstance(view.getContext());

        // Get app colour theme
        this.appSettings = NetXApp.getInstance(view.getContext());
        this.theme = appSettings.getThemeColors();

        // Get supplied device
        if (getParentFragment() != null) {
            // The cast throws ClassCastException if getParentFragment() returns anything other than a
            // DeviceDetailsFragment.
            device = ((DeviceDetailsFragment) getParentFragment()).device;
        }

        // Both section rows get the theme's background drawable; they become clickable only in the
        // branch below.
        LinearLayout linearLayoutWakeOnLan = (LinearLayout) view.findViewById(R.id.linearLayoutWakeOnLAN);
        linearLayoutWakeOnLan.setBackgroundResource(theme.backgroundResource);

        LinearLayout linearLayoutSsh = (LinearLayout) view.findViewById(R.id.linearLayoutSSH);
        linearLayoutSsh.setBackgroundResource(theme.backgroundResource);

        TextView textView = (TextView) view.findViewById(R.id.textViewNetworkDeviceWakeOnLAN);
        textView.setTextColor(theme.textColorMuted);

        textView = (TextView) view.findViewById(R.id.textViewLocalWOL);
        textView.setTextColor(theme.textColorMuted);

        textView = (TextView) view.findViewById(R.id.textViewInternetWOL);
        textView.setTextColor(theme.textColorMuted);

        View oneView = view.findViewById(R.id.oneView);
        oneView.setBackgroundColor(theme.rowDividerColor);

        textView = (TextView) view.findViewById(R.id.textViewNetworkDeviceSSH);
        textView.setTextColor(theme.textColorMuted);

        textView = (TextView) view.findViewById(R.id.textViewLocalSSH);
        textView.setTextColor(theme.textColorMuted);

        textView = (TextView) view.findViewById(R.id.textViewInternetSSH);
        textView.setTextColor(theme.textColorMuted);

        // When device.index is 1, the rows stay themed but get no click handlers and the icons
        // keep their layout look, so neither dialog can be opened.
        if (device.index != 1) {
            localWolIcon = (ImageView) view.findViewById(R.id.imageViewLocalWOL);

            internetWolIcon = (ImageView) view.findViewById(R.id.imageViewInternetWOL);

            linearLayoutWakeOnLan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWakeOnLanDialog(view);
                }
            });

            localSshIcon = (ImageView) view.findViewById(R.id.imageViewLocalSSH);

            internetSshIcon = (ImageView) view.findViewById(R.id.imageViewInternetSSH);

            linearLayoutSsh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSshDialog(view);
                }
            });

            // The initial icon state is drawn only after all four icon fields are assigned above;
            // an earlier call would reach null fields.
            updateStatusIcons(device);
        }

        return view;
    }

    /**
     * WakeAndSshSettingsFragment::onCreate
     *
     * Passes the saved state on to the base fragment.
     *
     * @param bundle    Saved state
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Only forwards to the base class; this fragment writes nothing of its own into the
        // bundle.
        super.onCreate(bundle);
    }
}
