/*
 * Resolves a phone number to a place name, looking in an in-memory map, then PlaceDataBase, then
 * the network through XdmManager while the SIP service is registered, and caches what it finds.
 * getPlace either answers at once from the map or with a fixed value, or returns null. In the null
 * case a worker thread runs the lookup and hands the result to a PlaceCallback through a Handler.
 * stop makes getPlace return "" until start is called.
 */
package com.talromex.mway.mobilepartner.manager;

import android.os.Handler;
import android.os.Message;

import com.talromex.mway.mobilepartner.MainApplication;
import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.database.PlaceDataBase;
import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.xdm.XdmManager;

import java.util.HashMap;

public class PlaceManager {
	public interface PlaceCallback {
	    public void placeLoaded(String tag, String address);
	}

	private static PlaceManager instance;

    /**
     * Maps a phone number to its place.
     */
    private HashMap<String, String> placeMap = new HashMap<String, String>();
    private boolean bStoped = false;

    public static PlaceManager getInstance() {
        if (instance == null) {
            instance = new PlaceManager();
        }
        return instance;
    }

    /**
     * Replaces the shared instance with a new one, which empties the map and clears the stopped
     * flag; references obtained earlier keep the old instance.
     */
    public void init() {
        instance = new PlaceManager();
    }

    public void start() {
        bStoped = false;
    }

    public void stop() {
        bStoped = true;
    }

    /**
     * 
     * @param number
     * @param tag
     *            : passed back to the callback
     * @param placeCallback
     *            : callback
     * @return null means by network, and "" is null number or the manager is
     *         stop;
     */
    public String getPlace(final String number, final String tag, final PlaceCallback placeCallback) {
        if (placeMap == null) {
            placeMap = new HashMap<String, String>();
        }

        String place = null;

        if (number == null || number.equals("")) {
            place = "";
            return place;
        }

        // Strips "+86". If 8 or fewer characters remain, the number counts as local and gets the
        // local_number string with no lookup.
        String checkNumber = number;
        if (checkNumber.startsWith("+86"))
			checkNumber = checkNumber.substring(3);

        if (bStoped) {
            place = "";
        } else if (checkNumber.length() <= 8) {
            place = MainApplication.getContext().getString(R.string.local_number);
        } else {
        	// The map key carries a leading "0": "+8613912345678" becomes "13912345678", then
        	// "013912345678".
        	if (!checkNumber.startsWith("0"))
        		checkNumber = "0" + checkNumber;
            synchronized (placeMap) {
                place = placeMap.get(checkNumber);
            }
            // An empty cached value counts as a miss. Each miss starts its own thread; because
            // getContactPlact is synchronized, a second request for the same number waits and then
            // finds the map entry.
            if (place == null || place.equals("")) {
            	final String tmpNumber = checkNumber;
            	// The no-argument Handler binds to the calling thread's Looper, so getPlace must
            	// be called on a thread that has one, and placeLoaded runs on that thread.
            	final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String place = (String) msg.obj;
                        placeCallback.placeLoaded(tag, place);
                    }
                };
            	new Thread() {
        			public void run() {
        				String place = getContactPlact(tmpNumber);
						Message msg = handler.obtainMessage(0, place);
						handler.sendMessage(msg);
        			}
        		}.start();
        		// null tells the caller that the answer will arrive through placeCallback.
        		place = null;
            }
        }

        return place;
    }

    /**
     * If the SIP service is missing or unregistered, it returns "" without caching, so a later
     * call tries again. A network miss caches place_unknow in memory only; a network hit is also
     * saved to PlaceDataBase.
     */
    private synchronized String getContactPlact(String checkNumber) {
        String place = placeMap.get(checkNumber);
        if (place == null || place.equals("")) {
            place = PlaceDataBase.getInstance().getPlace(checkNumber).trim();
            if (place == null || place.equals("")) {
                SipService sipService = ServiceManager.getSipService();
                if (sipService == null || !sipService.isRegistered())
                    return "";

                place = getContactPlaceByNet(checkNumber).trim();
                if (place == null || place.equals(""))
                    place = MainApplication.getContext().getString(R.string.place_unknow);
                else
                    savePlace(checkNumber, place);
            }
            synchronized (placeMap) {
                placeMap.put(checkNumber, place);
            }
        }
        return place;
    }

    private void savePlace(String number, String place) {
        PlaceDataBase.getInstance().addPlace(number, place);
    }

    /**
     * Drops the leading "0" and sends at most the first seven digits: "013912345678" becomes
     * "13912345678", then "1391234". A null result gives "".
     */
    private String getContactPlaceByNet(String number) {
    	if (number.startsWith("0"))
        	number = number.substring(1);

        String headNumber = number;
        if (number.length() > 7) {
            headNumber = number.substring(0, 7);
        }
        Result result = XdmManager.getInstance().getPlace(headNumber);
        
        if (result != null) {
        	return (String) result.getData();
        }else{
        	return "";
        }
    }

}
