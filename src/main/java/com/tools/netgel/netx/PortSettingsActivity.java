/*
 * Lists the stored port definitions and lets the user add, edit, select for deletion, or reset
 * them. The list data lives in app's default ports map. Every write path updates it the same way:
 * write through databaseHelper, reload with databaseHelper.getPorts(), store the result back in app, then
 * empty the adapter and refill it through clearPortList. Long-pressing a row starts selection;
 * selected rows are tracked in portsById, and while any are selected the delete button replaces
 * the add button. Reset to defaults runs on a worker thread and ends by sending refreshAction,
 * which PortRefreshReceiver handles by showing the list again and refilling it.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.TreeMap;

public class PortSettingsActivity
    extends BaseFragmentActivity
{
    private ListView portListView;
    private TextView loadingText;
    private ImageView addPortButton;
    private ImageView deletePortButton;
    private PortListAdapter adapter;
    /**
     * Rows the user has selected for deletion, keyed by HostEntry.getNumber(). An empty map means
     * nothing is selected, and the add and delete buttons are toggled to match its size.
     */
    private Map<Integer, HostEntry> portsById = new TreeMap<Integer, HostEntry>();
    private LocalBroadcastManager localBroadcastManager;
    private PortRefreshReceiver portRefreshReceiver;

    /**
     * The reset worker thread sends this action and PortRefreshReceiver reacts to it, so both
     * sides must use this same string.
     */
    public final String refreshAction = "com.tools.netgel.netx.ACTION_PORT_REFRESH";

    /**
     * Static, so it is shared by every instance of this activity. A row's long-press sets it, and
     * that row's click handler reads it and resets it, which keeps the click that follows a
     * long-press from opening the edit dialog.
     */
    public static Boolean selectionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_settings);

        // databaseHelper, app and themeColors must be assigned before any code below reads theme colors
        // or default ports.
        databaseHelper = NetXDatabaseHelper.getInstance(this);
        netXApp = NetXApp.getInstance(this);
        themeColors = netXApp.getThemeColors();
        String languageTag = netXApp.getLanguageTag();
        applyThemeAndLanguage(themeColors, languageTag);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshAction);
        // The receiver is passed to localBroadcastManager together with a filter that holds only
        // refreshAction, so it hears the message ResetToDefault's worker thread sends when it
        // finishes, until onDestroy unregisters it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        portRefreshReceiver = new PortRefreshReceiver();
        localBroadcastManager.registerReceiver(portRefreshReceiver, intentFilter);

        // Title
        LinearLayout titleLine = (LinearLayout) findViewById(R.id.linearLayout);
        titleLine.setBackgroundColor(themeColors.textColor);

        // Back button
        ImageView backImageView = (ImageView) findViewById(R.id.imageViewBack);
        backImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            }
        );

        // Add port button
        addPortButton = (ImageView) findViewById(R.id.addPortImageView);
        // Both buttons take their images from theme fields; selectPort, deselectPort and
        // clearPortList later swap which of the two is visible.
        addPortButton.setImageResource(themeColors.addIconResource);

        // Delete port button
        deletePortButton = (ImageView) findViewById(R.id.deletePortImageView);
        deletePortButton.setImageResource(themeColors.deleteIconResource);

        // Get the default ports
        if (netXApp.getDefaultPorts() == null)
        {
            try
            {
                Map<Integer, HostEntry> defaultPorts = databaseHelper.getPorts();
                netXApp.setDefaultPorts(defaultPorts);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Background
        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        backgroundLayout.setBackgroundColor(themeColors.backgroundColor);

        // The adapter keeps its own sorted copy of the map, so later changes to app's map appear
        // only after adapter.clear() followed by clearPortList().
        adapter = new PortListAdapter(this, R.layout.port, netXApp.getDefaultPorts());
        portListView = (ListView) findViewById(R.id.portSettingListView);
        portListView.setAdapter(adapter);
        // With the ListView's own divider removed, each row draws its own divider view, which
        // getView hides on the first row.
        portListView.setDivider(null);
        portListView.setDividerHeight(0);

        loadingText = (TextView) findViewById(R.id.textViewLoad);
        loadingText.setTextColor(themeColors.textColorMuted);
        // The loading text stays in the layout; ResetToDefault shows it while the worker thread
        // runs and PortRefreshReceiver hides it again.
        loadingText.setAlpha(0.38F);
    }

    /**
     * Marks a row as selected. Any non-empty selection hides the add button and shows the delete
     * button, and storing the same port twice only replaces the entry under its index.
     */
    private void selectPort(HostEntry port)
    {
        portsById.put(port.getNumber(), port);
        addPortButton.setVisibility(View.INVISIBLE);
        deletePortButton.setVisibility(View.VISIBLE);
    }

    /**
     * Drops a row from the selection. The delete button stays visible while anything is still
     * selected and the add button returns once the map is empty. For example, selecting ports 22
     * and 80 and then deselecting 80 keeps delete visible; deselecting 22 as well brings add back.
     */
    private void deselectPort(HostEntry port)
    {
        portsById.remove(port.getNumber());
        addPortButton.setVisibility(View.INVISIBLE);
        deletePortButton.setVisibility(View.VISIBLE);
        if (portsById.values().size() == 0)
        {
            addPortButton.setVisibility(View.VISIBLE);
            deletePortButton.setVisibility(View.INVISIBLE);
        }
        selectionMode = false;
    }

    /**
     * Reports whether a row is selected by matching getNumber() keys rather than object identity,
     * so a reloaded HostEntry with the same number still counts as selected.
     */
    private Boolean isSelected(HostEntry port)
    {
        return portsById.containsKey(port.getNumber());
    }

    /**
     * Shows the add-port dialog; the View argument is not used. Exceptions raised while building
     * the dialog are logged to FileLogger rather than thrown to the caller.
     */
    public void AddPort(View view)
    {
        try
        {
            final Dialog dialog = new Dialog(PortSettingsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_port);

            LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
            titleLayout.setBackgroundColor(themeColors.colorSelected);
            LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
            mainLayout.setBackgroundColor(themeColors.backgroundColor);

            TextView title = (TextView) dialog.findViewById(R.id.textViewTitle);
            title.setText(getString(R.string.addPort));

            TextView portNumberTextView = (TextView) dialog.findViewById(R.id.textViewPortNumberDialog);
            portNumberTextView.setTextColor(themeColors.textColorMuted);
            final EditText portNumberEditText = (EditText) dialog.findViewById(R.id.editTextPortNumberValueDialog);
            portNumberEditText.setTextColor(themeColors.textColorMuted);

            TextView portNameTextView = (TextView) dialog.findViewById(R.id.textViewPortNameDialog);
            portNameTextView.setTextColor(themeColors.textColorMuted);
            final EditText portNameEditText = (EditText) dialog.findViewById(R.id.editTextPortNameValueDialog);
            // Only the name and description fields are forced to a single line; the number field
            // keeps its layout settings.
            portNameEditText.setSingleLine();
            portNameEditText.setTextColor(themeColors.textColorMuted);

            TextView portDescriptionTextView = (TextView) dialog.findViewById(R.id.textViewPortDescriptionDialog);
            portDescriptionTextView.setTextColor(themeColors.textColorMuted);
            final EditText portDescriptionEditText = (EditText) dialog.findViewById(R.id.editTextPortDescriptionValueDialog);
            portDescriptionEditText.setSingleLine();
            portDescriptionEditText.setTextColor(themeColors.textColorMuted);

            ImageView save = (ImageView) dialog.findViewById(R.id.imageViewSave);
            save.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String portNumber = String.valueOf(portNumberEditText.getText());
                        String portName = String.valueOf(portNameEditText.getText());
                        String portDescription = String.valueOf(portDescriptionEditText.getText());
                        // Validation runs before the duplicate scan, so text such as "abc" never
                        // reaches the Integer.valueOf calls below.
                        if (!isValidPort(portNumber))
                        {
                            Toast.makeText(view.getContext(), "Port number is not valid.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The duplicate scan, database insert and reload all run inside one block
                        // synchronized on the default ports' values view.
                        synchronized (netXApp.getDefaultPorts().values())
                        {
                            for (HostEntry he : netXApp.getDefaultPorts().values())
                            {
                                // The typed text is parsed again for each entry, so "0080" parses
                                // to 80 and is rejected when port 80 already exists.
                                if (he.getNumber() == Integer.valueOf(portNumber))
                                {
                                    Toast.makeText(view.getContext(), "Port number is already present.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            HostEntry hostEntry = new HostEntry(Integer.valueOf(portNumber), portName, portDescription);
                            // The new entry is written to the database first; app's map changes
                            // only if the reload below succeeds, and a failed reload is only
                            // printed.
                            databaseHelper.addPort(hostEntry);

                            try
                            {
                                Map<Integer, HostEntry> defaultPorts = databaseHelper.getPorts();
                                netXApp.setDefaultPorts(defaultPorts);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            // The adapter is emptied and then refilled from the reloaded map,
                            // which also clears any selection and brings back the add button.
                            adapter.clear();
                            clearPortList();
                        }
                        // The dialog is dismissed only after a save passes both checks; an invalid
                        // or duplicate number shows a toast and returns, leaving the dialog open.
                        dialog.dismiss();
                    }
                }
            );

            ImageView cancel = (ImageView) dialog.findViewById(R.id.imageViewClose);
            cancel.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                }
            );

            dialog.show();

        }
        catch (Exception ex)
        {
            FileLogger.log("PortSettingsActivity.AddPort", ex.getMessage());
        }
    }

    /**
     * Accepts a decimal integer from 0 to 65535 inclusive. Text that is empty, not numeric or
     * outside int range makes Integer.valueOf throw NumberFormatException, which is caught and
     * returns false. Traced: "443" gives true, "70000" fails the upper bound, "-1" fails the lower
     * bound, and "" throws and gives false.
     */
    private boolean isValidPort(final String port)
    {
        try
        {
            return (Integer.valueOf(port) >= 0 && Integer.valueOf(port) <= 65535);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Deletes every selected port from the database one at a time, then reloads app's map and
     * rebuilds the list. The View argument is not used; with an empty selection nothing is
     * deleted, but the list is still rebuilt.
     */
    public void RemovePorts(View view)
    {
        for (HostEntry port : portsById.values())
        {
            databaseHelper.deletePort(port);
        }

        synchronized (netXApp.getDefaultPorts().values())
        {
            try
            {
                Map<Integer, HostEntry> defaultPorts = databaseHelper.getPorts();
                netXApp.setDefaultPorts(defaultPorts);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            adapter.clear();
            clearPortList();
        }
        portsById.clear();
    }

    /**
     * Asks for confirmation, then replaces the whole port table with the definitions app parses.
     * The confirm handler only switches the screen to the loading text and starts a worker thread;
     * the list reappears when that thread sends refreshAction.
     */
    public void ResetToDefault(View view)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The question is a plain TextView, so its text size, color and padding can be set
            // here from the theme.
            TextView question = new TextView(this);
            question.setText(R.string.are_you_sure_reset_to_default);
            question.setTextSize(14);
            question.setTextColor(themeColors.textColorMuted);
            question.setPadding(70, 70, 70, 0);
            question.setGravity(Gravity.FILL);
            builder.setCustomTitle(question);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PortSettingsActivity.this.runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    portListView.setVisibility(View.INVISIBLE);
                                    loadingText.setVisibility(View.VISIBLE);
                                }
                            }
                        );

                        // The database work runs off the UI thread in this order: delete all
                        // ports, insert the parsed defaults, reload them into netXApp. The broadcast
                        // is sent only when every step succeeds; if any step throws, the stack
                        // trace is printed, no broadcast is sent, and the loading text stays on
                        // screen.
                        new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    databaseHelper.deletePorts();
                                    Map<Integer, HostEntry> parsedDefaultPorts = netXApp.parsePortDefinitions();
                                    databaseHelper.addPorts(parsedDefaultPorts);

                                    Map<Integer, HostEntry> defaultPorts = databaseHelper.getPorts();
                                    netXApp.setDefaultPorts(defaultPorts);

                                    Intent intent = new Intent(refreshAction);
                                    localBroadcastManager.sendBroadcast(intent);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }.start();
                        // The confirmation dialog closes right after the thread starts and does
                        // not wait for it to finish.
                        dialog.dismiss();
                    }
                }
            );
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
            );

            AlertDialog alertDialog = builder.create();
            // The window and both buttons are null-checked before they are colored, and the button
            // colors are set only after show().
            if (alertDialog.getWindow() != null)
            {
                alertDialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
            }
            alertDialog.show();
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null)
            {
                negativeButton.setTextColor(themeColors.textColor);
            }
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null)
            {
                positiveButton.setTextColor(themeColors.textColor);
            }
        }
        catch (Exception ex)
        {
            FileLogger.log("PortSettingsActivity.ResetToDefault", ex.getMessage());
        }
    }

    /**
     * Opens a small menu dialog with two entries, add port and reset to defaults, each themed
     * here. Each entry runs AddPort or ResetToDefault and then dismisses the menu, so an exception
     * from that call skips the dismiss, is logged, and leaves the menu open.
     */
    public void ShowPortMenu(View view)
    {
        try
        {
            final Dialog menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.menu_port);
            ImageView addImagePort = (ImageView) menuDialog.findViewById(R.id.addPortImageView);
            addImagePort.setColorFilter(themeColors.iconTint);
            TextView addTextPort = (TextView) menuDialog.findViewById(R.id.addPortTextView);
            addTextPort.setTextColor(themeColors.textColorMuted);
            ImageView resetImageView = (ImageView) menuDialog.findViewById(R.id.resetToDefaultsImageView);
            resetImageView.setColorFilter(themeColors.iconTint);
            TextView resetTextPort = (TextView) menuDialog.findViewById(R.id.resetToDefaultsTextView);
            resetTextPort.setTextColor(themeColors.textColorMuted);

            LinearLayout addPortLinearLayout = (LinearLayout) menuDialog.findViewById(R.id.addPortLinearLayout);
            addPortLinearLayout.setBackgroundResource(themeColors.backgroundResource);
            addPortLinearLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            AddPort(view);
                            menuDialog.dismiss();
                        }
                        catch (Exception ex_)
                        {
                            FileLogger.log("PortSettingsActivity.ShowPortMenu.addPort", ex_.getMessage());
                        }
                    }
                }
            );

            LinearLayout resetToDefaultsLinearLayout = (LinearLayout) menuDialog.findViewById(R.id.resetToDefaultsLinearLayout);
            resetToDefaultsLinearLayout.setBackgroundResource(themeColors.backgroundResource);
            resetToDefaultsLinearLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            ResetToDefault(view);
                            menuDialog.dismiss();
                        }
                        catch (Exception ex_)
                        {
                            FileLogger.log("PortSettingsActivity.ShowPortMenu.resetToDefault", ex_.getMessage());
                        }
                    }
                }
            );

            menuDialog.show();

        }
        catch (Exception ex)
        {
            FileLogger.log("PortSettingsActivity.ShowPortMenu", ex.getMessage());
        }
    }

    @Override
    protected void onDestroy()
    {
        localBroadcastManager.unregisterReceiver(portRefreshReceiver);
        super.onDestroy();
    }

    /**
     * Handles refreshAction, which the reset worker thread sends: it shows the list, hides the
     * loading text and refills the adapter from app's reloaded map. Other actions are ignored, and
     * exceptions are printed and logged.
     */
    private class PortRefreshReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (refreshAction.equals(action))
                {
                    FileLogger.log("PortSettingsActivity.PortSettingsBroadcastReceiver.onReceive", "ACTION_PORT_REFRESH");
                    portListView.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.INVISIBLE);

                    adapter.clear();
                    clearPortList();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                FileLogger.log("PortSettingsBroadcastReceiver.onReceive", ex.getMessage());
            }

        }
    }

    /**
     * Refills the adapter from app's default ports and redraws it, then clears the selection and
     * restores the add button. Callers empty the adapter first because addPorts only adds or
     * overwrites entries; without adapter.clear(), rows deleted from the database would stay in
     * the list.
     */
    private void clearPortList()
    {
        // The copy into the adapter runs while holding the lock on app's default ports map.
        synchronized (netXApp.getDefaultPorts())
        {
            adapter.addPorts(netXApp.getDefaultPorts());
        }
        adapter.notifyDataSetChanged();
        portsById.clear();
        addPortButton.setVisibility(View.VISIBLE);
        deletePortButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Backs the ListView with a TreeMap, so rows appear in ascending key order and position n is
     * the n-th entry in that order.
     */
    private class PortListAdapter
        extends BaseAdapter
    {
        private int layoutResId;
        private Context context;
        private Map<Integer, HostEntry> ports;

        PortListAdapter(Context context, int layoutResourceId, Map<Integer, HostEntry> ports)
        {
            this.context = context;
            this.layoutResId = layoutResourceId;

            // The new TreeMap holds the same HostEntry objects as the passed map but is a separate
            // map, so replacing app's map later does not change the adapter's rows.
            this.ports = new TreeMap<Integer, HostEntry>();
            this.ports.putAll(ports);
        }

        void clear()
        {
            this.ports.clear();
        }

        /**
         * Keys each entry by hostEntry.order, not by its key in the passed map. Two entries with
         * the same order collapse into one row, and the later one wins.
         */
        void addPorts(Map<Integer, HostEntry> ports)
        {
            for (HostEntry hostEntry : ports.values())
            {
                this.ports.put(hostEntry.order, hostEntry);
            }
        }

        @Override
        public int getCount()
        {
            return this.ports.size();
        }

        @Override
        public Object getItem(int index)
        {
            return getPort(index);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, so an id changes whenever rows before it are added or
            // removed.
            return position;
        }

        /**
         * Builds an array of all values on every lookup, so each call costs time in proportion to
         * the list size. The position must lie between 0 and getCount()-1, or the array access
         * throws.
         */
        public HostEntry getPort(int position)
        {
            return (HostEntry) this.ports.values().toArray()[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final PortRowHolder holder;

            // A new row inflates the layout and caches its child views in a PortRowHolder stored
            // as the tag; a recycled row reuses that holder, so every view state below must be set
            // again on each call.
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new PortRowHolder();
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.imageViewCheck);
                holder.portNumberText = (TextView) convertView.findViewById(R.id.textViewPortNumber);
                holder.portNameText = (TextView) convertView.findViewById(R.id.textViewPortName);
                holder.portDescriptionText = (TextView) convertView.findViewById(R.id.textViewPortDescription);
                holder.divider = convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            }
            else
            {
                holder = (PortRowHolder) convertView.getTag();
            }

            final HostEntry port = getPort(position);

            // Divider
            if (position == 0)
            {
                holder.divider.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.divider.setBackgroundColor(themeColors.rowDividerColor);

            if (port != null)
            {
                holder.rowLayout.setBackgroundResource(themeColors.backgroundResource);

                final PortRowHolder finalHolder = holder;
                // Returning false leaves the long-press unconsumed, so the row's click listener
                // still fires afterwards. Because selectionMode is set here first, that click
                // skips the edit dialog and only resets the flag.
                holder.rowLayout.setOnLongClickListener(
                    new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View view)
                        {
                            selectionMode = true;
                            finalHolder.checkImage.setImageResource(themeColors.checkIconResource);
                            selectPort(port);
                            return false;
                        }
                    }
                );

                // An ordinary tap on an unselected row opens the edit dialog, and a tap on a
                // selected row deselects it. Taps are ignored while selectionMode is set, and the
                // flag is cleared at the end in every case.
                holder.rowLayout.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (!selectionMode)
                            {
                                if (!isSelected(port))
                                {
                                    final Dialog dialog = new Dialog(view.getContext());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_add_port);

                                    LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
                                    titleLayout.setBackgroundColor(themeColors.colorSelected);
                                    LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
                                    mainLayout.setBackgroundColor(themeColors.backgroundColor);

                                    TextView title = (TextView) dialog.findViewById(R.id.textViewTitle);
                                    title.setText(getString(R.string.modifyPort));

                                    TextView portNumberTextView = (TextView) dialog.findViewById(R.id.textViewPortNumberDialog);
                                    portNumberTextView.setTextColor(themeColors.textColorMuted);
                                    final EditText portNumberEditText = (EditText) dialog.findViewById(R.id.editTextPortNumberValueDialog);
                                    portNumberEditText.setText(String.valueOf(port.getNumber()));
                                    portNumberEditText.setTextColor(themeColors.textColorMuted);
                                    // The port number is shown but disabled, so only the name and
                                    // the description can be changed in this dialog.
                                    portNumberEditText.setEnabled(false);

                                    TextView portNameTextView = (TextView) dialog.findViewById(R.id.textViewPortNameDialog);
                                    portNameTextView.setTextColor(themeColors.textColorMuted);
                                    final EditText portNameEditText = (EditText) dialog.findViewById(R.id.editTextPortNameValueDialog);
                                    portNameEditText.setSingleLine();
                                    portNameEditText.setText(port.getName());
                                    portNameEditText.setTextColor(themeColors.textColorMuted);

                                    TextView portDescriptionTextView = (TextView) dialog.findViewById(R.id.textViewPortDescriptionDialog);
                                    portDescriptionTextView.setTextColor(themeColors.textColorMuted);
                                    final EditText portDescriptionEditText = (EditText) dialog.findViewById(R.id.editTextPortDescriptionValueDialog);
                                    portDescriptionEditText.setSingleLine();
                                    portDescriptionEditText.setText(port.getDescription());
                                    portDescriptionEditText.setTextColor(themeColors.textColorMuted);

                                    ImageView save = (ImageView) dialog.findViewById(R.id.imageViewSave);
                                    save.setOnClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                String portNumber = String.valueOf(portNumberEditText.getText());
                                                String portName = String.valueOf(portNameEditText.getText());
                                                String portDescription = String.valueOf(portDescriptionEditText.getText());

                                                synchronized (netXApp.getDefaultPorts().values())
                                                {
                                                    // Modify existing port
                                                    if (netXApp.getDefaultPorts().containsKey(port.order))
                                                    {
                                                        port.setName(portName);
                                                        port.setDescription(portDescription);
                                                        databaseHelper.modifyPort(port);
                                                    }
                                                    // Add a new port
                                                    else
                                                    {
                                                        HostEntry hostEntry = new HostEntry(Integer.valueOf(portNumber), portName, portDescription);
                                                        databaseHelper.addPort(hostEntry);
                                                    }

                                                    try
                                                    {
                                                        Map<Integer, HostEntry> defaultPorts = databaseHelper.getPorts();
                                                        netXApp.setDefaultPorts(defaultPorts);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        ex.printStackTrace();
                                                    }
                                                    adapter.clear();
                                                    clearPortList();
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                    );

                                    ImageView cancel = (ImageView) dialog.findViewById(R.id.imageViewClose);
                                    cancel.setOnClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                dialog.dismiss();
                                            }
                                        }
                                    );

                                    dialog.show();
                                }
                                else
                                {
                                    deselectPort(port);
                                    // The check image is cleared directly, so this row updates
                                    // without redrawing the whole list.
                                    finalHolder.checkImage.setImageResource(R.drawable.empty);
                                }
                            }
                            selectionMode = false;
                        }
                    }
                );

                // The check mark is recomputed from portsById on every bind, so a recycled view
                // never keeps the mark of the row it showed before.
                if (isSelected(port))
                {
                    holder.checkImage.setImageResource(themeColors.checkIconResource);
                }
                else
                {
                    holder.checkImage.setImageResource(R.drawable.empty);
                }

                holder.portNumberText.setText(String.valueOf(port.getNumber()));
                holder.portNumberText.setTextColor(themeColors.textColor);
                holder.portNameText.setText(port.getName());
                holder.portNameText.setTextColor(themeColors.textColorMuted);
                holder.portDescriptionText.setText(port.getDescription());
                holder.portDescriptionText.setTextColor(themeColors.textColorMuted);
            }
            return convertView;
        }

        /**
         * Caches one row's child views so that recycled rows skip repeated findViewById calls.
         */
        class PortRowHolder
        {
            LinearLayout rowLayout;
            ImageView checkImage;
            TextView portNumberText;
            TextView portNameText;
            TextView portDescriptionText;
            View divider;
        }
    }
}
