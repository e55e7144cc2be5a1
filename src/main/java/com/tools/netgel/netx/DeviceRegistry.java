/*
 * Indexes NetworkSettings entries three ways. devicesByMac maps each MAC address to its device, and
 * devicesByKey maps a long sort key to its device. positionsByIp maps each first address to the
 * order in which each MAC address was first added there. add() and remove() keep the three maps in step.
 * getOptions().getSecond() chooses the key: true uses NetXApp.ipToLong of the address alone, false
 * uses NetXApp.buildSortKey of the address and the MAC address's position. The maps are TreeMaps, so
 * getDevices() yields devices in ascending key order.
 */
package com.tools.netgel.netx;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class DeviceRegistry {

	// Position by IP-Address
	private Map<String, Map<String, Integer>> positionsByIp;
		
	// Items by the sort key built from the IP address and position
	private Map<Long, NetworkSettings>  devicesByKey;
	
	private Map<String, NetworkSettings> devicesByMac;
	
	DeviceRegistry() {
		positionsByIp = new TreeMap<String, Map<String, Integer>>();
		devicesByKey = new TreeMap<Long, NetworkSettings>();
		devicesByMac = new TreeMap<String, NetworkSettings>(); 
	}
	
	public NetworkSettings getByKey(Long key) {
		return devicesByKey.get(key);
	}

	public NetworkSettings getByMac(String mac) {
		return devicesByMac.get(mac);
	}

	public void clear() {
		positionsByIp.clear();
		devicesByKey.clear();
		devicesByMac.clear();
	}
	
	void remove(NetworkSettings item) {
		if (item.getOptions().getSecond()) {
			// Only the device that holds the address's slot frees it.
			if (devicesByKey.get(NetXApp.ipToLong(item.getAddresses().get(0))) == devicesByMac.get(item.getMac())) {
				devicesByKey.remove(NetXApp.ipToLong(item.getAddresses().get(0)));
			}
		} else {
			if (positionsByIp.containsKey(item.getAddresses().get(0))) {
				int position = positionsByIp.get(item.getAddresses().get(0)).get(item.getMac()).intValue();
				devicesByKey.remove(NetXApp.buildSortKey(item.getAddresses().get(0), position));
			}
		}
		if (positionsByIp.containsKey(item.getAddresses().get(0))) {
			Map<String, Integer> positions = positionsByIp.get(item.getAddresses().get(0));
			if (positions.containsKey(item.getMac())) {
				positions.remove(item.getMac());
				if (positions.size() == 0) {
					positionsByIp.remove(item.getAddresses().get(0));
				}
			}
		}
		devicesByMac.remove(item.getMac());
	}
	
	Boolean containsKey(Long key) {
		return devicesByKey.containsKey(key);
	}

	Boolean containsMac(String mac) {
		return devicesByMac.containsKey(mac);
	}

	/**
	 * Returns the TreeMap's live values view, so it changes with later add and remove calls.
	 */
	Collection<NetworkSettings> getDevices() {
		return devicesByKey.values();
	}
	
	public void add(NetworkSettings item) {

		devicesByMac.put(item.getMac(), item);
		
		if (!positionsByIp.containsKey(item.getAddresses().get(0))) {
			Map<String, Integer> positions = new TreeMap<String, Integer>();
			positions.put(item.getMac(), 0);
			positionsByIp.put(item.getAddresses().get(0), positions);
		} else {
			Map<String, Integer> positions = positionsByIp.get(item.getAddresses().get(0));
			if (!positions.containsKey(item.getMac())) {
				// A new MAC address at a known address gets one more than the highest position there;
				// for example, MAC addresses A then B at one address get 0 and 1, and C, added after A
				// is removed, gets 2.
				positions.put(item.getMac(), Collections.max(positions.values()) + 1);
			}
		}
		
		if (item.getOptions().getSecond()) {
			// With the second option set, the first device at an address keeps the slot. Later
			// devices with the same address are left out of devicesByKey but are still in
			// devicesByMac.
			if (!devicesByKey.containsKey(NetXApp.ipToLong(item.getAddresses().get(0)))) {
				devicesByKey.put(NetXApp.ipToLong(item.getAddresses().get(0)), item);
			}
		} else {
			int position = positionsByIp.get(item.getAddresses().get(0)).get(item.getMac()).intValue();
			devicesByKey.put(NetXApp.buildSortKey(item.getAddresses().get(0), position), item);
		}
	}
}
