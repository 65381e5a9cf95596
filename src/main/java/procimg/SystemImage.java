/*
 * Keeps one process-wide registry of ImageSnapshot objects, held in separate lists for TCP and USB
 * connections, and looks them up by position or by serial number. Snapshots are registered with
 * addSnapshot, which notifies property-change listeners. The index and serial lookups then read
 * those same lists. Each connection type has its own map from serial number to list index, filled
 * lazily from each snapshot's FlashImage the first time that serial is searched for.
 */
package procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stores all data obtained from all connected spectrometers
 * 
 * @see SpectrometerImage
 * @see FlashImage
 * @see ImageSnapshot
 *
 */
public class SystemImage {
	
	/**
	 * Connection-type selectors passed to every lookup. Any other value makes the lookups return
	 * null, zero or -1 and makes addSnapshot do nothing.
	 */
	public static final int TCP_CONNECTED = 0;
	public static final int USB_CONNECTED = 1;
	
	public static final String CONNECT_SPECTROMETER = "spec";
	
	/**
	 * Snapshots in registration order; a list position here is the index that m_serMapTCP stores
	 * for a serial.
	 */
	List<ImageSnapshot> m_snapshotsTCP;
	/**
	 * Serial number to position in m_snapshotsTCP; entries are added only by getIndexBySerNumber.
	 */
	HashMap<String, Integer> m_serMapTCP;
	
	List<ImageSnapshot> m_snapshotsUSB;
	HashMap<String, Integer> m_serMapUSB;
	
	private static SystemImage instance_;
    private final PropertyChangeSupport propChange;

	private SystemImage() {

		//Must map serial numbers and indexes
		m_snapshotsTCP = Collections.synchronizedList(new ArrayList<ImageSnapshot>());
		m_serMapTCP = new HashMap<>();
		
		m_snapshotsUSB = Collections.synchronizedList(new ArrayList<ImageSnapshot>());
		m_serMapUSB = new HashMap<>();
		
		propChange = new PropertyChangeSupport(this);
	}
	
	/**
	 * The instance is created on the first call and returned by every later call, so all callers
	 * share the same lists, maps and listeners.
	 */
	public static SystemImage getInstance() {
		if (instance_ == null) {
			instance_ = new SystemImage();
		}
		
		return instance_;
	}
	
	/**
	 * True when a non-null snapshot already sits at index in the list for that connection type. sh
	 * is not compared, so any occupant counts.
	 */
	private boolean isAlreadyRegistered(ImageSnapshot sh, int index,
			int connType) {
		boolean ret = false;
		
		ImageSnapshot orig = null;
		if (connType == TCP_CONNECTED && index < m_snapshotsTCP.size()) {
			orig = m_snapshotsTCP.get(index);
		}
		if (connType == USB_CONNECTED && index < m_snapshotsUSB.size()) {
			orig = m_snapshotsUSB.get(index);
		}
		
		if (orig != null) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * index must lie between 0 and the list's current size, since List.add throws
	 * IndexOutOfBoundsException otherwise. An occupied index leaves the list unchanged and fires
	 * no event.
	 */
	public void addSnapshot(ImageSnapshot sh, int index, int connType) {
		
		if (!isAlreadyRegistered(sh, index, connType)) {
			//Add spectrometer
			switch (connType) {
			case TCP_CONNECTED:
				m_snapshotsTCP.add(index, sh);
				// The old value -1 never equals connType 0 or 1, so PropertyChangeSupport always
				// delivers the event; for example, a TCP add fires old -1, new 0.
				propChange.firePropertyChange(CONNECT_SPECTROMETER, -1, connType);
				break;
			case USB_CONNECTED:
				m_snapshotsUSB.add(index, sh);
				propChange.firePropertyChange(CONNECT_SPECTROMETER, -1, connType);
				break;
			default:
			break;
			}
		}
	}
	
	/**
	 * Gets the last image snapshot registered, whether TCP or USB
	 * 
	 * @return an image snapshot object (null if there are no connections)
	 */
	public ImageSnapshot getSnapshot() {
		
		ImageSnapshot ret = null;
		
		// TCP takes priority: with 2 TCP and 3 USB snapshots this returns TCP index 1. USB is
		// consulted only when no TCP snapshot exists.
		int num = getNumberSpectrometers(TCP_CONNECTED);
		if (num > 0) {
			ret = getSnapshot(num - 1, TCP_CONNECTED);
		} else {
			num = getNumberSpectrometers(USB_CONNECTED);
			if (num > 0) {
				ret = getSnapshot(num - 1, USB_CONNECTED);
			}
		}
		return ret;
	}
	
	public ImageSnapshot getSnapshot(int index, int connType) {
		
		ImageSnapshot ret = null;
		
		// For example, index -1 with 3 snapshots becomes 2; with no snapshots, null is returned at
		// once.
		if (index < 0) {
			int num = getNumberSpectrometers(connType);
			if (num <= 0) {
				return ret;
			} else {
				// A negative index selects the last registered snapshot
				index = num - 1;
			}
		}
		
		switch (connType) {
		case TCP_CONNECTED:
			// An index at or beyond the list size yields null instead of an exception.
			if (!m_snapshotsTCP.isEmpty() && m_snapshotsTCP.size() > index) {
				ret = m_snapshotsTCP.get(index);
			}
			break;
		case USB_CONNECTED:
			if (!m_snapshotsUSB.isEmpty() && m_snapshotsUSB.size() > index) {
				ret = m_snapshotsUSB.get(index);
			}
			break;
		default:
			break;
		}
		
		// Could return null if there are no connections
		return ret;
	}

	public SpectrometerImage getSpectrometer(int index, int connType) {
		
		SpectrometerImage ret = null;

		ImageSnapshot snapshot = getSnapshot(index, connType);
		
		if (snapshot != null) {
			ret =  snapshot.getSpectrometerImage();
		}
		return ret;
	}
	
	public FlashImage getFlash(int index, int connType) {
		
		FlashImage ret = null;
		
		ImageSnapshot snapshot = getSnapshot(index, connType);
		
		if (snapshot != null) {
			ret =  snapshot.getFlashImage();
		}
		return ret;
	}
	
	/**
	 * Checks the cache first, then scans the snapshots in order, comparing the serial from each
	 * FlashImage. The first match is cached and returned. The result is -1 when nothing matches or
	 * connType is unknown.
	 */
	private int getIndexBySerNumber(String ser, int connType) {
		
		int index = -1;
		int num;
		
		switch(connType) {
		case TCP_CONNECTED:
			if (!m_serMapTCP.isEmpty()) {
				index = m_serMapTCP.getOrDefault(ser, -1);
			}
			if (index < 0) {
				num = m_snapshotsTCP.size();
				if (num > 0) {
					for (int i = 0; i < num; i++) {
						FlashImage flash = getFlash(i, connType);
						if (ser.equals( flash.getSerNumber() ) ) {
							m_serMapTCP.put(ser, i);
							index = i;
							break;
						}
					}
				}
			}
			break;
		case USB_CONNECTED:
			if (!m_serMapUSB.isEmpty()) {
				index = m_serMapUSB.getOrDefault(ser, -1);
			}
			if (index < 0) {
				num = m_snapshotsUSB.size();
				if (num > 0) {
					for (int i = 0; i < num; i++) {
						FlashImage flash = getFlash(i, connType);
						if (ser.equals( flash.getSerNumber() ) ) {
							m_serMapUSB.put(ser, i);
							index = i;
							break;
						}
					}
				}
			}
			break;
			default:
			break;
		}
		
		return index;
	}
	
	public ImageSnapshot getSnapshot(String ser, int connType) {
		
		ImageSnapshot ret = null;
		
		int ind = getIndexBySerNumber(ser, connType);
		
		if (ind >= 0) {
			switch (connType) {
			case TCP_CONNECTED:
				// The index may come from the cache, so it is bounds-checked against the list
				// before use.
				if (!m_snapshotsTCP.isEmpty() && ind < m_snapshotsTCP.size()) {
					ret = m_snapshotsTCP.get(ind);
				}
				break;
			case USB_CONNECTED:
				if (!m_snapshotsUSB.isEmpty() && ind < m_snapshotsUSB.size()) {
					ret = m_snapshotsUSB.get(ind);
				}
				break;
			default:
				break;
			}
		}
		
		return ret;
	}
	
	public FlashImage getFlash(String ser, int connType) {
		
		FlashImage ret = null;
		
		ImageSnapshot snapshot = getSnapshot(ser, connType);
		
		if (snapshot != null) {
			ret =  snapshot.getFlashImage();
		}
		
		return ret;
	}
	
	public SpectrometerImage getSpectrometer(String ser, int connType) {
		
		SpectrometerImage ret = null;
		
		ImageSnapshot snapshot = getSnapshot(ser, connType);
		
		if (snapshot != null) {
			ret = snapshot.getSpectrometerImage();
		}
		
		return ret;
	}
	
	public int getNumberSpectrometers(int connType) {
		int ret = 0;
		
		if (connType == TCP_CONNECTED) {
			ret = m_snapshotsTCP.size();
		} else if (connType == USB_CONNECTED) {
			ret = m_snapshotsUSB.size();
		}
		
		return ret;
	}
	
	/**
	 * Returns null when no serial is mapped for that type. Keys come out in HashMap order, not
	 * list order.
	 */
	public String[] getSerialNums(int connType) {
		String ret[] = null;
		// look each spectrometer up once, so that each one is in the map
		for (int i = 0; i < getNumberSpectrometers(connType); i++) {
			String ser = getFlash(i, connType).getSerNumber();
			if (ser != null && !ser.isEmpty()) {
				// The return value is ignored; the call is made only so that it caches this serial
				// in the map.
				getIndexBySerNumber(ser, connType);
			}
		}
		
		if (connType == TCP_CONNECTED && !m_serMapTCP.isEmpty()) {
			ret = m_serMapTCP.keySet().toArray(new String[0]);
		} else if (connType == USB_CONNECTED && !m_serMapUSB.isEmpty()) {
			ret = m_serMapUSB.keySet().toArray(new String[0]);
		}
		
		return ret;
	}
	
    /**
     * Listeners receive the CONNECT_SPECTROMETER events fired by addSnapshot.
     */
    public void addPropertyChangeListener(PropertyChangeListener lstn) {
    	propChange.addPropertyChangeListener(lstn);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener lstn) {
    	propChange.removePropertyChangeListener(lstn);
    }
}
