/*
 * Collects the job records of one company in insertion order and hands them out by position so
 * another view can show them.
 */
package fr.elnobex.mibebex;

import java.util.ArrayList;
import java.util.HashMap;

public class JobsSetByCompany {

    private String mCompanyName;
    private ArrayList<HashMap<String, String>> mJobs;

    public JobsSetByCompany(String aName) {
        this.mCompanyName = aName;
        this.mJobs = new ArrayList<HashMap<String,String>>();
    }

    /*
     * Add one job at the end of the set
     */
    public void addJob (HashMap<String, String> job) {
       this.mJobs.add(job);
    }

    public int getJobsCount() {
       return this.mJobs.size();
    }

    public String getName() {
       return this.mCompanyName;
    }

    public ArrayList<HashMap<String, String>> getJobs() {
       return this.mJobs;
    }

    /*
     * Used to send data to another view
     */
    public HashMap<String, String> toHash(int aPosition) {
       HashMap<String, String> toReturn = this.mJobs.get(aPosition);
       // Writes the company name into the stored map itself, so the list entry gains or overwrites
       // a "name" key that later reads will also see.
       toReturn.put("name", this.mCompanyName);
       return toReturn;
    }

}
