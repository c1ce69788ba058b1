package fr.elnobex.mibebex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class representing tips set by company.
 * 
 */
public class TipsSetByCompany {

	// ATTRIBUTES
	private String mCompanyName;
	/**
	 * Parallel lists: the name at index i owns the tip list at index i, so both must always grow
	 * together.
	 */
	private ArrayList<String> mCategoriesName;
	/**
	 * Each tip is a flat string map, kept in insertion order within its category.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mCategoriesTips;

	/**
	 * Constructor.
	 * 
	 * @param aName
	 *            The company name.
	 */
	public TipsSetByCompany(final String aName) {
		mCompanyName = aName;
		mCategoriesName = new ArrayList<String>();
		mCategoriesTips = new ArrayList<ArrayList<HashMap<String, String>>>();
	}

	/**
	 * Add a category of tips.
	 * 
	 * @param aName
	 *            The category name.
	 * @param aTips
	 *            The categories tips.
	 */
	public void addCategoryTips(final String aName, final ArrayList<HashMap<String, String>> aTips) {
		// No duplicate check is made here; a repeated name adds a second entry that indexOf
		// lookups never reach.
		mCategoriesName.add(aName);
		mCategoriesTips.add(aTips);
	}

	/**
	 * Add a tips to a category, if it does not exist, the category is created.
	 * 
	 * @param aCategoryName
	 *            The category name.
	 * @param aTip
	 *            The tips to add.
	 */
	public void addCategoryTip(final String aCategoryName, final HashMap<String, String> aTip) {
		// The lookup is linear and case-sensitive, and only the first match is used.
		final int pos = mCategoriesName.indexOf(aCategoryName);
		if (pos != -1) {
			mCategoriesTips.get(pos).add(aTip);
		} else {
			// A new category is appended last, so the existing category positions used by toHash
			// stay valid.
			mCategoriesName.add(aCategoryName);
			final ArrayList<HashMap<String, String>> cat = new ArrayList<HashMap<String, String>>();
			cat.add(aTip);
			mCategoriesTips.add(cat);
		}
	}

	/**
	 * Get the name of the company.
	 * 
	 * @return The company's name.
	 */
	public String getName() {
		return mCompanyName;
	}

	/**
	 * Get the number of categories.
	 * 
	 * @return The number of categories.
	 */
	public int getCategoriesCount() {
		return mCategoriesName.size();
	}

	/**
	 * Get the tips set of the category with this name.
	 * 
	 * @param aCategoryName
	 *            The category name.
	 * @return The tips of the category, or null if it does not exist.
	 */
	public ArrayList<HashMap<String, String>> getCategoryTips(final String aCategoryName) {
		// Returns the live list, so changes made by the caller show up in this set.
		final int pos = mCategoriesName.indexOf(aCategoryName);
		if (pos != -1) {
			return mCategoriesTips.get(pos);
		}
		return null;
	}

	/**
	 * Convert a category to a hash map.
	 * 
	 * @param aPostition
	 *            The position on the category in the list.
	 * @return A hash map with the TipsSetByCompany attributes values.
	 */
	public HashMap<String, String> toHash(final int aPostition) {
		// aPostition must be between 0 and getCategoriesCount() - 1, or get() throws. For example,
		// with 3 tips in a category, "count" is "3".
		final HashMap<String, String> toReturn = new HashMap<String, String>();
		toReturn.put("type", mCategoriesName.get(aPostition));
		toReturn.put("company", mCompanyName);
		toReturn.put("count", Integer.toString(mCategoriesTips.get(aPostition).size()));
		return toReturn;
	}
}
