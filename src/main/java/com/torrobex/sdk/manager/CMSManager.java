/*
 * Fetches content lists from server endpoints whose base URLs come from I2WConfig: about
 * categories and items, a member's points history, product categories, products, product detail,
 * music categories and ringtones. Each public fetch method starts a new background thread that
 * sends one HTTP GET and reads the whole body through readToEnd. It then parses the body as a JSON
 * object, turns its "items" array (or, for product detail, two top-level keys) into records, sorts
 * them and reports through the matching listener. Fetches keep no per-request state on the class,
 * so calls may overlap; the only shared state is the lazily created instance returned by
 * getInstance.
 */
package com.torrobex.sdk.manager;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.model.AboutItemRecord;
import com.torrobex.sdk.model.CategoryRecord;
import com.torrobex.sdk.model.MusicCategoryRecord;
import com.torrobex.sdk.model.PointsRecord;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.utility.L;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers take the shared instance from getInstance and pass a listener to a fetch method. Results
 * arrive on the worker thread that the fetch started, not on the caller's thread, so a listener
 * that touches UI must hand the work over itself.
 */
public class CMSManager {

	/**
	 * Interfaces
	 */
	public static interface OnRingtoneLoadedListener {
		
		/**
		 * mcatid echoes the id passed to fetchRingtoneList, so one listener serving several
		 * requests can tell which category a list belongs to.
		 */
		public void onLoaded(int mcatid, List<RingtoneRecord> ringtones);
		/**
		 * Called instead of onLoaded when any step of the fetch throws; the partly filled list is
		 * never delivered.
		 */
		public void onError();
	}
	
	public static interface OnMusicCategoryLoadedListener {
		
		public void onLoaded(List<MusicCategoryRecord> musics);
		public void onError();
	}
	
	public static interface OnProductLoadedListener {
		
		public void onLoaded(int catid, List<ProductRecord> products);
		public void onError();
	}
	
	public static interface OnProductDetailListener {
		
		/**
		 * Either number is 0 when the server response lacks that key.
		 */
		public void onLoaded(int prodid, int expirationTime, int freeItems);
		public void onError();
	}
	
	public static interface OnCategoryLoadedListener {
		
		public void onLoaded(List<CategoryRecord> categories);
		public void onError();
	}
	
	public static interface OnPointsHistoryLoadedListener {
		
		public void onLoaded(List<PointsRecord> pointsRecords);
		public void onError();
	}
	
	public static interface OnAboutCategoryLoadedListener {
		
		public void onLoaded(List<AboutCategoryRecord> records);
		public void onError();
	}
	
	public static interface OnAboutItemLoadedListener {
		
		/**
		 * aboutid echoes the argument of fetchAboutItem rather than a value read from the
		 * response.
		 */
		public void onLoaded(int aboutid, List<AboutItemRecord> records);
		public void onError();
	}
	
	/**
	 * Variables
	 */
	private static CMSManager mInstance = null;
	
	/**
	 * Synchronized so that two threads calling it for the first time at once cannot each create an
	 * instance; later calls return the stored one.
	 */
	public synchronized static CMSManager getInstance() {
		
		if (mInstance == null) {
			mInstance = new CMSManager();
		}
		
		return mInstance;
	}
	
	/**
	 * About
	 */
	public void fetchAboutCategory(final OnAboutCategoryLoadedListener listener) {
		
		// Fetches the enabled about categories. An item without "content" still gets a record,
		// with null content. A missing aboutid, name, rank or type makes getInt or getString throw
		// JSONException, and the whole fetch then reports onError.
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching about category from server!!");
				}
				
				// Stays true unless a catch block runs; the finally block reads it to choose
				// between onLoaded and onError.
				boolean isOk = true;
				// Created before the try so the finally block can reach it; on failure it may
				// already hold some records, but they are not passed on.
				ArrayList<AboutCategoryRecord> aboutCategoryRecords = new ArrayList<AboutCategoryRecord>();
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(I2WConfig.ABOUT_CATEGORY_URL + "?state=enable");
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					// An empty or non-object body makes the JSONObject constructor throw
					// JSONException, which ends in onError.
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					// Releases this request's connections; each fetch builds its own client, so no
					// client is shared between threads.
					client.getConnectionManager().shutdown();
					
					// Logs the full response whatever DEBUG_MODE is, unlike the start message
					// above.
					L.d("--- About category List :\n%s", json.toString());
					
					// A response without an "items" array fails here with JSONException; an empty
					// array gives an empty list passed to onLoaded.
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject acRecord = items.getJSONObject(i);
						if (acRecord.has("content")) {
							aboutCategoryRecords.add(new AboutCategoryRecord(
									acRecord.getInt("aboutid"),
									acRecord.getString("name"),
									acRecord.getInt("rank"),
									acRecord.getString("type"),
									acRecord.getString("content")));
						} else {
							aboutCategoryRecords.add(new AboutCategoryRecord(
									acRecord.getInt("aboutid"),
									acRecord.getString("name"),
									acRecord.getInt("rank"),
									acRecord.getString("type"),
									null));
						}
						
					}
					// Orders by the natural ordering that AboutCategoryRecord defines, so the
					// server's order is not kept.
					Collections.sort(aboutCategoryRecords);
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] JSONException at fetching about categories: %s", e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] IOException at fetching about categories: %s", e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching about categories: %s", e.toString());
					
					isOk = false;
					
				} finally {
					// A null listener is accepted: the request still runs and its result is
					// dropped.
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(aboutCategoryRecords);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		// start, not run, so the network call leaves the calling thread; this method returns
		// before any response arrives.
		thread.start();
	}
	
	/**
	 * Fetches the enabled items under one about category, sending aboutid in the query and handing
	 * it back in onLoaded. For aboutid 7 the query part is "?state=enable&aboutid=7". Every field
	 * of each item is required, so one item missing "title" fails the whole list.
	 */
	public void fetchAboutItem(final int aboutid, final OnAboutItemLoadedListener listener) {
		
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching about categories[%d] from server!!", aboutid);
				}
				
				boolean isOk = true;
				String url = String.format("%s?state=enable&aboutid=%d",
                        I2WConfig.ABOUT_ITEM_URL, aboutid);
				ArrayList<AboutItemRecord> aboutItemRecords = new ArrayList<AboutItemRecord>();

				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					L.d("--- About item list :\n%s", json.toString());
					
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject aiRecord = items.getJSONObject(i);
						aboutItemRecords.add(new AboutItemRecord(
								aiRecord.getInt("aboutid"),
								aiRecord.getInt("itemid"),
								aiRecord.getInt("rank"),
								aiRecord.getString("title"),
								aiRecord.getString("content")));
					}
					Collections.sort(aboutItemRecords);
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] JSONException at fetching about items: %s", e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] IOException at fetching about items: %s", e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching about items: %s", e.toString());
					
					isOk = false;
					
				} finally {
					if (listener != null) {
						if (isOk) {
							// The list passed here is already sorted by AboutItemRecord's natural
							// ordering.
							listener.onLoaded(aboutid, aboutItemRecords);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Member points
	 * 
	 */
	public void fetchPointsHistory(final OnPointsHistoryLoadedListener listener) {

		// Fetches the points history of the member whose uid DataManager holds. The uid is read
		// inside run, so it is the value current when the thread runs, not when this method was
		// called.
		final Thread thread = new Thread() {

			@Override
			public void run() {

				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching points history for member[%s] from server!!",
							DataManager.getInstance().getUID());
				}

				boolean isOk = true;
				ArrayList<PointsRecord> pointsRecords = new ArrayList<PointsRecord>();
				// String.format inserts the uid text as it stands; uid abc gives the query part
				// "?uid=abc".
				String URL = String.format("%s?uid=%s", I2WConfig.POINTS_URL,
						DataManager.getInstance().getUID());

				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(URL);
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();

					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject pointsRecord = items.getJSONObject(i);
						// The second argument is always 0 here rather than a value from the
						// response.
						pointsRecords.add(new PointsRecord(
								pointsRecord.getString("uid"),
								0,
								pointsRecord.getString("type"),
								pointsRecord.getInt("time"),
								pointsRecord.getInt("points"),
								pointsRecord.getString("title"),
								pointsRecord.getString("icon")));
					}
					// Orders by PointsRecord's natural ordering before delivery.
					Collections.sort(pointsRecords);

				} catch (JSONException e) {

					L.d("[CMSManager] JSONException at fetching points history: %s",
							e.toString());

					isOk = false;

				} catch (IOException e) {

					L.d("[CMSManager] IOException at fetching points history: %s",
							e.toString());

					isOk = false;

				} catch (Exception e) {

					L.d("[CMSManager] Exception at fetching points history: %s",
							e.toString());

					isOk = false;

				} finally {
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(pointsRecords);
						} else {
							listener.onError();
						}
					}
				}
			}
		};

		thread.start();
	}
	
	/**
	 * Product
	 */
	public void fetchCategoryList(final OnCategoryLoadedListener listener) {
		
		// Fetches the enabled product categories. Each kept item must have catid, name, rank,
		// iconNormal and iconActive, or the whole fetch reports onError.
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching category list from server!!");
				}
				
				boolean isOk = true;
				ArrayList<CategoryRecord> categories = new ArrayList<CategoryRecord>();
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(I2WConfig.CATEGORY_URL + "?state=enabled");
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						
						JSONObject category = items.getJSONObject(i);
						
						// Don't show disabled items
						if (category.has("state") &&
								category.getString("state").equals("disabled")) {
							// An item whose state is "disabled" is skipped on the client as well
							// as by the query; an item with no "state" key is kept.
							continue;
						}
						
						categories.add(new CategoryRecord(
								category.getInt("catid"),
								category.getString("name"),
								category.getInt("rank"),
								category.getString("iconNormal"),
								category.getString("iconActive")));
					}
					// Sorting happens after filtering, so skipped items never affect the order.
					Collections.sort(categories);
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] JSONException at fetching category list: %s", e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] IOException at fetching category list: %s", e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching category list: %s", e.toString());
					
					isOk = false;
					
				} finally {
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(categories);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Fetches the enabled products of one category, with catid sent in the query and echoed back
	 * in onLoaded. The last two constructor arguments below are fixed values, not read from the
	 * response.
	 */
	public void fetchProductList(final int catid, final OnProductLoadedListener listener) {
		
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching product list for category[%d] from server!!", catid);
				}
				
				boolean isOk = true;
				// For catid 3 the query part is "?catid=3&state=enabled".
				String URL = String.format("%s?catid=%d&state=enabled", I2WConfig.PRODUCT_URL, catid);
				ArrayList<ProductRecord> products = new ArrayList<ProductRecord>();
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(URL);
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject product = items.getJSONObject(i);
						products.add(new ProductRecord(
								product.getInt("catid"),
								product.getInt("prodid"),
								product.getString("name"),
								product.getString("icon"),
								product.getString("image"),
								product.getInt("price"),
								product.getInt("points"),
								product.getString("content"),
								product.getString("detail"),
								100,
								13000));
					}
					// Orders by ProductRecord's natural ordering.
					Collections.sort(products);
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] Exception at fetching product list[%d]: %s", catid, e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] Exception at fetching product list[%d]: %s", catid, e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching product list[%d]: %s", catid, e.toString());
					
					isOk = false;

				} finally {
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(catid, products);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Fetches extra fields for one product. Unlike the list fetches, it reads top-level keys
	 * rather than an "items" array, and both keys are optional.
	 */
	public void fetchProductDetail(final int prodid, final OnProductDetailListener listener) {
		
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching product detail for product[%d] from server!!", prodid);
				}
				
				boolean isOk = true;
				String URL = String.format("%s?prodid=%d",
						I2WConfig.PRODUCT_DETAIL_URL, prodid);
				// Starting at 0 means a response lacking either key still reaches onLoaded with 0
				// for it; for example {"expirationTime":30} yields onLoaded(prodid, 30, 0).
				int expirationTime = 0;
				int freeItems = 0;
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(URL);
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					L.d("--- Product Detail :\n%s", json.toString());

					if (json.has("expirationTime")) {
						// getInt accepts a number or a numeric string; any other value throws
						// JSONException, and the result becomes onError.
						expirationTime = json.getInt("expirationTime");
					}
					
					if (json.has("freeItems")) {
						freeItems = json.getInt("freeItems");
					}
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] Exception at fetching product detail[%d]: %s", prodid, e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] Exception at fetching product detail[%d]: %s", prodid, e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching product detail[%d]: %s", prodid, e.toString());
					
					isOk = false;
					
				} finally {
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(prodid, expirationTime, freeItems);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Ringtone
	 */
	public void fetchMusicCategoryList(final int catid, final OnMusicCategoryLoadedListener listener) {
		
		// Fetches the enabled music categories. catid is not sent to the server; it is only stored
		// in each record, so each call receives the same server list labelled with the given
		// catid.
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("[CMSManager] Start fetching music category list from server!!");
				}

				boolean isOk = true;
				ArrayList<MusicCategoryRecord> musics = new ArrayList<MusicCategoryRecord>();
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(I2WConfig.MUSIC_CATEGORY_URL + "?state=enabled");
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject music = items.getJSONObject(i);
						musics.add(new MusicCategoryRecord(catid,
								music.getInt("mcatid"),
								music.getString("name"),
								music.getInt("maxDisplay"),
								music.getInt("downloads"),
								music.getInt("rankOffset")));
					}
					Collections.sort(musics);
					
				} catch (JSONException e) {
					
					// Failures in this fetch are logged through L.e, where the other fetches use
					// L.d.
					L.e("[CMSManager] Exception at fetching music category list: %s", e.toString());
					isOk = false;
					
				} catch (IOException e) {
					
					L.e("[CMSManager] Exception at fetching music category list: %s", e.toString());
					isOk = false;
					
				} catch (Exception e) {
					
					L.e("[CMSManager] Exception at fetching music category list: %s", e.toString());
					isOk = false;
					
				} finally {
					if (listener != null) {
						if (isOk) {
							// catid is not passed back here, so a listener that needs it must read
							// it from the records.
							listener.onLoaded(musics);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Fetches the ringtones of one music category. No state filter is sent, and mcatid is stored
	 * in each record and echoed back in onLoaded.
	 */
	public void fetchRingtoneList(final int mcatid, final OnRingtoneLoadedListener listener) {
		
		final Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				if (I2WConfig.DEBUG_MODE) {
					L.d("Start fetching ringtone list from server!!");
				}
				
				boolean isOk = true;
				// For mcatid 12 the query part is "?mcatid=12".
				String URL = String.format("%s?mcatid=%d", I2WConfig.RINGTONE_URL, mcatid);
				ArrayList<RingtoneRecord> ringtones = new ArrayList<RingtoneRecord>();
				
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(URL);
					HttpResponse resp = client.execute(get);
					HttpEntity entity = resp.getEntity();
					InputStream is = entity.getContent();
					JSONObject json = new JSONObject(readToEnd(is));
					is.close();
					client.getConnectionManager().shutdown();
					
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject ringtone = items.getJSONObject(i);
						ringtones.add(new RingtoneRecord(mcatid,
								ringtone.getInt("rtid"),
								ringtone.getString("name"),
								ringtone.getString("author"),
								ringtone.getInt("length"),
								ringtone.getString("icon"),
								ringtone.getString("image"),
								ringtone.getInt("points"),
								ringtone.getString("mp3"),
								ringtone.getInt("downloads"),
								ringtone.getInt("rankOffset")));
					}
					// Orders by RingtoneRecord's natural ordering before delivery.
					Collections.sort(ringtones);
					
				} catch (JSONException e) {
					
					L.d("[CMSManager] Exception at fetching ringtone list[%d]: %s", mcatid, e.toString());
					
					isOk = false;
					
				} catch (IOException e) {
					
					L.d("[CMSManager] Exception at fetching ringtone list[%d]: %s", mcatid, e.toString());
					
					isOk = false;
					
				} catch (Exception e) {
					
					L.d("[CMSManager] Exception at fetching ringtone list[%d]: %s", mcatid, e.toString());
					
					isOk = false;
					
				} finally {
					if (listener != null) {
						if (isOk) {
							listener.onLoaded(mcatid, ringtones);
						} else {
							listener.onError();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	

	/**
	 * Private methods
	 */
	private String readToEnd(InputStream input) throws IOException {
		
		// Reads the stream to its end and returns it as text. Bytes are gathered in a growing
		// buffer, so a body of any length is kept whole; a 2,500-byte body may arrive as reads of
		// 1024, 1024 and 452 bytes, and read returns -1 only at the end.
		DataInputStream dis = new DataInputStream(input);
        byte[] stuff = new byte[1024];
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        int read = 0;
        try {
            // read may return fewer bytes than the array holds, so only that count is copied.
            // Copying the whole array would append stale bytes left from an earlier pass.
            while ((read = dis.read(stuff)) != -1) {
                buff.write(stuff, 0, read);
            }
        } finally {
            // Closed here as well, so a read that fails, or a body that does not parse, leaves
            // no stream or connection open.
            dis.close();
        }
        // No charset is named, so the bytes are decoded with the platform default charset.
        return new String(buff.toByteArray());
	}
}
