/*
 * Loads contact photos for list display without blocking the caller. loadBitmap answers at once
 * from a soft-reference cache, or starts a worker thread and returns null; the worker later hands
 * any bitmap it finds to the ImageCallback on the caller's thread. Three structures guarded by
 * this object's lock hold the shared state. imageCache keeps found bitmaps by contact, loadingList
 * marks contacts with a load in flight so repeated calls start no second thread, and nullList
 * records contacts with no photo so they are not looked up again until removed. stop() and start()
 * pause and resume new loads.
 */
package com.talromex.mway.mobilepartner.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talromex.mway.mobilepartner.activity.ContactListActivity;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.PhotoManager;
import com.talromex.mway.mobilepartner.model.Person;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AsyncImageLoader {
	/**
	 * True means paused: while it is set, loadBitmap starts no new load.
	 */
	private boolean isLoading = false;
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private ArrayList<String> nullList = new ArrayList<String>();
	private ArrayList<String> loadingList = new ArrayList<String>();

	public Bitmap loadBitmap(final String contact, final String contactId,
			final ImageCallback imageCallback, final boolean bFriend,
			final int type) {
		if (contact == null || contact.equals(""))
			return null;
		synchronized (this) {
			// The garbage collector can clear a soft reference, so a present key does not
			// guarantee a bitmap; a cleared entry is dropped and the load goes on below.
			if (imageCache.containsKey(contact)) {
				SoftReference<Bitmap> softReference = imageCache.get(contact);
				Bitmap btm = softReference.get();
				if (btm != null) {
					// 已经保存过，并取到的图片
					setNoLoading(contact);
					return btm;
				}
				// 软引用被回收了，从缓存中移除
				else {
					imageCache.remove(contact);
				}
			}
		}
		if (!ContactListActivity.bLoadContactSucceed) {
			return null;
		}
		// 判断是否已暂停加载，暂停则不查询
		if (isLoading) {
			return null;
		}
		// 判断是否在加载中
		if (isLoading(contact)) {
			return null;
		}
		// 判断是否保存过此NULL，此值为 PERSONManager 中中没有的
		if (isNull(contact)) {
			setNoLoading(contact);
			return null;
		}
		// Handler() binds to the calling thread's Looper, so loadBitmap must be called from a
		// thread that has one, and imageLoaded runs on that thread. It fires only when a bitmap is
		// found.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, contactId);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap btm = null;
				// Friends are tried first: the saved photo file, then the server, but only while
				// SIP is registered. The local contact photo is the fallback when that yields
				// nothing.
				if (bFriend) {
					String etag = PersonManager.getInstance()
							.getPhotoEtagByNumber(contact);
					LogHelper.trace("number=" + contact + ",etag=" + etag);
					if (!TextUtils.isEmpty(etag)) {
						btm = PhotoManager.getInstance().getPersonPhotoFromFile(
								contact, type);
						if (btm == null) {
							SipService sip = ServiceManager.getSipService();
							// need to download from server
							if (sip.isRegistered()) {
								btm = PhotoManager.getInstance()
										.getPersonPhotoFromNet(contact);
							}
						}

					}
				}
				if (btm == null) {
					// try to get the person from local contacts
					Person personManager = PersonManager.getInstance()
							.getContactById(contactId);
					if (personManager != null) {
						String photoId = personManager.getPhotoId();
						if (photoId != null && !photoId.equals("")) {
							// contactId must parse as a long here.
							long id = Long.parseLong(contactId);
							btm = PhotoManager.getInstance()
									.getPersonPhotoFromDB(id);
						}
					}
				}
				if (btm != null) {
					// 如果获取到的不为空，则直接将NULL对应的number删除
					setNoNull(contact);
					synchronized (AsyncImageLoader.this) {
						imageCache.put(contact, new SoftReference<Bitmap>(btm));
					}
					Message message = handler.obtainMessage(0, btm);
					handler.sendMessage(message);
				} else {
					// 如果为空，将该号码对应的number加入NULL列表
					setNull(contact);
				}
				// 将该contact置为不加载状态，
				setNoLoading(contact);
			};
		}.start();
		return null;
	}

	private synchronized boolean isNull(String contact) {
		return nullList.contains(contact);
	}

	/**
	 * 将该contact加入NULL列表中
	 * 
	 * @param contact
	 */
	private synchronized void setNull(String contact) {
		if (!nullList.contains(contact)) {
			nullList.add(contact);
		}
	}

	/**
	 * 判断该contact是否在加载中
	 * 
	 * @param contact
	 * @return
	 */
	private synchronized boolean isLoading(String contact) {
		if (loadingList.contains(contact)) {
			return true;
		} else {
			loadingList.add(contact);
			return false;
		}
	}

	/**
	 * 将该contact置为不加载状态,用于内容获取完后调用
	 * 
	 * @param contact
	 */
	private synchronized void setNoLoading(String contact) {
		loadingList.remove(contact);
	}

	public void start() {
		isLoading = false;
	}

	public void stop() {
		isLoading = true;
	}

	// delete the contact from null list
	public synchronized void setNoNull(String contact) {
		if (nullList.contains(contact)) {
			nullList.remove(contact);
		}
	}

	// delete the contact from null list and image cache
	public synchronized void removePhoto(String id) {
		// The key is the contact string that loadBitmap caches under.
		if (imageCache.containsKey(id)) {
			imageCache.remove(id);
		}
		if (nullList.contains(id)) {
			nullList.remove(id);
		}
	}

	public synchronized void removeNullList() {
		nullList.clear();
	}

	public synchronized void removeFromNullList(String number) {
		nullList.remove(number);
	}

	public synchronized void removeAll() {
		imageCache.clear();
		nullList.clear();
		loadingList.clear();
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String contactId);
	}

}
