/*
 * The app's SQLite database: the stored settings (name/value rows), the saved Wi-Fi networks,
 * their devices and the port list. It also exports every network with its devices to a CSV file,
 * reads such a file back, and copies the database file to and from the backup folder. The folder
 * names below are appended to the external storage path.
 */
package com.tools.netgel.netx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A single shared helper, obtained through getInstance. The database file is opened on the first
 * getReadableDatabase or getWritableDatabase call, and onCreate runs only when that file does not
 * exist yet.
 */
public class NetXDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each folder suffix starts with a slash, because it is joined to the external storage path by
     * plain string concatenation.
     */
    static final String logDir = "/NetX/Log";
    static final String exportDir = "/NetX/Export";
    static final String backupDir = "/NetX/Backup";

    /**
     * The same name locates the file for SQLiteOpenHelper and, through getDatabasePath, for
     * backupDatabase and restoreDatabase, so all three must stay in step.
     */
    private static final String databaseName = "netx.db";
    /**
     * SQLiteOpenHelper calls onUpgrade on an existing file only when this number is raised;
     * onCreate builds the schema only for a new file.
     */
    private static final int databaseVersion = 1;
    /**
     * importFromCSV refuses any file whose first line is not exactly this text.
     */
    private static final String csvHeader = "NetX networks";

    /**
     * Created once by getInstance; restoreDatabase closes the connection but keeps this object, so
     * later calls reopen the restored file.
     */
    static NetXDatabaseHelper instance = null;

    /**
     * Device columns in the order of the CSV device rows, after the row type and network id.
     */
    private static final String[] deviceColumns = {"address", "alias", "type", "title", "description",
            "owner", "location", "contact", "notes", "state", "status", "dns", "broadcast", "ttl",
            "max_retries", "first_address", "port", "alt_port", "label", "tag", "monitored", "present"};

    /**
     * Holds the application context passed in by getInstance; onCreate needs it to read the port
     * definitions.
     */
    private Context context;

    /**
     * A null cursor factory means SQLite's default cursors; nothing is opened here.
     */
    private NetXDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers; the application
     * context keeps the helper from holding on to the calling activity.
     */
    static synchronized NetXDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetXDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With name as the primary key, modifySetting can replace a row instead of adding a second
        // row for the same setting.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT ids start at 1. monitored holds 0 or 1.
        db.execSQL("CREATE TABLE networks (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, bssid TEXT, "
                + "monitored INTEGER DEFAULT 0)");
        // Devices point to networks through network_id without a foreign key, and the code finds
        // them by network_id plus alias, which holds the MAC. Several column names differ from the
        // fields they store; deviceValues and readDevice define the mapping.
        db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY AUTOINCREMENT, network_id INTEGER, "
                + "address TEXT, alias TEXT, type INTEGER, title TEXT, description TEXT, owner TEXT, "
                + "location TEXT, contact TEXT, notes TEXT, state TEXT, status TEXT, dns TEXT, "
                + "broadcast TEXT, ttl INTEGER, max_retries INTEGER, first_address TEXT, port INTEGER, "
                + "alt_port INTEGER, label TEXT, tag TEXT, monitored INTEGER, present INTEGER)");
        // The port number is the primary key, so a second row with the same number cannot be
        // inserted.
        db.execSQL("CREATE TABLE ports (port INTEGER PRIMARY KEY, name TEXT, description TEXT)");
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failure leaves no half-built
        // schema behind.
        for (HostEntry hostEntry : NetXApp.parsePortDefinitions(context).values()) {
            db.insert("ports", null, portValues(hostEntry));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists
    }

    // Settings

    private String getSetting(String name, String defaultValue) {
        // Returns the default both when no row exists and when the stored value is NULL.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name = ?",
                new String[]{name})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return defaultValue;
    }

    /**
     * Settings are stored as text and parsed here, so getSetting("theme", 3) reads "3" and returns
     * 3; text that is not an integer throws NumberFormatException.
     */
    private int getSetting(String name, int defaultValue) {
        return Integer.parseInt(getSetting(name, String.valueOf(defaultValue)));
    }

    /**
     * REPLACE deletes any row with the same name before inserting, so each name keeps exactly one
     * row; the value is stored as its String.valueOf text.
     */
    private void modifySetting(String name, Object value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", String.valueOf(value));
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    Integer getWifiScanInterval() {
        return getSetting("wifi_scan_interval", 0);
    }

    void modifyWifiScanInterval(Integer interval) {
        modifySetting("wifi_scan_interval", interval);
    }

    Integer getTheme() {
        return getSetting("theme", 3);
    }

    void modifyTheme(Integer theme) {
        modifySetting("theme", theme);
    }

    int getStyle() {
        return getSetting("style", 0);
    }

    void modifyStyle(Integer style) {
        modifySetting("style", style);
    }

    String getLanguage() {
        return getSetting("language", "en-GB");
    }

    void modifyLanguage(String language) {
        modifySetting("language", language);
    }

    int getHideMACAddress() {
        return getSetting("hide_mac_address", 0);
    }

    void modifyHideMACAddress(int hide) {
        modifySetting("hide_mac_address", hide);
    }

    int getHideLog() {
        return getSetting("hide_log", 0);
    }

    void modifyHideLog(int hide) {
        modifySetting("hide_log", hide);
    }

    /**
     * With AUTOINCREMENT ids starting at 1, the default 0 matches no saved network.
     */
    int getLastScanNetworkId() {
        return getSetting("last_scan_network_id", 0);
    }

    void modifyLastScanNetworkId(int networkId) {
        modifySetting("last_scan_network_id", networkId);
    }

    // Networks

    private NetworkDevice readNetwork(Cursor cursor) {
        // Relies on the column order id, ssid, bssid, monitored that both network queries select;
        // only a stored 1 counts as monitored.
        NetworkDevice network = new NetworkDevice();
        network.setNetworkId(cursor.getInt(0));
        network.setName(cursor.getString(1));
        network.setMac(cursor.getString(2));
        network.setMonitored(new BooleanFlag(cursor.getInt(3) == 1));
        return network;
    }

    /**
     * NetXDatabaseHelper::getNetworkByName
     *
     * @param ssid      SSID without quotes
     * @param bssid     BSSID in upper case
     * @return          The network with its id and its monitored flag, or null
     */
    NetworkDevice getNetworkByName(String ssid, String bssid) {
        // Both values must match exactly. The table has no unique constraint, so only the first
        // matching row is returned.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, ssid, bssid, monitored FROM networks WHERE ssid = ? AND bssid = ?",
                new String[]{ssid, bssid})) {
            if (cursor.moveToFirst()) {
                return readNetwork(cursor);
            }
        }
        return null;
    }

    List<NetworkDevice> getNetworks() {
        List<NetworkDevice> networks = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, ssid, bssid, monitored FROM networks ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                networks.add(readNetwork(cursor));
            }
        }
        return networks;
    }

    /**
     * Returns the new row id, or -1 when insert fails, because SQLiteDatabase.insert reports
     * errors through its return value instead of throwing.
     */
    int addNetwork(String ssid, String bssid, boolean monitored) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("bssid", bssid);
        values.put("monitored", monitored ? 1 : 0);
        return (int) getWritableDatabase().insert("networks", null, values);
    }

    // Devices

    private ContentValues deviceValues(NetworkSettings device) {
        // Only the first address is stored, and get(0) throws on an empty list. network_id is not
        // set here; addNetworkDevice adds it, and saveNetworkDevice leaves the stored value
        // untouched.
        ContentValues values = new ContentValues();
        values.put("address", device.getAddresses().get(0));
        // The alias column holds the MAC. The same unusual pairs appear below, such as the SSH
        // user in state and the local Wake-on-LAN port in ttl, and readDevice must read them back
        // the same way.
        values.put("alias", device.getMac());
        values.put("type", device.getTypeId());
        values.put("title", device.getTitle());
        values.put("description", device.getVendor());
        values.put("owner", device.getOwner());
        values.put("location", device.getLocation());
        values.put("contact", device.getContact());
        values.put("notes", device.getNotes());
        values.put("state", device.getSshUser());
        values.put("status", device.getSshPassword());
        values.put("dns", device.getInternetAddress());
        values.put("broadcast", device.getBroadcast());
        values.put("ttl", device.getLocalWolPort());
        values.put("max_retries", device.getInternetWolPort());
        values.put("first_address", device.getFirstAddress());
        values.put("port", device.getPort());
        values.put("alt_port", device.getAltPort());
        values.put("label", device.getLabel());
        values.put("tag", device.getTag());
        // The first option is stored as monitored and the second as present, as 1 or 0.
        values.put("monitored", device.getOptions().getFirst() ? 1 : 0);
        values.put("present", device.getOptions().getSecond() ? 1 : 0);
        return values;
    }

    /**
     * Reads columns by name, so it works with SELECT * whatever the column order.
     */
    private NetworkSettings readDevice(Cursor cursor) {
        List<String> addresses = new ArrayList<>();
        addresses.add(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        // The constructor takes the type, the one-element address list, the MAC from alias and the
        // network id.
        NetworkSettings device = new NetworkSettings(cursor.getInt(cursor.getColumnIndexOrThrow("type")), addresses,
                cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                cursor.getInt(cursor.getColumnIndexOrThrow("network_id")));
        device.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        device.setVendor(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        device.setOwner(cursor.getString(cursor.getColumnIndexOrThrow("owner")));
        device.setLocation(cursor.getString(cursor.getColumnIndexOrThrow("location")));
        device.setContact(cursor.getString(cursor.getColumnIndexOrThrow("contact")));
        device.setNotes(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
        device.setSshUser(cursor.getString(cursor.getColumnIndexOrThrow("state")));
        device.setSshPassword(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        device.setInternetAddress(cursor.getString(cursor.getColumnIndexOrThrow("dns")));
        device.setBroadcast(cursor.getString(cursor.getColumnIndexOrThrow("broadcast")));
        device.setLocalWolPort(cursor.getInt(cursor.getColumnIndexOrThrow("ttl")));
        device.setInternetWolPort(cursor.getInt(cursor.getColumnIndexOrThrow("max_retries")));
        device.setFirstAddress(cursor.getString(cursor.getColumnIndexOrThrow("first_address")));
        device.setPort(cursor.getInt(cursor.getColumnIndexOrThrow("port")));
        device.setAltPort(cursor.getInt(cursor.getColumnIndexOrThrow("alt_port")));
        device.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
        device.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
        device.setOptions(new BooleanPair(cursor.getInt(cursor.getColumnIndexOrThrow("monitored")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("present")) == 1));
        return device;
    }

    /**
     * NetXDatabaseHelper::getFilteredNetworkDevices
     *
     * @param networkId     Network id
     * @return              The devices saved for that network
     */
    DeviceRegistry getFilteredNetworkDevices(int networkId) {
        DeviceRegistry registry = new DeviceRegistry();
        // Ordering by id returns the devices in the order they were inserted.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM devices WHERE network_id = ? ORDER BY id",
                new String[]{String.valueOf(networkId)})) {
            while (cursor.moveToNext()) {
                registry.add(readDevice(cursor));
            }
        }
        return registry;
    }

    /**
     * No existing row is checked for, so calling this twice with the same MAC leaves two rows, and
     * saveNetworkDevice then updates both.
     */
    void addNetworkDevice(int networkId, NetworkSettings device) {
        ContentValues values = deviceValues(device);
        values.put("network_id", networkId);
        getWritableDatabase().insert("devices", null, values);
    }

    /**
     * Writes every field of a saved device, found by its network id and MAC address.
     */
    void saveNetworkDevice(NetworkSettings device) {
        // Uses the device's own networkId field. When no row matches, update changes nothing and
        // its count is ignored.
        getWritableDatabase().update("devices", deviceValues(device), "network_id = ? AND alias = ?",
                new String[]{String.valueOf(device.networkId), device.getMac()});
    }

    /**
     * Changes only the address and the two flags of the rows matched by network and MAC; every
     * other column keeps its value.
     */
    void modifyNetworkDeviceMonitoring(int networkId, String address, String mac, BooleanPair options) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("monitored", options.getFirst() ? 1 : 0);
        values.put("present", options.getSecond() ? 1 : 0);
        getWritableDatabase().update("devices", values, "network_id = ? AND alias = ?",
                new String[]{String.valueOf(networkId), mac});
    }

    // Ports

    private static ContentValues portValues(HostEntry hostEntry) {
        // Static because onCreate uses it as well as addPort and modifyPort.
        ContentValues values = new ContentValues();
        values.put("port", hostEntry.getNumber());
        values.put("name", hostEntry.getName());
        values.put("description", hostEntry.getDescription());
        return values;
    }

    /**
     * NetXDatabaseHelper::getPorts
     *
     * @return  The port list keyed by HostEntry.order, which is set to the port number
     */
    Map<Integer, HostEntry> getPorts() {
        // The TreeMap keeps keys ascending, and each key equals both the port number and order, so
        // port 22 is stored under key 22.
        Map<Integer, HostEntry> ports = new TreeMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT port, name, description FROM ports ORDER BY port", null)) {
            while (cursor.moveToNext()) {
                HostEntry hostEntry = new HostEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                hostEntry.order = hostEntry.getNumber();
                ports.put(hostEntry.order, hostEntry);
            }
        }
        return ports;
    }

    void addPort(HostEntry hostEntry) {
        // A port number that already exists makes insert return -1, which is ignored.
        getWritableDatabase().insert("ports", null, portValues(hostEntry));
    }

    void addPorts(Map<Integer, HostEntry> ports) {
        for (HostEntry hostEntry : ports.values()) {
            addPort(hostEntry);
        }
    }

    void modifyPort(HostEntry hostEntry) {
        // The number is both the match key and a written value, so in effect only the name and
        // description change.
        getWritableDatabase().update("ports", portValues(hostEntry), "port = ?",
                new String[]{String.valueOf(hostEntry.getNumber())});
    }

    void deletePort(HostEntry hostEntry) {
        getWritableDatabase().delete("ports", "port = ?", new String[]{String.valueOf(hostEntry.getNumber())});
    }

    void deletePorts() {
        // Removes every row. onCreate does not run again, so the list stays empty until addPort or
        // addPorts refills it.
        getWritableDatabase().delete("ports", null, null);
    }

    // CSV

    private static String csvField(String value) {
        // A null becomes an empty unquoted field, while any other value is quoted with inner
        // quotes doubled, so ab"c becomes "ab""c" and an empty string becomes "". csvFields relies
        // on this to tell null from empty.
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Splits one CSV line; an unquoted empty field is null, a quoted one keeps its text.
     */
    private static List<String> csvFields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // quoted records whether the current field held any quotes, so a field written as "" comes
        // back as an empty string instead of null.
        boolean quoted = false, inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                // Inside quotes a doubled quote gives one quote character, and i++ skips its
                // second half.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    inQuotes = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
                quoted = true;
            } else if (c == ',') {
                fields.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
            } else {
                field.append(c);
            }
        }
        // The last field is added after the loop, so "a," gives ["a", null] and the list always
        // has at least one element.
        fields.add(quoted || field.length() > 0 ? field.toString() : null);
        return fields;
    }

    /**
     * NetXDatabaseHelper::exportAllNetworks
     *
     * Writes a header line, then one "network" row per network and one "device" row per device,
     * into a new file of the export folder.
     *
     * @return  true when the file was written
     */
    boolean exportAllNetworks() {
        // The result of mkdirs is ignored; when the folder cannot be made, the FileWriter below
        // throws the IOException that is caught.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + exportDir);
        folder.mkdirs();
        // The name changes once a second, and Locale.US keeps the digits ASCII. Two exports in the
        // same second use the same name, and the second one overwrites the first.
        String name = "NetX_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv";
        SQLiteDatabase db = getReadableDatabase();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, name)));
             Cursor networks = db.rawQuery("SELECT id, ssid, bssid, monitored FROM networks ORDER BY id", null);
             Cursor devices = db.rawQuery("SELECT * FROM devices ORDER BY network_id, id", null)) {
            // All network rows are written before any device row. importFromCSV depends on this,
            // since a device row is accepted only after its network id has been seen.
            writer.println(csvHeader);
            while (networks.moveToNext()) {
                // Five fields: type, id, SSID, BSSID and monitored, e.g.
                // network,3,"Home","AA:BB:CC:DD:EE:FF",1.
                writer.println("network," + networks.getInt(0) + "," + csvField(networks.getString(1)) + ","
                        + csvField(networks.getString(2)) + "," + networks.getInt(3));
            }
            while (devices.moveToNext()) {
                // Two leading fields plus the 22 device columns make 24, the count importFromCSV
                // checks with deviceColumns.length + 2.
                StringBuilder row = new StringBuilder("device," + devices.getInt(devices.getColumnIndexOrThrow("network_id")));
                for (String column : deviceColumns) {
                    // Integer columns are written as their text. A NULL column becomes an empty
                    // field, which importFromCSV reads back as null.
                    row.append(",").append(csvField(devices.getString(devices.getColumnIndexOrThrow(column))));
                }
                writer.println(row);
            }
            // PrintWriter does not throw on write errors; checkError flushes and reports whether
            // any write failed.
            return !writer.checkError();
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.log("NetXDatabaseHelper.exportAllNetworks", e.getMessage());
            return false;
        }
    }

    /**
     * NetXDatabaseHelper::importFromCSV
     *
     * Reads a file written by exportAllNetworks: networks are matched by SSID and BSSID or added,
     * devices are matched by network and MAC and overwritten or added. Nothing is kept when a row
     * cannot be read.
     *
     * @param path      Folder of the file
     * @param fileName  File name
     * @return          true when the whole file was imported
     */
    boolean importFromCSV(String path, String fileName) {
        // The whole import runs in one transaction, so any return false or exception before
        // setTransactionSuccessful rolls back every row written so far.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, fileName)))) {
            // An empty file makes readLine return null, which also fails this check.
            if (!csvHeader.equals(reader.readLine())) {
                return false;
            }
            // Maps the network ids in the file to the local ids, which can differ; a repeated file
            // id keeps the last mapping.
            Map<Integer, Integer> networkIds = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                List<String> fields = csvFields(line);
                // An existing network keeps its stored monitored flag; only a new one takes it
                // from the file, where "1" means monitored.
                if ("network".equals(fields.get(0)) && fields.size() == 5) {
                    NetworkDevice network = getNetworkByName(fields.get(2), fields.get(3));
                    int id = network != null ? network.getNetworkId()
                            : addNetwork(fields.get(2), fields.get(3), "1".equals(fields.get(4)));
                    // A non-numeric id throws NumberFormatException, which ends the import with a
                    // rollback.
                    networkIds.put(Integer.parseInt(fields.get(1)), id);
                } else if ("device".equals(fields.get(0)) && fields.size() == deviceColumns.length + 2
                        && networkIds.containsKey(Integer.parseInt(fields.get(1)))) {
                    ContentValues values = new ContentValues();
                    // The id is bound as text; SQLite's INTEGER affinity stores it as a number.
                    String networkId = String.valueOf(networkIds.get(Integer.parseInt(fields.get(1))));
                    values.put("network_id", networkId);
                    // Every column is put as a string, with null for empty unquoted fields, and
                    // integer columns are converted by affinity.
                    for (int i = 0; i < deviceColumns.length; i++) {
                        values.put(deviceColumns[i], fields.get(i + 2));
                    }
                    // fields.get(3) is the alias column, the MAC. Every column of a matching
                    // device is overwritten, and the device is inserted only when no row matched.
                    if (db.update("devices", values, "network_id = ? AND alias = ?",
                            new String[]{networkId, fields.get(3)}) == 0) {
                        db.insert("devices", null, values);
                    }
                } else {
                    // Reached for an unknown row type, a wrong field count, or a device whose
                    // network row did not come earlier.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("NetXDatabaseHelper.importFromCSV", e.getMessage());
            return false;
        } finally {
            // endTransaction commits only when setTransactionSuccessful ran, so every early return
            // rolls back.
            db.endTransaction();
        }
    }

    // Backup and restore

    private static boolean copyFile(File source, File destination) {
        // FileOutputStream truncates the destination, and the loop ends when read returns -1 at
        // end of file.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.log("NetXDatabaseHelper.copyFile", e.getMessage());
            return false;
        }
    }

    /**
     * The name is fixed, so each backup replaces the previous one.
     */
    private static File backupFile() {
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + backupDir);
        folder.mkdirs();
        return new File(folder, databaseName);
    }

    /**
     * Copies the database file into the backup folder.
     */
    boolean backupDatabase(Context context) {
        File database = context.getDatabasePath(databaseName);
        // Returns false when the database file has not been created yet.
        return database.exists() && copyFile(database, backupFile());
    }

    /**
     * Closes the database and copies the backup file over it; the next query opens the restored
     * file.
     */
    synchronized boolean restoreDatabase(Context context) {
        File backup = backupFile();
        if (!backup.exists()) {
            return false;
        }
        // Closing first means no open connection sits over the file while it is replaced; the next
        // getReadableDatabase or getWritableDatabase reopens it.
        close();
        return copyFile(backup, context.getDatabasePath(databaseName));
    }
}
