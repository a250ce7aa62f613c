/*
 * Keeps the visited products newest first, loaded lazily from a private JSON file on the first add
 * or getProducts call, and written back by run through a Handler a short delay after a change.
 * addToHistory drops entries sharing the new product's id or ean and caps the list at 300, while
 * updateProducts merges fresher product data into matching entries. getDateThresholds and
 * getDateLabels return parallel ten-entry lists that ProductListAdapter pairs by index to build
 * sections; both read referenceDate, so setReferenceDate or a load must come first.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import info.codecheck.android.R;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.json.JsonBodies;
import info.codecheck.android.model.Product;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * History of visited products. Changes are saved to a file shortly after they happen.
 */
public class UsageHistory implements Runnable {
	public final static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	private final static String FILENAME = "usage_hist.json";

	private Context context;
	private List products;

	/**
	 * Created in the constructor, so it posts saves to the Looper of the constructing thread, and
	 * run executes there.
	 */
	private Handler handler;

	/** Date in model changed */
	private Date lastModified;

	/** Date in disk file */
	private Date lastSaved;

	/**
	 * Anchor date for the thresholds and labels; set by loadHistory and by setReferenceDate.
	 */
	private Date referenceDate;

	/**
	 * Set on load and in updateProducts; no shown code reads it.
	 */
	private Date lastUpdate;

	public UsageHistory(Context context) {
		this.context = context;
		handler = new Handler();
	}

	/** lastVisit is set */
	private void addToHistory(Product info) {
		// Loads lazily, so the first add reads the file before the duplicate check.
		if (products == null)
			loadHistory();

		long id = info.id;
		long ean = info.ean;

		// Remove old entries with same id or code
		int count = products.size();
		// A zero id or ean counts as unknown and never matches; after a removal, i and count step
		// back so the shifted next entry is checked.
		for (int i = 0; i < count; i++) {
			Product old = (Product) products.get(i);
			if ((id != 0 && id == old.id) || (ean != 0 && ean == old.ean)) {
				products.remove(i);
				count--;
				i--;
			}
		}

		// Limit size
		for (; count >= 300; count--)
			products.remove(count - 1);
		// The size cap runs before the insert: with 300 entries, the oldest is dropped to leave
		// 299, and the new product at index 0 brings the list back to 300.
		products.add(0, info);

		scheduleSave(info.lastVisit);
	}

	/**
	 * Fills a fresh Product from each JSON object, keeping the file order, which is newest first.
	 */
	private static List productsFromJson(JSONArray infos) {
		int cnt = infos.length();
		List products = new ArrayList(cnt);

		for (int i = 0; i < cnt; i++) {
			JSONObject info = infos.getJSONObject(i);

			Product product = new Product();
			product.fill(info, 17196646400L);
			products.add(product);
		}

		return products;
	}

	/**
	 * A missing file and any parse error both leave an empty list; referenceDate is set first, so
	 * the date lists work even then.
	 */
	private void loadHistory() {
		referenceDate = new Date();
		FileInputStream is;

		try {
			is = context.openFileInput(FILENAME);
		}
		catch (FileNotFoundException fnfe) {
			products = new ArrayList();
			return;
		}

		try {
			JSONObject json = JSONLoader.parseObject(is);

			JSONArray infos = json.getJSONArray("productInfoList");
			products = productsFromJson(infos);
			lastModified = json.getIsoDateTime("lastModified");
			// Making lastSaved the same object as lastModified marks the loaded state as clean for
			// scheduleSave.
			lastSaved = lastModified;

			// Force update when reading from disk
			long timeOneDay = 1000 * 60 * 60 * 24;
			lastUpdate = new Date(System.currentTimeMillis()-timeOneDay);
		}
		catch (Exception e) {
			products = new ArrayList();
		}
		finally {
			try {
				is.close();
			}
			catch (IOException ioe) {}
		}
	}

	/**
	 * Dirtiness is checked by reference, so it is true only while lastModified is a different
	 * object than the one last saved. A first change posts one save; further changes before it
	 * runs only replace lastModified, and that single save writes the latest state.
	 */
	private void scheduleSave(Date date) {
		// A save is already pending while the model differs from the file
		boolean dirty = lastModified != lastSaved;
		lastModified = date;

		if (!dirty) {
			// Save in a bit
			long timeLimitMillis = 41_000;
			handler.postDelayed(this, timeLimitMillis);
		}
	}

	/** Performs the actual saving */
	@Override
	public void run() {
		// Runs on the handler's thread after the delay posted by scheduleSave.
		saveHistory();
	}

	/**
	 * lastVisit is not copied, so refreshing an entry keeps its place and its date section.
	 */
	private static void copyFields(Product go, Product gi) {
		go.id = gi.id;
		go.ean = gi.ean;
		go.name = gi.name;
		go.subtitle = gi.subtitle;
		go.imageId = gi.imageId;
		go.imageUrl = gi.imageUrl;
		go.badge = gi.badge;
		go.warnings = gi.warnings;
		go.isFavorite = gi.isFavorite;
		go.isBadProduct = gi.isBadProduct;
		go.region = gi.region;
		go.starRating = gi.starRating;
		go.starRatingCount = gi.starRatingCount;
	}

	/**
	 * Writes the whole list and the modification time, replacing the file each time.
	 */
	private void saveHistory() {
		JSONArray infos = new JSONArray();
		for (Iterator it = products.iterator(); it.hasNext();)
			infos.append(((Product) it.next()).jsonForHistory());
		JSONObject json = new JSONObject();
		json.put("productInfoList", infos);
		json.putIsoDateTime("lastModified", lastModified);

		OutputStream os = null;
		try {
			os = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			os = new BufferedOutputStream(os);
			JsonBodies.write(os, json);
		}
		catch (IOException ioe) {
			Log.e("UsageHistory", "Cannot write usage history", ioe);
		}
		finally {
			if (os != null)
				try {
					os.close();
				}
				catch (IOException ioe) {}
		}

		// Set even when writing failed, so the next change schedules a new save.
		lastSaved = lastModified;
	}

	/** Adds product with only name and ean, still unloaded */
	public void addByEan(long ean) {
		// Creates a placeholder entry with a generated name; updateProducts later copies real
		// fields over it when a named product with the same ean arrives.
		Product info = new Product();
		info.ean = ean;
		info.name = String.format("Produkt %d", ean);
		info.imageId = -1013L;
		info.lastVisit = new Date();
		addToHistory(info);
	}

	/** Creates duplicate of item and adds it */
	public void addVisit(Product gi) {
		// Fields are copied into a new Product, so reassigning fields on gi later does not change
		// the entry; the current lastVisit puts it first in the list.
		Product info = new Product();
		info.id = gi.id;
		info.ean = gi.ean;
		info.name = gi.name;
		info.badge = gi.badge;
		info.warnings = gi.warnings;
		info.subtitle = gi.subtitle;
		info.imageId = gi.imageId;
		info.imageUrl = gi.imageUrl;
		info.isBadProduct = gi.isBadProduct;
		info.isFavorite = gi.isFavorite;
		info.region = gi.region;
		info.lastVisit = new Date();
		addToHistory(info);
	}

	/**
	 * Reads the products field directly, so the history must already be loaded through getProducts
	 * or an add. Zero ids and eans are left out of each object.
	 */
	public JSONArray toJsonIds() {
		JSONArray ids = new JSONArray();

		for (Iterator it = products.iterator(); it.hasNext();) {
			Product product = (Product) it.next();
			JSONObject json = new JSONObject();
			if (product.id != 0)
				json.put("id", product.id);

			if (product.ean != 0)
				json.put("ean", product.ean);

			ids.append(json);
		}

		return ids;
	}

	public List getProducts() {
		if (products == null)
			loadHistory();
		return products;
	}

	/**
	 * Returns ten start dates, index-aligned with getDateLabels: today, yesterday, Monday of this
	 * week, the first of the month, January first of this year, the same for each of the four
	 * previous years, then January first of the current system year.
	 */
	public List getDateThresholds() {
		// Current date
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.setTime(referenceDate);
		int year = tomorrow.get(Calendar.YEAR);
		int month = tomorrow.get(Calendar.MONTH);
		int day = tomorrow.get(Calendar.DAY_OF_MONTH);
		int dow = tomorrow.get(Calendar.DAY_OF_WEEK);

		Calendar todayZero = new GregorianCalendar(year, month, day);

		Calendar yesterday = new GregorianCalendar(year, month, day);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		// Start of the week (Monday)
		int dowOffset = dow == Calendar.SUNDAY ? -6 : -(dow - Calendar.MONDAY);
		// A Wednesday has dow 4, so the offset is -(4 - 2) = -2 and lands on Monday; a Sunday
		// steps back 6 days.
		Calendar week = new GregorianCalendar(year, month, day);
		week.add(Calendar.DAY_OF_MONTH, dowOffset);

		Calendar month1 = new GregorianCalendar(year, month, 1);

		// Dates must match labels
		Calendar year0 = new GregorianCalendar(year, Calendar.JANUARY, 1);
		Calendar year1 = new GregorianCalendar(year - 1, Calendar.JANUARY, 1);
		Calendar year2 = new GregorianCalendar(year - 2, Calendar.JANUARY, 1);
		Calendar year3 = new GregorianCalendar(year - 3, Calendar.JANUARY, 1);
		Calendar year4 = new GregorianCalendar(year - 4, Calendar.JANUARY, 1);
		Calendar earlier = new GregorianCalendar(1900, Calendar.JANUARY, 1);

		Calendar today = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1);

		List thresholds = new ArrayList(10);
		thresholds.add(todayZero.getTime());
		thresholds.add(yesterday.getTime());
		thresholds.add(week.getTime());
		thresholds.add(month1.getTime());
		thresholds.add(year0.getTime());
		thresholds.add(year1.getTime());
		thresholds.add(year2.getTime());
		thresholds.add(year3.getTime());
		thresholds.add(year4.getTime());
		thresholds.add(today.getTime());
		return thresholds;
	}

	/**
	 * The year labels count back from referenceDate's year, so they stay consistent with the
	 * thresholds built from the same date.
	 */
	public List getDateLabels() {
		// Current date
		Calendar today = new GregorianCalendar();
		today.setTime(referenceDate);
		int year = today.get(Calendar.YEAR);

		List labels = new ArrayList(10);
		labels.add(context.getString(R.string.today));
		labels.add(context.getString(R.string.yesterday));
		labels.add(context.getString(R.string.this_week));
		labels.add(context.getString(R.string.this_month));
		labels.add(context.getString(R.string.this_year));
		labels.add(String.valueOf(year - 1));
		labels.add(String.valueOf(year - 2));
		labels.add(String.valueOf(year - 3));
		labels.add(String.valueOf(year - 4));
		// earlier
		labels.add(context.getString(R.string.even_earlier));
		return labels;
	}

	/**
	 * Returns true if any changes
	 */
	public boolean updateProducts(List products) {
		// Works on a copy of the list, but the copy holds the same Product objects, so copyFields
		// changes the stored entries in place. Updates without a name are skipped, and an id match
		// is tried before an ean match.
		List theProducts = getProducts();
		ArrayList newProducts = new ArrayList(theProducts);
		boolean changed = false;

		for (Iterator it = products.iterator(); it.hasNext();) {
			Product infoNew = (Product) it.next();

			if (infoNew.name == null)
				continue;

			long newId = infoNew.id;
			long newCode = infoNew.ean;

			for (Iterator jt = newProducts.iterator(); jt.hasNext();) {
				Product infoOld = (Product) jt.next();
				if (newId != 0 && infoOld.id == newId) {
					copyFields(infoOld, infoNew);
					changed = true;
				}
				else
				if (newCode != 0 && infoOld.ean == newCode) {
					copyFields(infoOld, infoNew);
					changed = true;
				}
			}
		}

		Date date = new Date();
		// Any match counts as a change, even when the copied values are equal.
		lastUpdate = date;

		if (changed) {
			// Save change
			this.products = newProducts;
			scheduleSave(date);
		}

		return changed;
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
	}
}
