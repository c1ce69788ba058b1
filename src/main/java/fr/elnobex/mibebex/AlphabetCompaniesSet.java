/*
 * Groups company records, which are maps with a "name" key, under one lowercased letter. It keeps
 * them sorted by name, ignoring case, as they are added, and callers read the sorted list or one
 * record by its position.
 */
package fr.elnobex.mibebex;

import java.util.ArrayList;
import java.util.HashMap;

public class AlphabetCompaniesSet {

    private Character mIndex;
    private ArrayList<HashMap<String, String>> mCompanies;

    public AlphabetCompaniesSet(Character aLetter) {
        this.mIndex = Character.toLowerCase(aLetter);
        this.mCompanies = new ArrayList<HashMap<String,String>>();
    }

    /*
     * Add one company at the right place in the full set
     */
    public void addCompany (HashMap<String, String> company) {
       String name = company.get("name");
       int j;
       for (j = 0; j < this.mCompanies.size(); j++) {
          if (name.toLowerCase().compareTo(this.mCompanies.get(j).get("name").toLowerCase()) < 0)
             break;
       }
       // The scan stops at the first name that sorts after the new one, so only the entry just
       // before that slot is checked for an exact, case-sensitive match. For example, adding
       // "Acme" to a list holding "acme" gives j = 1, the equals test fails, and both are kept.
       if(!this.mCompanies.isEmpty() && name.equals(this.mCompanies.get(Math.max(0,j-1)).get("name"))) {
             return;
       }
       this.mCompanies.add(j, company);
    }

    public int getCompaniesCount() {
       return this.mCompanies.size();
    }

    public Character getCharIndex() {
       return this.mIndex;
    }

    public ArrayList<HashMap<String, String>> getCompanies() {
       return this.mCompanies;
    }

    /*
     * Used to send data to another view
     */
    public HashMap<String, String> toHash(int aPosition) {
       return this.mCompanies.get(aPosition);
    }

}
